/*
 * Query execution that adds counters and optional per-action monitoring on top of the base
 * QueriesExecutor, using its inherited queriesServiceMonitor. The three action overrides share one
 * pattern: count the query, then, when logging is on, run the base call inside a
 * QueryActionMonitor that is started before, given the result or the wrapped exception, and
 * stopped and logged in finally; when logging is off the same call runs with counting and
 * exception wrapping only. Exceptions are logged through MonitoredQueriesService and rethrown as a
 * ServiceException carrying a root-cause message. Map queries count aggregate and drillthrough
 * calls separately and log start and finish markers.
 */
package com.ixdaro.apm.pivot.webservices.core.impl;

import com.ixdaro.apm.logging.impl.LoggingUtils;
import com.ixdaro.apm.pivot.monitoring.IQueriesActionMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.QueryActionMonitor;
import com.selsaren.fwk.services.ServiceException;
import com.quartetfs.biz.pivot.IActivePivotManager;
import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.query.IMapDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IMapGetAggregatesQuery;
import com.quartetfs.biz.pivot.query.IMapQuery;
import com.quartetfs.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.quartetfs.biz.pivot.webservices.IQueriesExecutor;
import com.quartetfs.biz.pivot.webservices.impl.QueriesExecutor;
import com.quartetfs.fwk.QuartetType;
import com.quartetfs.pivot.mdx.meta.IMdxCube;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see com.quartetfs.biz.pivot.webservices.impl.QueriesExecutor
 */
@QuartetType(description = "Monitored queries exceutor", intf = IQueriesExecutor.class)
public class MonitoredQueriesExecutor extends QueriesExecutor {

  /**
   * Instance logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredQueriesExecutor.class);

  /**
   * @see com.quartetfs.biz.pivot.webservices.impl.QueriesExecutor#QueriesExecutor(com.quartetfs.biz.pivot.IActivePivotManager)
   */
  public MonitoredQueriesExecutor(final IActivePivotManager manager) {
    super(manager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <ResultT> ResultT executeAction(final String pivotId, final ActivePivotSyncUtils.IAction<ResultT, IMdxCube> action) {
    // Counted before execution, so this total includes failures; the success counter is only
    // incremented after the base call returns.
    this.queriesServiceMonitor.recordQuery(action);
    final ResultT result;
    if (this.queriesServiceMonitor.isLogging()) {
      // This overload has no context values, so the monitor is given null for them.
      final QueryActionMonitor monitor = new QueryActionMonitor(pivotId,
        action,
        null,
        queriesServiceMonitor.isLogMemoryStats(),
        queriesServiceMonitor.isDetailedLogging());
      monitor.startAndLog(LOGGER);
      try {
        result = super.executeAction(pivotId, action);
        // The result is attached to the monitor before the success is counted; the finally block
        // then stops and logs it.
        monitor.setResult(result);
        this.queriesServiceMonitor.recordSuccessfulQuery(action);
      } catch (final Exception e) {
        MonitoredQueriesService.logException(e);
        final String niceMessage = LoggingUtils.getMessageWithRootCauseDetail(e);
        // The same wrapped exception is attached to the monitor and thrown, so the monitor's log
        // and the caller see the same root-cause message.
        final ServiceException serviceException = ServiceException.wrap(e, niceMessage);
        monitor.setException(serviceException);
        throw serviceException;
      } finally {
        // Runs on success and on failure, so every started monitor is stopped and logged exactly
        // once.
        monitor.stopAndLog(LOGGER);
      }
    } else {
      // With logging off no monitor is created, but counting and exception wrapping behave as in
      // the monitored branch.
      try {
        result = super.executeAction(pivotId, action);
        this.queriesServiceMonitor.recordSuccessfulQuery(action);
      } catch (final Exception e) {
        MonitoredQueriesService.logException(e);
        throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <ResultT> ResultT executeActionContextually(final String pivotId, final ActivePivotSyncUtils.IAction<ResultT, Void> action, final List<? extends IContextValue> contextValues) {
    // Same pattern as the cube action above, but the context values are passed to both the monitor
    // and the base call.
    this.queriesServiceMonitor.recordQuery(action);
    final ResultT result;
    if (this.queriesServiceMonitor.isLogging()) {
      final QueryActionMonitor monitor = new QueryActionMonitor(pivotId,
        action,
        contextValues,
        queriesServiceMonitor.isLogMemoryStats(),
        queriesServiceMonitor.isDetailedLogging());
      monitor.startAndLog(LOGGER);
      try {
        result = super.executeActionContextually(pivotId, action, contextValues);
        monitor.setResult(result);
        this.queriesServiceMonitor.recordSuccessfulQuery(action);
      } catch (final Exception e) {
        MonitoredQueriesService.logException(e);
        final String niceMessage = LoggingUtils.getMessageWithRootCauseDetail(e);
        final ServiceException serviceException = ServiceException.wrap(e, niceMessage);
        monitor.setException(serviceException);
        throw serviceException;
      } finally {
        monitor.stopAndLog(LOGGER);
      }
    } else {
      try {
        result = super.executeActionContextually(pivotId, action, contextValues);
        this.queriesServiceMonitor.recordSuccessfulQuery(action);
      } catch (final Exception e) {
        MonitoredQueriesService.logException(e);
        throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <ResultT> ResultT executeActionContextually(final String pivotId, final List<? extends IContextValue> contextValues, final ActivePivotSyncUtils.IAction<ResultT, IMdxCube> action) {
    this.queriesServiceMonitor.recordQuery(action);
    final ResultT result;
    if (this.queriesServiceMonitor.isLogging()) {
      final QueryActionMonitor monitor = new QueryActionMonitor(pivotId,
        action,
        contextValues,
        queriesServiceMonitor.isLogMemoryStats(),
        queriesServiceMonitor.isDetailedLogging());
      monitor.startAndLog(LOGGER);
      try {
        // The argument order (context values before action) selects the base overload that takes a
        // cube action, matching this override's signature.
        result = super.executeActionContextually(pivotId, contextValues, action);
        monitor.setResult(result);
        this.queriesServiceMonitor.recordSuccessfulQuery(action);
      } catch (final Exception e) {
        MonitoredQueriesService.logException(e);
        final String niceMessage = LoggingUtils.getMessageWithRootCauseDetail(e);
        final ServiceException serviceException = ServiceException.wrap(e, niceMessage);
        monitor.setException(serviceException);
        throw serviceException;
      } finally {
        monitor.stopAndLog(LOGGER);
      }
    } else {
      try {
        result = super.executeActionContextually(pivotId, contextValues, action);
        this.queriesServiceMonitor.recordSuccessfulQuery(action);
      } catch (final Exception e) {
        MonitoredQueriesService.logException(e);
        throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <R> R executeMapQuery(final IMapQuery<?> query, final IQueriesExecutor.IMapQueryExecutor<R> mapQueryExecutor) {
    // Only aggregate and drillthrough queries are counted; any other map query type increments
    // neither counter.
    if (query instanceof IMapGetAggregatesQuery) {
      this.queriesServiceMonitor.recordAggregateQuery();
    } else if (query instanceof IMapDrillthroughQuery) {
      this.queriesServiceMonitor.recordDtQuery();
    }
    if (this.queriesServiceMonitor.isLogging()) {
      // The marker is followed by the query's simple class name.
      LOGGER.info("{} Start processing the map query call {}", IQueriesActionMonitor.QueriesServiceTags.QUERIES_SVC_REQUEST_START, query.getClass().getSimpleName());
    }
    final R result;
    try {
      result = super.executeMapQuery(query, mapQueryExecutor);
      if (query instanceof IMapGetAggregatesQuery) {
        this.queriesServiceMonitor.recordSuccessfulAggregateQuery();
      } else if (query instanceof IMapDrillthroughQuery) {
        this.queriesServiceMonitor.recordSuccessfulDtQuery();
      }
    } catch (final Exception e) {
      // Unlike the action methods, the exception is wrapped without being logged through
      // MonitoredQueriesService.
      throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
    } finally {
      // The finish marker is written in finally, so it also appears when the query fails.
      if (this.queriesServiceMonitor.isLogging()) {
        LOGGER.info("{} Finished processing the map query call {}", IQueriesActionMonitor.QueriesServiceTags.QUERIES_SVC_REQUEST_STOP, query.getClass().getSimpleName());
      }
    }
    return result;
  }
}
