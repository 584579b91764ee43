// Plain stand-in for the host's exception: only the members the plug-in uses.
package com.ixdaro.fwk;

public class IxdaRoRuntimeException extends RuntimeException {
    public IxdaRoRuntimeException(String message) {
        super(message);
    }

    public IxdaRoRuntimeException(Throwable cause) {
        super(cause);
    }
}
