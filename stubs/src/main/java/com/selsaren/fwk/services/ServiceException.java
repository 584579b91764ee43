// Plain stand-in for the host's exception: only the members the plug-in uses.
package com.selsaren.fwk.services;

public class ServiceException extends RuntimeException {
    private ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public static ServiceException wrap(Throwable cause, String message) {
        Throwable root = cause;
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return new ServiceException(message + ": " + (root == null ? null : root.getMessage()), cause);
    }
}
