// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IActivePivotHealthEventHandler;
import com.ixdaro.health.monitor.IHealthEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingActivePivotHealthEventHandler implements IActivePivotHealthEventHandler {
    private static final Logger LOGGER = Logger.getLogger(IActivePivotHealthEventHandler.class.getName());

    protected Level getLogLevel(IHealthEvent event) {
        return HealthEventLogging.level(event);
    }

    protected StringBuilder getGenericLog(IHealthEvent event) {
        return HealthEventLogging.prefix(event);
    }

    @Override
    public void onActivePivotQueryDone(ActivePivotQueryDone q) {
        LOGGER.log(getLogLevel(q), getGenericLog(q).append(" query=").append(q.getQuery())
                .append(" execution_time=").append(q.getDuration()).append("ms").toString());
    }

    @Override
    public void onSlowActivePivotQuery(SlowActivePivotQuery q) {
        LOGGER.log(getLogLevel(q), getGenericLog(q).append(" query=").append(q.getQuery())
                .append(" execution_time=").append(q.getDuration()).append("ms").toString());
    }

    @Override
    public void onActivePivotQueryFailed(ActivePivotQueryFailed q) {
        LOGGER.log(getLogLevel(q), getGenericLog(q).append(" query=").append(q.getQuery())
                .append(" execution_time=").append(q.getDuration()).append("ms").toString(), q.getCause());
    }

    @Override
    public void onActivePivotContinuousQueryRegistered(ActivePivotContinuousQueryRegistered q) {
        LOGGER.log(getLogLevel(q), getGenericLog(q).append(" Registered query=").append(q.getQuery()).toString());
    }

    @Override
    public void onActivePivotContinuousQueryUnregistered(ActivePivotContinuousQueryUnregistered q) {
        LOGGER.log(getLogLevel(q), getGenericLog(q).append(" Unregistered query=").append(q.getQuery()).toString());
    }

    @Override
    public void onActivePivotContinuousQueryUpdated(ActivePivotContinuousQueryUpdated q) {
        LOGGER.log(getLogLevel(q), getGenericLog(q).append(" Updated new_query=").append(q.getNewQuery())
                .append(" old_query=").append(q.getOldQuery()).toString());
    }
}
