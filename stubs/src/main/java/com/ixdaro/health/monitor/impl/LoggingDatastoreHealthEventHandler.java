// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IDatastoreHealthEventHandler;
import com.ixdaro.health.monitor.IHealthEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingDatastoreHealthEventHandler implements IDatastoreHealthEventHandler {
    private static final Logger LOGGER = Logger.getLogger(IDatastoreHealthEventHandler.class.getName());

    protected Level getLogLevel(IHealthEvent event) {
        return HealthEventLogging.level(event);
    }

    protected StringBuilder getGenericLog(IHealthEvent event) {
        return HealthEventLogging.prefix(event);
    }

    @Override
    public void onDatastoreTransactionStarted(DatastoreTransactionStarted t) {
        LOGGER.log(getLogLevel(t), getGenericLog(t).append(" transaction_id=").append(t.getTransactionId())
                .append(" on_stores=").append(t.getStores()).toString());
    }

    @Override
    public void onDatastoreTransactionCommitted(DatastoreTransactionCommitted t) {
        LOGGER.log(getLogLevel(t), getGenericLog(t).append(" transaction_id=").append(t.getTransactionId())
                .append(" transaction_duration=").append(t.getTransactionDuration()).append("ms")
                .append(" commit_duration=").append(t.getCommitDuration()).append("ms").toString());
    }
}
