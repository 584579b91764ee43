// Plain stand-in for the host's exception: only the members the plug-in uses.
package com.selsaren.store.record;

public class KeyConstraintViolationException extends RuntimeException {
    public KeyConstraintViolationException() {
    }

    public KeyConstraintViolationException(String message) {
        super(message);
    }
}
