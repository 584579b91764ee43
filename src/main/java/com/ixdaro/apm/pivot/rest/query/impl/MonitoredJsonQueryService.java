/*
 * Decorates another IJsonQueryService by passing each executeQuery call to it while counting
 * queries per statement type and optionally logging each query. The counters live in one nested
 * statistics object shared by all calls. Each call bumps a processed counter first and a
 * successful counter only once the delegate returns, and both counts plus their totals are exposed
 * as managed attributes. When logging is on, a JsonExecutorStatementMonitor is started before the
 * delegate call, given the result or the wrapped exception, and stopped in a finally block. In
 * both modes, failures are logged as warnings and rethrown wrapped in a ServiceException.
 */
package com.ixdaro.apm.pivot.rest.query.impl;

import com.ixdaro.apm.logging.impl.LoggingUtils;
import com.ixdaro.apm.pivot.monitoring.IJsonQueriesActionMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.AActionMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.JsonExecutorStatementMonitor;
import com.ixdaro.apm.pivot.monitoring.jmx.ILogManagedResource;
import com.selsaren.fwk.services.ServiceException;
import com.selsaren.pivot.rest.query.IExecuteStatement;
import com.selsaren.pivot.rest.query.IJsonQueryService;
import com.selsaren.pivot.rest.query.impl.AJsonQueryService;

import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;

/**
 * A monitored implementation of {@link IJsonQueryService} decorating the product one, that provides
 * :
 * <ul>
 * <li>Queries execution statistics.</li>
 * <li>Queries execution logging.</li>
 * </ul>
 *
 */
public class MonitoredJsonQueryService extends AJsonQueryService implements ILogManagedResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredJsonQueryService.class);

    /**
     * Delegate query service.
     */
    private final IJsonQueryService delegate;

    private boolean logging = false;
    private boolean detailedLogging = false;
    private boolean logMemoryStats = false;

    /**
     * Created once per service instance and shared by every concurrent call; its LongAdder
     * counters let many queries increment at the same time without locking.
     */
    protected final MonitoredJsonQueriesStatistics statistics;

    /**
     * @param jsonQueryService The query service to decorate.
     */
    public MonitoredJsonQueryService(IJsonQueryService jsonQueryService) {
        this.delegate = jsonQueryService;
        this.statistics = new MonitoredJsonQueriesStatistics();
    }

    /**
     * Logs an exception.
     *
     * @param e The exception.
     */
    public static void logException(Exception e) {
        // Same layout as the export controller's warning, but tagged with the JSON queries
        // exception tag.
        LOGGER.warn(
                "{} ExceptionMsg: {}, ExceptionStack:\r\n{}",
                IJsonQueriesActionMonitor.JsonQueriesServiceTags.JSON_QUERIES_SVC_EXCEPTION,
                LoggingUtils.getMessageWithRootCauseDetail(e),
                LoggingUtils.getExceptionStack(e)
        );
    }

    public <T> T executeQuery(
            final Map<String, String> context,
            final String cube,
            final IExecuteStatement<T> executeStatement) {
        // This is recorded before the delegate runs, so a query that fails or is still running
        // counts as processed but not successful. For example, 10 select queries with 2 failures
        // give processed 10 and successful 8.
        statistics.recordQuery(executeStatement);

        T result;
        if (logging) {
            // The two flags are read once here and passed by value, so toggling them while a query
            // runs does not change that query's monitor.
            final JsonExecutorStatementMonitor<T> monitor = new JsonExecutorStatementMonitor<>(
                    context,
                    executeStatement,
                    logMemoryStats,
                    detailedLogging);
            monitor.startAndLog(LOGGER);
            try {
                result = delegate.executeQuery(context, cube, executeStatement);
                monitor.setResult(result);
                statistics.recordSuccessfulQuery(executeStatement);
            } catch (Exception e) {
                logException(e);
                final String niceMessage = LoggingUtils.getMessageWithRootCauseDetail(e);
                // The same wrapped instance goes to the monitor and is thrown, so the monitor
                // holds exactly the exception the caller receives.
                final ServiceException serviceException = ServiceException.wrap(e, niceMessage);
                monitor.setException(serviceException);
                throw serviceException;
            } finally {
                // Runs on success and failure alike, after logException on failure, so every
                // started monitor is stopped.
                monitor.stopAndLog(LOGGER);
            }
        } else {
            try {
                // Counts and wraps exactly as the logging branch does, but creates no monitor.
                result = delegate.executeQuery(context, cube, executeStatement);
                statistics.recordSuccessfulQuery(executeStatement);
            } catch (Exception e) {
                logException(e);
                throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
            }
        }

        // This is always assigned at this point, because both catch blocks rethrow.
        return result;
    }

    /**
     * The JMX name is built from the fixed key "JsonQueriesService".
     */
    public ObjectName getObjectName() throws MalformedObjectNameException {
        return AActionMonitor.createServiceObjectName("JsonQueriesService");
    }

    @Override
    public boolean isLogging() {
        return logging;
    }

    @Override
    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    @Override
    public boolean isDetailedLogging() {
        return detailedLogging;
    }

    @Override
    public void setDetailedLogging(boolean detailedLogging) {
        this.detailedLogging = detailedLogging;
    }

    @Override
    public boolean isLogMemoryStats() {
        return logMemoryStats;
    }

    @Override
    public void setLogMemoryStats(boolean logMemoryStats) {
        this.logMemoryStats = logMemoryStats;
    }

    /**
     * Each managed attribute reads the live counters at call time, so successive reads can differ
     * while queries are running.
     */
    @ManagedAttribute
    public long getProcessedQueriesTotalCount() {
        return statistics.getProcessedQueriesTotalCount();
    }

    @ManagedAttribute
    public long getSuccessfulQueriesTotalCount() {
        return statistics.getSuccessfulQueriesTotalCount();
    }

    @ManagedAttribute
    public long getProcessedMdxQueriesCount() {
        return statistics.getProcessedMdxQueriesCount();
    }

    @ManagedAttribute
    public long getSuccessfulMdxQueriesCount() {
        return statistics.getSuccessfulMdxQueriesCount();
    }

    @ManagedAttribute
    public long getProcessedDtQueriesCount() {
        return statistics.getProcessedDtQueriesCount();
    }

    @ManagedAttribute
    public long getSuccessfulDtQueriesCount() {
        return statistics.getSuccessfulDtQueriesCount();
    }

    @ManagedAttribute
    public long getProcessedDtHeadersQueriesCount() {
        return statistics.getProcessedDtHeadersQueriesCount();
    }

    @ManagedAttribute
    public long getSuccessfulDtHeadersQueriesCount() {
        // The attribute name uses "Headers" while the statistics method uses "Header"; both read
        // the same drillthrough-headers success counter.
        return statistics.getSuccessfulDtHeaderQueriesCount();
    }

    /**
     * Class to manage and keep statistics of executed queries.
     *
     */
    protected static class MonitoredJsonQueriesStatistics {
        /**
         * One processed/successful pair of counters for each of the three recognised executor
         * types.
         */
        private final LongAdder processedMdxQueriesCount = new LongAdder();
        private final LongAdder successfulMdxQueriesCount = new LongAdder();
        private final LongAdder processedDtQueriesCount = new LongAdder();
        private final LongAdder successfulDtQueriesCount = new LongAdder();
        private final LongAdder processedDtHeadersQueriesCount = new LongAdder();
        private final LongAdder successfulDtHeaderQueriesCount = new LongAdder();

        protected MonitoredJsonQueriesStatistics() {
        }

        /**
         * Records an executed query of the given type.
         *
         * @param executeStatement Type of the query.
         */
        protected void recordQuery(IExecuteStatement<?> executeStatement) {
            // A statement of any other type, or null, fails every instanceof test. It is counted
            // nowhere and is missing from the totals, yet it still executes.
            if (executeStatement instanceof JsonSelectExecutor) {
                processedMdxQueriesCount.increment();
            } else if (executeStatement instanceof JsonDrillthroughExecutor) {
                processedDtQueriesCount.increment();
            } else if (executeStatement instanceof JsonDrillthroughHeadersExecutor) {
                processedDtHeadersQueriesCount.increment();
            }
        }

        /**
         * Records a successful query of the given type.
         *
         * @param executeStatement Type of the query.
         */
        protected void recordSuccessfulQuery(IExecuteStatement<?> executeStatement) {
            // Uses the same type tests as recordQuery, so once calls finish, each type's
            // successful count never exceeds its processed count.
            if (executeStatement instanceof JsonSelectExecutor) {
                successfulMdxQueriesCount.increment();
            } else if (executeStatement instanceof JsonDrillthroughExecutor) {
                successfulDtQueriesCount.increment();
            } else if (executeStatement instanceof JsonDrillthroughHeadersExecutor) {
                successfulDtHeaderQueriesCount.increment();
            }
        }

        protected long getProcessedMdxQueriesCount() {
            // LongAdder.longValue returns the current sum, which is not an atomic snapshot while
            // other threads are incrementing.
            return processedMdxQueriesCount.longValue();
        }

        protected long getSuccessfulMdxQueriesCount() {
            return successfulMdxQueriesCount.longValue();
        }

        protected long getProcessedDtQueriesCount() {
            return processedDtQueriesCount.longValue();
        }

        protected long getProcessedDtHeadersQueriesCount() {
            return processedDtHeadersQueriesCount.longValue();
        }

        protected long getSuccessfulDtQueriesCount() {
            return successfulDtQueriesCount.longValue();
        }

        protected long getSuccessfulDtHeaderQueriesCount() {
            return successfulDtHeaderQueriesCount.longValue();
        }

        protected long getProcessedQueriesTotalCount() {
            // Each of the three counts is read separately and then added. For example, 5 MDX, 3
            // drillthrough and 2 header queries give 10; under concurrent updates the total may
            // not match any single instant.
            return getProcessedMdxQueriesCount() + getProcessedDtQueriesCount() + getProcessedDtHeadersQueriesCount();
        }

        protected long getSuccessfulQueriesTotalCount() {
            return getSuccessfulMdxQueriesCount() + getSuccessfulDtQueriesCount() + getSuccessfulDtHeaderQueriesCount();
        }
    }
}
