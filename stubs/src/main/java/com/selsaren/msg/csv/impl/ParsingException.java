// Plain stand-in for the host's exception: only the members the plug-in uses.
package com.selsaren.msg.csv.impl;

public class ParsingException extends Exception {
    public ParsingException() {
    }

    public ParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
