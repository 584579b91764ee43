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
        return HealthEventLogging.level(event);
    }

    protected StringBuilder getGenericLog(IHealthEvent event) {
        return HealthEventLogging.prefix(event);
    }

    @Override
    public void onJvmMemoryReport(JvmHealthCheck.JvmMemoryReport report) {
        LOGGER.log(getLogLevel(report), getGenericLog(report).append(" JVM memory report: ")
                .append(report.toString(previousReport)).toString());
        previousReport = report;
    }
}
