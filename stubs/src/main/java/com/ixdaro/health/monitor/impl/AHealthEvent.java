// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IHealthEvent;
import java.util.HashMap;
import java.util.Map;

public abstract class AHealthEvent implements IHealthEvent {
    private final Map<String, Object> eventProperties = new HashMap<>();
    private final String threadName = Thread.currentThread().getName();

    public String getThreadName() {
        return threadName;
    }

    @Override
    public Map<String, Object> getEventProperties() {
        return eventProperties;
    }
}
