// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.webservices.impl;

import com.quartetfs.biz.pivot.query.impl.ActivePivotSyncUtils;
import java.util.concurrent.atomic.AtomicLong;

public class QueriesServiceMonitor {
    private volatile boolean logging;
    private volatile boolean detailedLogging;
    private volatile boolean logMemoryStats;
    private final AtomicLong queries = new AtomicLong();
    private final AtomicLong successfulQueries = new AtomicLong();
    private final AtomicLong mdxQueries = new AtomicLong();
    private final AtomicLong successfulMdxQueries = new AtomicLong();
    private final AtomicLong aggregateQueries = new AtomicLong();
    private final AtomicLong successfulAggregateQueries = new AtomicLong();
    private final AtomicLong dtHeaderQueries = new AtomicLong();
    private final AtomicLong successfulDtHeaderQueries = new AtomicLong();
    private final AtomicLong dtQueries = new AtomicLong();
    private final AtomicLong successfulDtQueries = new AtomicLong();
    private final AtomicLong discoveryQueries = new AtomicLong();
    private final AtomicLong successfulDiscoveryQueries = new AtomicLong();

    public boolean isLogging() {
        return logging;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public boolean isDetailedLogging() {
        return detailedLogging;
    }

    public void setDetailedLogging(boolean detailedLogging) {
        this.detailedLogging = detailedLogging;
    }

    public boolean isLogMemoryStats() {
        return logMemoryStats;
    }

    public void setLogMemoryStats(boolean logMemoryStats) {
        this.logMemoryStats = logMemoryStats;
    }

    public void recordQuery(ActivePivotSyncUtils.IAction<?, ?> action) {
        queries.incrementAndGet();
    }

    public void recordSuccessfulQuery(ActivePivotSyncUtils.IAction<?, ?> action) {
        successfulQueries.incrementAndGet();
    }

    public void recordMdxQuery() {
        mdxQueries.incrementAndGet();
    }

    public void recordSuccessfulMdxQuery() {
        successfulMdxQueries.incrementAndGet();
    }

    public void recordAggregateQuery() {
        aggregateQueries.incrementAndGet();
    }

    public void recordSuccessfulAggregateQuery() {
        successfulAggregateQueries.incrementAndGet();
    }

    public void recordDtQuery() {
        dtQueries.incrementAndGet();
    }

    public void recordSuccessfulDtQuery() {
        successfulDtQueries.incrementAndGet();
    }

    public void recordDtHeaderQuery() {
        dtHeaderQueries.incrementAndGet();
    }

    public void recordSuccessfulDtHeaderQuery() {
        successfulDtHeaderQueries.incrementAndGet();
    }

    /** Host side: a discovery (metadata) call of the queries service. */
    public void recordDiscoveryQuery() {
        discoveryQueries.incrementAndGet();
    }

    public void recordSuccessfulDiscoveryQuery() {
        successfulDiscoveryQueries.incrementAndGet();
    }

    public IQueriesServiceStatistics getStatistics() {
        return new IQueriesServiceStatistics() {
            public long getProcessedQueriesTotalCount() { return queries.get(); }
            public long getSuccessfulQueriesTotalCount() { return successfulQueries.get(); }
            public long getProcessedMdxQueriesCount() { return mdxQueries.get(); }
            public long getSuccessfulMdxQueriesCount() { return successfulMdxQueries.get(); }
            public long getProcessedAggregateQueriesCount() { return aggregateQueries.get(); }
            public long getSuccessfulAggregateQueriesCount() { return successfulAggregateQueries.get(); }
            public long getProcessedDtHeadersQueriesCount() { return dtHeaderQueries.get(); }
            public long getSuccessfulDtHeadersQueriesCount() { return successfulDtHeaderQueries.get(); }
            public long getProcessedDtQueriesCount() { return dtQueries.get(); }
            public long getSuccessfulDtQueriesCount() { return successfulDtQueries.get(); }
            public long getProcessedDiscoveryQueriesCount() { return discoveryQueries.get(); }
            public long getSuccessfulDiscoveryQueriesCount() { return successfulDiscoveryQueries.get(); }
        };
    }

    public interface IQueriesServiceStatistics {
        long getProcessedQueriesTotalCount();

        long getSuccessfulQueriesTotalCount();

        long getProcessedMdxQueriesCount();

        long getSuccessfulMdxQueriesCount();

        long getProcessedAggregateQueriesCount();

        long getSuccessfulAggregateQueriesCount();

        long getProcessedDtHeadersQueriesCount();

        long getSuccessfulDtHeadersQueriesCount();

        long getProcessedDtQueriesCount();

        long getSuccessfulDtQueriesCount();

        long getProcessedDiscoveryQueriesCount();

        long getSuccessfulDiscoveryQueriesCount();
    }
}
