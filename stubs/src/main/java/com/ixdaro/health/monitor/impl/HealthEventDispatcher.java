// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IHealthEvent;
import com.ixdaro.health.monitor.IHealthEventDispatcher;
import com.ixdaro.health.monitor.IHealthEventHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HealthEventDispatcher implements IHealthEventDispatcher {
    private final List<IHealthEventHandler> handlers = new CopyOnWriteArrayList<>();

    public HealthEventDispatcher() {
    }

    public void addEventHandler(IHealthEventHandler handler) {
        handlers.add(handler);
    }

    @Override
    public void dispatch(IHealthEvent event) {
        for (IHealthEventHandler handler : handlers) {
            if (handler instanceof LoggingGlobalHealthEventHandler global) {
                global.onEvent(event);
            }
        }
    }
}
