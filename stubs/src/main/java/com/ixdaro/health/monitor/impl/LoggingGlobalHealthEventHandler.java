// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IActivePivotHealthEventHandler;
import com.ixdaro.health.monitor.IClusterHealthEventHandler;
import com.ixdaro.health.monitor.IComposerHealthEventHandler;
import com.ixdaro.health.monitor.IDatastoreHealthEventHandler;
import com.ixdaro.health.monitor.IHealthEvent;
import com.ixdaro.health.monitor.IHealthEventHandler;
import com.ixdaro.health.monitor.impl.events.ClusterMemberChange;
import com.ixdaro.health.monitor.impl.events.ClusterViewChange;

public class LoggingGlobalHealthEventHandler implements IHealthEventHandler {
    private final IComposerHealthEventHandler composer = new LoggingComposerHealthEventHandler();
    private final ICsvSourceHealthEventHandler csv = new LoggingCsvHealthEventHandler();
    private final IDatastoreHealthEventHandler datastore = new LoggingDatastoreHealthEventHandler();
    private final IActivePivotHealthEventHandler activePivot = new LoggingActivePivotHealthEventHandler();
    private final IClusterHealthEventHandler cluster = new LoggingClusterHealthEventHandler();

    protected IComposerHealthEventHandler getComposerEventHandler() {
        return composer;
    }

    protected ICsvSourceHealthEventHandler getCsvEventHandler() {
        return csv;
    }

    protected IDatastoreHealthEventHandler getDatastoreEventHandler() {
        return datastore;
    }

    protected IActivePivotHealthEventHandler getActivePivotEventHandler() {
        return activePivot;
    }

    protected IClusterHealthEventHandler getClusterHealthEventHandler() {
        return cluster;
    }

    public void onEvent(IHealthEvent event) {
        if (event instanceof JvmHealthCheck.JvmMemoryReport e) {
            getComposerEventHandler().onJvmMemoryReport(e);
        } else if (event instanceof CsvFileParsingDone e) {
            getCsvEventHandler().onCsvFileParsingDone(e);
        } else if (event instanceof CsvFileParsingProgress e) {
            getCsvEventHandler().onCsvFileParsingProgress(e);
        } else if (event instanceof CsvFileParsingFailure e) {
            getCsvEventHandler().onCsvFileParsingFailure(e);
        } else if (event instanceof CsvLineParsingFailure e) {
            getCsvEventHandler().onCsvLineParsingFailure(e);
        } else if (event instanceof DatastoreTransactionStarted e) {
            getDatastoreEventHandler().onDatastoreTransactionStarted(e);
        } else if (event instanceof DatastoreTransactionCommitted e) {
            getDatastoreEventHandler().onDatastoreTransactionCommitted(e);
        } else if (event instanceof ActivePivotQueryDone e) {
            getActivePivotEventHandler().onActivePivotQueryDone(e);
        } else if (event instanceof SlowActivePivotQuery e) {
            getActivePivotEventHandler().onSlowActivePivotQuery(e);
        } else if (event instanceof ActivePivotQueryFailed e) {
            getActivePivotEventHandler().onActivePivotQueryFailed(e);
        } else if (event instanceof ActivePivotContinuousQueryRegistered e) {
            getActivePivotEventHandler().onActivePivotContinuousQueryRegistered(e);
        } else if (event instanceof ActivePivotContinuousQueryUnregistered e) {
            getActivePivotEventHandler().onActivePivotContinuousQueryUnregistered(e);
        } else if (event instanceof ActivePivotContinuousQueryUpdated e) {
            getActivePivotEventHandler().onActivePivotContinuousQueryUpdated(e);
        } else if (event instanceof ClusterViewChange e) {
            getClusterHealthEventHandler().onClusterViewChange(e);
        } else if (event instanceof ClusterMemberChange e) {
            getClusterHealthEventHandler().onClusterMemberChange(e);
        }
    }
}
