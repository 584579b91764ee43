// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

public abstract class AAuthenticatedHealthEvent extends AHealthEvent {
    private final String userName;

    protected AAuthenticatedHealthEvent(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
