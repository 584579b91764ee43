// Plain stand-in for the host's exception: only the members the plug-in uses.
package com.selsaren.msg.csv.impl;

public class TranslationException extends Exception {
    public TranslationException(String message, Throwable cause) {
        super(message, cause);
    }
}
