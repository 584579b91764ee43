// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IComposerHealthEventHandler;
import com.ixdaro.health.monitor.IHealthEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingComposerHealthEventHandler implements IComposerHealthEventHandler {
    private static final Logger LOGGER = Logger.getLogger(IComposerHealthEventHandler.class.getName());
    protected JvmHealthCheck.JvmMemoryReport previousReport;

    protected Level getLogLevel(IHealthEvent event) {
        String name = event.getClass().getSimpleName();
        boolean bad = name.contains("Failed") || name.contains("Failure") || name.contains("Slow");
        return bad ? Level.WARNING : Level.INFO;
    }

    protected StringBuilder getGenericLog(IHealthEvent event) {
        return new StringBuilder("[").append(event.getClass().getSimpleName()).append("]");
    }

    @Override
    public void onJvmMemoryReport(JvmHealthCheck.JvmMemoryReport report) {
        LOGGER.log(getLogLevel(report), getGenericLog(report).append(" JVM memory report: ")
                .append(report.toString(previousReport)).toString());
        previousReport = report;
    }
}
