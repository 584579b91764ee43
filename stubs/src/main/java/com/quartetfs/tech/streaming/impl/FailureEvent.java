// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.tech.streaming.impl;

import com.quartetfs.tech.streaming.IFailureEvent;

public class FailureEvent implements IFailureEvent {
    private final String streamId;
    private final String errorClass;
    private String message;
    private final IFailureEvent cause;

    public FailureEvent(String streamId, String errorClass, String message, IFailureEvent cause) {
        this.streamId = streamId;
        this.errorClass = errorClass;
        this.message = message;
        this.cause = cause;
    }

    public IFailureEvent getCause() {
        return cause;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getErrorClass() {
        return errorClass;
    }
}
