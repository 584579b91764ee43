package com.ixdaro.apm.pivot.query.impl;

import com.ixdaro.apm.pivot.monitoring.impl.QueryExecutorMonitor;
import com.ixdaro.query.IAsyncAttachedQuery;
import com.quartetfs.biz.pivot.IActivePivotQueryExecutor;
import com.quartetfs.biz.pivot.impl.ActivePivotQueryExecutor;
import com.quartetfs.fwk.QuartetExtendedPluginValue;
import com.quartetfs.fwk.query.QueryException;

import io.opentelemetry.api.trace.Span;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@QuartetExtendedPluginValue(
    intf = IActivePivotQueryExecutor.class, key = "BASE")
public class MonitoredActivePivotQueryExecutor extends ActivePivotQueryExecutor {

  private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredActivePivotQueryExecutor.class);

  /**
   * Static and shared by every executor instance. While it is null, no evaluation happens.
   */
  protected static AQueryPerformanceEvaluator evaluatorInstance;

  public static void setEvaluatorInstance(AQueryPerformanceEvaluator evaluatorInstance) {
    MonitoredActivePivotQueryExecutor.evaluatorInstance = evaluatorInstance;
  }

  /**
   * Asynchronously executes the given query while monitoring it,
   * then submits the monitor to the evaluator if one is set.
   *
   * @param parent the CountedCompleter in charge of creating (and therefore executing) sub tasks
   * @param attachedQuery The query to execute
   */
  @Override
  public <T> Future<T> executeAsync(CountedCompleter<?> parent,
                                    IAsyncAttachedQuery<T> attachedQuery) throws QueryException {
    // A null monitor means the query is not monitored. It then runs with no logging, registration
    // or evaluation.
    QueryExecutorMonitor monitor = QueryMonitoringHelper.getInstance().createMonitor(attachedQuery);
    Future<T> future;
    if (monitor != null) {
      monitor.startAndLog(LOGGER);
      try {
        // The future we return won't be complete when this call returns, so monitor is not necessary complete
        future = super.executeAsync(parent, attachedQuery);
      } catch (Exception e) {
        Span.current().recordException(e);
        monitor.setException(e);
        // Rethrown after being recorded on the span and the monitor, so callers still see the
        // original exception.
        throw e;
      } finally {
        // Stop and log the monitoring even if the task is not complete yet
        QueryMonitoringHelper.getInstance().stopMonitorAndLog(monitor, LOGGER);
        // Reached on failure too. A monitor carrying an exception is submitted, but evaluate skips
        // it. The monitor is unregistered just above, so it no longer counts as running once this
        // call returns.
        if (evaluatorInstance != null) {
          // evaluator will work on its own thread therefore can be invoked before task completed
          evaluatorInstance.submit(monitor);
        }
      }
    } else {
      future = super.executeAsync(parent, attachedQuery);
    }
    return future;
  }
}
