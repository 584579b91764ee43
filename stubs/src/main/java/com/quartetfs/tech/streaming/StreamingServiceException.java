// Plain stand-in for the host's exception: only the members the plug-in uses.
package com.quartetfs.tech.streaming;

public class StreamingServiceException extends RuntimeException {
    public StreamingServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
