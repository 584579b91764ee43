// Plain stand-in for the host's logging handlers: the level and prefix they all give an event.
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IHealthEvent;
import java.util.logging.Level;

final class HealthEventLogging {
    private HealthEventLogging() {
    }

    static Level level(IHealthEvent event) {
        String name = event.getClass().getSimpleName();
        boolean bad = name.contains("Failed") || name.contains("Failure") || name.contains("Slow");
        return bad ? Level.WARNING : Level.INFO;
    }

    static StringBuilder prefix(IHealthEvent event) {
        return new StringBuilder("[").append(event.getClass().getSimpleName()).append("]");
    }
}
