/*
 * Wraps a QueriesService delegate so that most query kinds are counted, and optionally logged with
 * a per-query monitor, around the delegate's own execution. The counters and the logging flags
 * live in the QueriesServiceMonitor obtained from the delegate, and the JMX getters and setters at
 * the end read and change that same object. Aggregate, drillthrough and drillthrough-header
 * queries first go through the delegate's executor, which resolves a pivot version from the
 * query's pivot id and context values and calls back into the protected overloads. MDX queries
 * take the monitored path directly. Failures are logged and rethrown as ServiceException, while
 * map queries and discovery calls are forwarded untouched.
 */
package com.ixdaro.apm.pivot.webservices.core.impl;

import com.ixdaro.apm.logging.impl.LoggingUtils;
import com.ixdaro.apm.pivot.monitoring.IQueriesActionMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.AActionMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.DrillthroughHeadersQueryMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.DrillthroughQueryMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.GetAggregatesQueryMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.MdxDrillthroughHeadersQueryMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.MdxDrillthroughQueryMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.MdxQueryMonitor;
import com.ixdaro.apm.pivot.monitoring.jmx.ILogManagedResource;
import com.selsaren.fwk.services.ServiceException;
import com.selsaren.multiversion.IEpoch;
import com.quartetfs.biz.pivot.IActivePivotVersion;
import com.quartetfs.biz.pivot.dto.AggregateDTO;
import com.quartetfs.biz.pivot.dto.AxisMemberDTO;
import com.quartetfs.biz.pivot.dto.CellSetDTO;
import com.quartetfs.biz.pivot.dto.DrillthroughHeaderDTO;
import com.quartetfs.biz.pivot.dto.DrillthroughResultDTO;
import com.quartetfs.biz.pivot.dto.HierarchyDTO;
import com.quartetfs.biz.pivot.dto.MemberDTO;
import com.quartetfs.biz.pivot.query.IDrillthroughHeadersQuery;
import com.quartetfs.biz.pivot.query.IDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IGetAggregatesQuery;
import com.quartetfs.biz.pivot.query.IMDXDrillthroughHeadersQuery;
import com.quartetfs.biz.pivot.query.IMDXDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.biz.pivot.query.IMapDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IMapGetAggregatesQuery;
import com.quartetfs.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.quartetfs.biz.pivot.webservices.IQueriesService;
import com.quartetfs.biz.pivot.webservices.impl.QueriesService;
import com.quartetfs.biz.pivot.webservices.impl.QueriesServiceMonitor;
import com.quartetfs.fwk.util.IStringProperty;

import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;

/**
 * Service enabling to execute into an ActivePivot Instance different queries and return a result.
 */
public class MonitoredQueriesService
        implements
        IQueriesService,
        ILogManagedResource {

    /**
     * Shared by logException and by every monitor's startAndLog and stopAndLog, so query start,
     * stop and failure lines all go to the same logger.
     */
    static final private Logger LOGGER = LoggerFactory.getLogger(MonitoredQueriesService.class);

    /**
     * Obtained from the delegate in the constructor rather than created here, so the counts and
     * flags changed through this wrapper are those the delegate's getMonitor returns.
     */
    final private QueriesServiceMonitor queriesServiceMonitor;

    /**
     * Does the actual query work; its queriesExecutor field is also used directly to resolve pivot
     * versions for the pivot-scoped queries.
     */
    final private QueriesService delegate;

    /**
     * getMonitor is called at once, so a null queriesService fails here with a
     * NullPointerException rather than on the first query.
     */
    public MonitoredQueriesService(QueriesService queriesService) {
        this.delegate = queriesService;
        this.queriesServiceMonitor = this.delegate.getMonitor();
    }

    /**
     * Called on every failure path, logging enabled or not, before the exception is wrapped, so
     * the warning carries the original exception's root-cause message and stack under the
     * queries-service exception tag.
     */
    protected static void logException(Exception e) {
        LOGGER.warn(
            "{} ExceptionMsg: {}, ExceptionStack:\r" + AActionMonitor.LINE_SEPARATOR + "{}",
            IQueriesActionMonitor.QueriesServiceTags.QUERIES_SVC_EXCEPTION,
            LoggingUtils.getMessageWithRootCauseDetail(e),
            LoggingUtils.getExceptionStack(e)
        );
    }

    /**
     * Executes an MDX query
     * 
     * @see com.quartetfs.biz.pivot.webservices.IQueriesService#execute(com.quartetfs.biz.pivot.query.IMDXQuery)
     */
    public CellSetDTO execute(IMDXQuery query) {
        // The processed counter moves before the query runs and the successful counter only after
        // the delegate returns, so a failed or still running MDX query shows as processed but not
        // successful.
        this.queriesServiceMonitor.recordMdxQuery();
        // The flag is read once per call; switching logging during a query does not change which
        // branch that query follows.
        if (isLogging()) {
            // The memory-stats and detailed-logging flags are read at this moment and handed to
            // the monitor, so later toggles do not affect a monitor already built.
            final MdxQueryMonitor monitor = new MdxQueryMonitor(
                    query,
                    isLogMemoryStats(),
                    isDetailedLogging()
            );
            // Started before the delegate call so the start line and timing begin before any work,
            // including work that ends in an exception.
            monitor.startAndLog(LOGGER);
            try {
                final CellSetDTO result = this.delegate.execute(query);
                // The result is given to the monitor before the finally block runs, so the stop
                // line can report on it.
                monitor.setResult(result);
                this.queriesServiceMonitor.recordSuccessfulMdxQuery();
                return result;
            } catch (Exception e) {
                logException(e);
                final String niceMessage = LoggingUtils.getMessageWithRootCauseDetail(e);
                // The wrapped exception carries the root-cause message computed just above, so
                // callers see the same text that was logged.
                final ServiceException se = ServiceException.wrap(e, niceMessage);
                // Set before the throw so that stopAndLog in the finally block can report the
                // failure.
                monitor.setException(se);
                throw se;
            } finally {
                // Runs on both success and failure, so each monitor that was started is stopped
                // and logged once.
                monitor.stopAndLog(LOGGER);
            }
        } else {
            // Same counters and exception wrapping as the logging branch, but with no monitor and
            // no start or stop lines.
            try {
                final CellSetDTO result = this.delegate.execute(query);
                this.queriesServiceMonitor.recordSuccessfulMdxQuery();
                return result;
            } catch (Exception e) {
                logException(e);
                throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
            }
        }
    }

    /**
     * Executes an Aggregate query
     * 
     * @see com.quartetfs.biz.pivot.webservices.IQueriesService#execute(com.quartetfs.biz.pivot.query.IGetAggregatesQuery)
     */
    public List<AggregateDTO> execute(IGetAggregatesQuery query) {
        // Counting happens inside the callback, so if the executor fails before calling the
        // action, no aggregate counter moves and the exception is not wrapped by this class.
        return this.delegate.queriesExecutor.executeActionContextually(
                query.getPivotId(),
                new ActivePivotSyncUtils.ASimpleAction<List<AggregateDTO>>() {

                    // The outer-instance qualifier below is needed because an unqualified execute
                    // here would be looked up only among this action's own execute methods.
                    @Override
                    public List<AggregateDTO> execute(IActivePivotVersion pivotVersion) {
                        return MonitoredQueriesService.this.execute(pivotVersion, query);
                    }
                },
                query.getContextValues()
        );
    }

    /**
     * Executes in given pivot an Aggregate query
     */
    protected List<AggregateDTO> execute(IActivePivotVersion pivot, IGetAggregatesQuery query) {
        // Protected so a subclass can override the per-version step while keeping the contextual
        // routing of the public overload; flags are read straight from the monitor, which gives
        // the same values as isLogging and its siblings.
        this.queriesServiceMonitor.recordAggregateQuery();
        if (this.queriesServiceMonitor.isLogging()) {
            // Tagged with the id of the pivot version actually resolved, not read back from the
            // query.
            final GetAggregatesQueryMonitor monitor = new GetAggregatesQueryMonitor(
                    pivot.getId(),
                    query,
                    this.queriesServiceMonitor.isLogMemoryStats(),
                    this.queriesServiceMonitor.isDetailedLogging()
            );
            monitor.startAndLog(LOGGER);
            try {
                // The delegate receives the already resolved version, so it does not resolve one
                // again.
                final List<AggregateDTO> result = this.delegate.execute(pivot, query);
                monitor.setResult(result);
                this.queriesServiceMonitor.recordSuccessfulAggregateQuery();
                return result;
            } catch (Exception e) {
                logException(e);
                final String niceMessage = LoggingUtils.getMessageWithRootCauseDetail(e);
                final ServiceException se = ServiceException.wrap(e, niceMessage);
                // Recorded before the throw so the finally block logs this call as failed.
                monitor.setException(se);
                throw se;
            } finally {
                monitor.stopAndLog(LOGGER);
            }
        } else {
            try {
                final List<AggregateDTO> result = this.delegate.execute(pivot, query);
                this.queriesServiceMonitor.recordSuccessfulAggregateQuery();
                return result;
            } catch (Exception e) {
                logException(e);
                throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
            }
        }
    }

    /**
     * Executes a Map Aggregate query, directly through the delegate QueriesService.
     * 
     * @see com.quartetfs.biz.pivot.webservices.IQueriesService#execute(com.quartetfs.biz.pivot.query.IMapGetAggregatesQuery)
     */
    public List<AggregateDTO> execute(IMapGetAggregatesQuery query) {
        // No counter or monitor is touched for map aggregate queries, and any exception from the
        // delegate propagates without logException or wrapping.
        return this.delegate.execute(query);
    }

    /**
     * Executes a Getheaders query
     * 
     * @see com.quartetfs.biz.pivot.webservices.IQueriesService#execute(com.quartetfs.biz.pivot.query.IDrillthroughHeadersQuery)
     */
    public List<DrillthroughHeaderDTO> execute(IDrillthroughHeadersQuery query) {
        // Same routing as the aggregate query: pivot id and context values go to the executor,
        // which calls back into the per-version overload below.
        return this.delegate.queriesExecutor.executeActionContextually(
                query.getPivotId(),
                new ActivePivotSyncUtils.ASimpleAction<List<DrillthroughHeaderDTO>>() {

                    @Override
                    public List<DrillthroughHeaderDTO> execute(IActivePivotVersion pivotVersion) {
                        return MonitoredQueriesService.this.execute(pivotVersion, query);
                    }
                },
                query.getContextValues()
        );
    }

    /**
     * Executes in given pivot a Getheaders query
     */
    protected List<DrillthroughHeaderDTO> execute(
            IActivePivotVersion pivot,
            IDrillthroughHeadersQuery query) {
        // Both header query kinds, this one and the MDX one, call recordDtHeaderQuery, so the
        // header counters combine them.
        this.queriesServiceMonitor.recordDtHeaderQuery();
        if (this.queriesServiceMonitor.isLogging()) {
            final DrillthroughHeadersQueryMonitor monitor = new DrillthroughHeadersQueryMonitor(
                    pivot.getId(),
                    query,
                    this.queriesServiceMonitor.isLogMemoryStats(),
                    this.queriesServiceMonitor.isDetailedLogging()
            );
            monitor.startAndLog(LOGGER);
            try {
                // On failure the successful-header counter is skipped, leaving the processed count
                // one higher than the successful count for this call.
                final List<DrillthroughHeaderDTO> result = this.delegate.execute(pivot, query);
                monitor.setResult(result);
                this.queriesServiceMonitor.recordSuccessfulDtHeaderQuery();
                return result;
            } catch (Exception e) {
                logException(e);
                final String niceMessage = LoggingUtils.getMessageWithRootCauseDetail(e);
                final ServiceException se = ServiceException.wrap(e, niceMessage);
                monitor.setException(se);
                throw se;
            } finally {
                monitor.stopAndLog(LOGGER);
            }
        } else {
            try {
                // Non-logging path: still counted and still wrapped on failure, just without a
                // monitor.
                final List<DrillthroughHeaderDTO> result = this.delegate.execute(pivot, query);
                this.queriesServiceMonitor.recordSuccessfulDtHeaderQuery();
                return result;
            } catch (Exception e) {
                logException(e);
                throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
            }
        }
    }

    /**
     * Executes a MDX Getheaders query
     * 
     * @see com.quartetfs.biz.pivot.webservices.IQueriesService#execute(com.quartetfs.biz.pivot.query.IMDXDrillthroughHeadersQuery)
     */
    public List<DrillthroughHeaderDTO> execute(IMDXDrillthroughHeadersQuery query) {
        // Counts into the same header counters as the pivot-scoped header query above.
        this.queriesServiceMonitor.recordDtHeaderQuery();
        if (isLogging()) {
            // Built from the query alone, with no pivot id, since this path resolves no pivot
            // version itself.
            final MdxDrillthroughHeadersQueryMonitor monitor = new MdxDrillthroughHeadersQueryMonitor(
                    query,
                    this.queriesServiceMonitor.isLogMemoryStats(),
                    this.queriesServiceMonitor.isDetailedLogging()
            );
            monitor.startAndLog(LOGGER);
            try {
                // Called directly on the delegate rather than through the executor used by the
                // pivot-scoped queries.
                final List<DrillthroughHeaderDTO> result = this.delegate.execute(query);
                monitor.setResult(result);
                this.queriesServiceMonitor.recordSuccessfulDtHeaderQuery();
                return result;
            } catch (Exception e) {
                logException(e);
                final String niceMessage = LoggingUtils.getMessageWithRootCauseDetail(e);
                final ServiceException se = ServiceException.wrap(e, niceMessage);
                monitor.setException(se);
                throw se;
            } finally {
                monitor.stopAndLog(LOGGER);
            }
        } else {
            try {
                final List<DrillthroughHeaderDTO> result = this.delegate.execute(query);
                this.queriesServiceMonitor.recordSuccessfulDtHeaderQuery();
                return result;
            } catch (Exception e) {
                logException(e);
                throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
            }
        }
    }

    /**
     * Executes a Drillthrough query
     * 
     * @see com.quartetfs.biz.pivot.webservices.IQueriesService#execute(com.quartetfs.biz.pivot.query.IDrillthroughQuery)
     */
    public DrillthroughResultDTO execute(IDrillthroughQuery query) {
        // Same routing as the aggregate and header queries, resolving a pivot version before the
        // monitored per-version overload runs.
        return this.delegate.queriesExecutor.executeActionContextually(
                query.getPivotId(),
                new ActivePivotSyncUtils.ASimpleAction<DrillthroughResultDTO>() {

                    @Override
                    public DrillthroughResultDTO execute(IActivePivotVersion pivotVersion) {
                        return MonitoredQueriesService.this.execute(pivotVersion, query);
                    }
                },
                query.getContextValues()
        );
    }

    /**
     * Executes in given pivot a Drillthrough query
     */
    protected DrillthroughResultDTO execute(
            IActivePivotVersion pivot,
            IDrillthroughQuery query) {
        // Shares recordDtQuery with the MDX drillthrough query, so the drillthrough counters
        // combine both kinds.
        this.queriesServiceMonitor.recordDtQuery();
        if (this.queriesServiceMonitor.isLogging()) {
            final DrillthroughQueryMonitor monitor = new DrillthroughQueryMonitor(
                    pivot.getId(),
                    query,
                    this.queriesServiceMonitor.isLogMemoryStats(),
                    this.queriesServiceMonitor.isDetailedLogging()
            );
            monitor.startAndLog(LOGGER);
            try {
                // The delegate receives the resolved version directly.
                final DrillthroughResultDTO result = this.delegate.execute(pivot, query);
                monitor.setResult(result);
                this.queriesServiceMonitor.recordSuccessfulDtQuery();
                return result;
            } catch (Exception e) {
                logException(e);
                final String niceMessage = LoggingUtils.getMessageWithRootCauseDetail(e);
                final ServiceException se = ServiceException.wrap(e, niceMessage);
                monitor.setException(se);
                throw se;
            } finally {
                monitor.stopAndLog(LOGGER);
            }
        } else {
            try {
                final DrillthroughResultDTO result = this.delegate.execute(pivot, query);
                this.queriesServiceMonitor.recordSuccessfulDtQuery();
                return result;
            } catch (Exception e) {
                // Every failure on this path is logged before being rethrown as a
                // ServiceException.
                logException(e);
                throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
            }
        }
    }

    /**
     * Executes a Map Drillthrough query, directly through the delegate QueriesService.
     * 
     * @see com.quartetfs.biz.pivot.webservices.IQueriesService#execute(com.quartetfs.biz.pivot.query.IMapDrillthroughQuery)
     */
    public DrillthroughResultDTO execute(IMapDrillthroughQuery query) {
        // Like the map aggregate query, this bypasses counting, monitoring and exception wrapping.
        return this.delegate.execute(query);
    }

    /**
     * Executes a MDX Drillthrough query
     * 
     * @see com.quartetfs.biz.pivot.webservices.IQueriesService#execute(com.quartetfs.biz.pivot.query.IMDXDrillthroughQuery)
     */
    public DrillthroughResultDTO execute(IMDXDrillthroughQuery query) {
        // Counts into the same drillthrough counters as the pivot-scoped drillthrough query.
        this.queriesServiceMonitor.recordDtQuery();
        if (isLogging()) {
            // Flags come from this class's own accessors, which read the same shared monitor as
            // the direct calls used elsewhere.
            final MdxDrillthroughQueryMonitor monitor = new MdxDrillthroughQueryMonitor(
                    query,
                    isLogMemoryStats(),
                    isDetailedLogging()
            );
            monitor.startAndLog(LOGGER);
            try {
                // Called directly on the delegate with no pivot version resolution here.
                final DrillthroughResultDTO result = this.delegate.execute(query);
                monitor.setResult(result);
                this.queriesServiceMonitor.recordSuccessfulDtQuery();
                return result;
            } catch (Exception e) {
                logException(e);
                final String niceMessage = LoggingUtils.getMessageWithRootCauseDetail(e);
                final ServiceException se = ServiceException.wrap(e, niceMessage);
                monitor.setException(se);
                throw se;
            } finally {
                monitor.stopAndLog(LOGGER);
            }
        } else {
            try {
                final DrillthroughResultDTO result = this.delegate.execute(query);
                this.queriesServiceMonitor.recordSuccessfulDtQuery();
                return result;
            } catch (Exception e) {
                logException(e);
                throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
            }
        }
    }

    /**
     * This and the discovery methods below are forwarded as they are; nothing here counts or logs
     * them.
     */
    public List<String> retrievePivotIds() {
        return this.delegate.retrievePivotIds();
    }

    /**
     * fromEpoch is passed through unchanged; any filtering by epoch happens in the delegate.
     */
    public List<IEpoch> getRecordedEpochs(String pivotId, long fromEpoch) {
        return this.delegate.getRecordedEpochs(pivotId, fromEpoch);
    }

    public List<HierarchyDTO> retrieveAllHierarchies(String pivotId) {
        return this.delegate.retrieveAllHierarchies(pivotId);
    }

    public List<HierarchyDTO> retrieveLocationHierarchies(String pivotId) {
        return this.delegate.retrieveLocationHierarchies(pivotId);
    }

    public List<MemberDTO> retrieveDefaultMembers(String pivotId) {
        return this.delegate.retrieveDefaultMembers(pivotId);
    }

    /**
     * The parent member and the dimension and hierarchy names go to the delegate unchecked.
     */
    public AxisMemberDTO[] retrieveChildMembers(
            String pivotId,
            String dimension,
            String hierarchy,
            AxisMemberDTO member) {
        return this.delegate.retrieveChildMembers(pivotId, dimension, hierarchy, member);
    }

    public AxisMemberDTO[] retrieveMembers(
            String pivotId,
            String dimension,
            String hierarchy,
            String level) {
        return this.delegate.retrieveMembers(pivotId, dimension, hierarchy, level);
    }

    /**
     * Forwarded without counting or logging.
     */
    public List<IStringProperty> getFlatContextValueProperties() {
        return this.delegate.getFlatContextValueProperties();
    }

    /**
     * The name comes from the fixed key "QueriesService" alone, not from any per-instance value.
     */
    public ObjectName getObjectName() throws MalformedObjectNameException {
        return AActionMonitor.createServiceObjectName("QueriesService");
    }

    /**
     * The JMX flag accessors below read and write the shared monitor, so a change takes effect
     * from the next query that reads it.
     */
    @Override
    public boolean isLogging() {
        return this.queriesServiceMonitor.isLogging();
    }

    /**
     * Only affects which branch later calls take; a query already running keeps its path.
     */
    @Override
    public void setLogging(boolean logging) {
        this.queriesServiceMonitor.setLogging(logging);
    }

    /**
     * Read when a monitor is built; passed into each new monitor's constructor.
     */
    @Override
    public boolean isDetailedLogging() {
        return this.queriesServiceMonitor.isDetailedLogging();
    }

    @Override
    public void setDetailedLogging(boolean detailedLogging) {
        this.queriesServiceMonitor.setDetailedLogging(detailedLogging);
    }

    /**
     * Read when a monitor is built, like the detailed-logging flag.
     */
    @Override
    public boolean isLogMemoryStats() {
        return this.queriesServiceMonitor.isLogMemoryStats();
    }

    @Override
    public void setLogMemoryStats(boolean logMemoryStats) {
        this.queriesServiceMonitor.setLogMemoryStats(logMemoryStats);
    }

    /**
     * Each attribute calls getStatistics again, so values read one after another may come from
     * different moments while queries are running.
     */
    @ManagedAttribute
    public long getProcessedQueriesTotalCount() {
        return this.queriesServiceMonitor.getStatistics().getProcessedQueriesTotalCount();
    }

    @ManagedAttribute
    public long getSuccessfulQueriesTotalCount() {
        return this.queriesServiceMonitor.getStatistics().getSuccessfulQueriesTotalCount();
    }

    /**
     * Grows when an MDX query starts, whether or not it later succeeds.
     */
    @ManagedAttribute
    public long getProcessedMdxQueriesCount() {
        return this.queriesServiceMonitor.getStatistics().getProcessedMdxQueriesCount();
    }

    /**
     * Grows only after the delegate returns an MDX result.
     */
    @ManagedAttribute
    public long getSuccessfulMdxQueriesCount() {
        return this.queriesServiceMonitor.getStatistics().getSuccessfulMdxQueriesCount();
    }

    /**
     * Grows once per aggregate query that reaches the per-version step; map aggregate queries do
     * not move it here.
     */
    @ManagedAttribute
    public long getProcessedAggregateQueriesCount() {
        return this.queriesServiceMonitor.getStatistics().getProcessedAggregateQueriesCount();
    }

    @ManagedAttribute
    public long getSuccessfulAggregateQueriesCount() {
        return this.queriesServiceMonitor.getStatistics().getSuccessfulAggregateQueriesCount();
    }

    /**
     * Includes both the pivot-scoped and the MDX header queries, since both record into the same
     * counter.
     */
    @ManagedAttribute
    public long getProcessedDtHeadersQueriesCount() {
        return this.queriesServiceMonitor.getStatistics().getProcessedDtHeadersQueriesCount();
    }

    @ManagedAttribute
    public long getSuccessfulDtHeadersQueriesCount() {
        return this.queriesServiceMonitor.getStatistics().getSuccessfulDtHeadersQueriesCount();
    }

    /**
     * Includes both the pivot-scoped and the MDX drillthrough queries; map drillthrough queries
     * are not recorded here.
     */
    @ManagedAttribute
    public long getProcessedDtQueriesCount() {
        return this.queriesServiceMonitor.getStatistics().getProcessedDtQueriesCount();
    }

    @ManagedAttribute
    public long getSuccessfulDtQueriesCount() {
        return this.queriesServiceMonitor.getStatistics().getSuccessfulDtQueriesCount();
    }

    /**
     * No method in this class records discovery queries; any value read here comes from recording
     * elsewhere.
     */
    @ManagedAttribute
    public long getProcessedDiscoveryQueriesCount() {
        return this.queriesServiceMonitor.getStatistics().getProcessedDiscoveryQueriesCount();
    }

    /**
     * Like the processed discovery count, nothing in this class increments it.
     */
    @ManagedAttribute
    public long getSuccessfulDiscoveryQueriesCount() {
        return this.queriesServiceMonitor.getStatistics().getSuccessfulDiscoveryQueriesCount();
    }


}
