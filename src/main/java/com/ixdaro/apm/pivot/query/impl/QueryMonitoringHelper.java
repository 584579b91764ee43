package com.ixdaro.apm.pivot.query.impl;

import com.ixdaro.apm.pivot.monitoring.impl.QueryExecutorMonitor;
import com.ixdaro.query.IAsyncAttachedQuery;
import com.ixdaro.tracing.impl.Tracing;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;

/**
 * QueryMonitoringHelper.
 * Utility to monitor QueryExecutorMonitor.
 */
public class QueryMonitoringHelper {

  /**
   * Single shared instance, created on the first getInstance call.
   */
  protected static QueryMonitoringHelper INSTANCE;

  /** Root queries currently being executed. */
  protected final ConcurrentMap<String /* trace id, of the composed key trace id/span id */, QueryExecutorMonitor> monitors = new ConcurrentHashMap<>();

  /** Counter for queries executed from startup. */
  protected final LongAdder queryExecutedCounter = new LongAdder();

  /**
   * Private constructor for single instance prepared.
   */
  private QueryMonitoringHelper() {
  }

  public static synchronized QueryMonitoringHelper getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new QueryMonitoringHelper();
    }
    return INSTANCE;
  }

  /**
   * Creates the QueryExecutorMonitor, and registers it to the QueryMonitoringHelper if monitored.
   * Called by implementations of IActivePivotQueryExecutor to create the QueryExecutorMonitor for the query.
   *
   * @see MonitoredActivePivotQueryExecutor
   */
  public QueryExecutorMonitor createMonitor(IAsyncAttachedQuery<?> attachedQuery) {
    // A null monitor means the query is not monitored. Nothing is registered and no span
    // attributes are set.
    QueryExecutorMonitor monitor = QueryExecutorMonitor.getInstance(attachedQuery);
    if (monitor != null) {
      registerMonitor(monitor);
      String query = monitor.getQueryString();
      String queryId = monitor.getQueryId();
      String queryType = monitor.getQueryType();
      Span.current()
          .setAttribute("Query", Tracing.normalizeSpace(query))
          .setAttribute("Query Id", queryId)
          .setAttribute("Query Type", queryType);
    }
    return monitor;
  }

  /**
   * Stops the QueryExecutorMonitor to get the completion time,
   * but also unregisters it from the QueryMonitoringHelper.
   */
  public void stopMonitorAndLog(QueryExecutorMonitor monitor, Logger logger) {
    monitor.stopAndLog(logger);
    unregisterMonitor(monitor);
  }

  /**
   * Registers a monitor by storing it in a map, thanks to its TraceID and its SpanID.
   *
   * @param monitor QueryExecutorMonitor that has to be registered
   * In (most common) case of multi branches, TraceID will be the same, but its SpanID will not.
   */
  private void registerMonitor(QueryExecutorMonitor monitor) {
    // The first monitor of a trace is keyed by trace id alone and acts as the root. Others
    // registered while it is present get traceId/spanId. For example, trace T with two sub-queries
    // gives T, T/S1 and T/S2. Once T is removed, the next monitor of that trace takes key T.
    SpanContext spanContext = Span.current().getSpanContext();
    if (spanContext != null) {
      String key = spanContext.getTraceId();
      // putIfAbsent, so of two monitors registering at once only one takes the bare trace id.
      if (monitors.putIfAbsent(key, monitor) != null) {
        key = spanContext.getTraceId() + "/" + spanContext.getSpanId();
        monitors.put(key, monitor);
      }
      // The key is stored on the monitor so unregisterMonitor removes exactly this entry.
      monitor.setRegistrationKey(key);

      // Counted only when registered, so getQueryExecutedCount includes root queries and
      // sub-queries.
      queryExecutedCounter.increment();
    }
  }

  /**
   * Unregisters a monitor.
   *
   * @param monitor QueryExecutorMonitor that has to be unregistered.
   */
  private void unregisterMonitor(QueryExecutorMonitor monitor) {
    if (monitor != null && monitor.getRegistrationKey() != null) {
      monitors.remove(monitor.getRegistrationKey());
    }
  }

  /**
   * The "root" monitored query for a span:
   * A request coming through REST, for example, and being executed (executeQuery, method of AQueryEngine)
   * For that, monitor is retrieved with TraceID only, and not SpanID.
   *
   * @return a QueryExecutorMonitor...
   * - if we are currently handling a REST request, and the query is monitored
   * - null otherwise
   */
  public QueryExecutorMonitor getCurrentRootQueryMonitor() {
    QueryExecutorMonitor rootMonitor = null;
    SpanContext spanContext = Span.current().getSpanContext();
    if (spanContext != null) {
      // Looked up by trace id only, so only the monitor holding the bare trace-id key is found.
      rootMonitor = monitors.get(spanContext.getTraceId());
    }
    return rootMonitor;
  }

  /**
   * @return The id of the current root monitored query.
   *
   * @see #getCurrentRootQueryMonitor
   */
  public String getCurrentRootQueryId() {
    QueryExecutorMonitor rootMonitor = getCurrentRootQueryMonitor();
    return rootMonitor == null ? null : rootMonitor.getQueryId();
  }

  /**
   * Adds a value to the reply size of the root monitored-query.
   *
   * @see #getCurrentRootQueryMonitor
   */
  public void recordCurrentRootQueryReplySize(long size) {
    QueryExecutorMonitor rootMonitor = getCurrentRootQueryMonitor();
    if (rootMonitor != null) {
      rootMonitor.recordReplySize(size);
    }
  }

  /** @return The number of queries executed since the startup of the server. */
  public long getQueryExecutedCount() {
    return queryExecutedCounter.longValue();
  }

  /** @return The number of queries actually running. */
  public int getRunningQueryCount() {
    // Counts every registered monitor, roots and sub-queries alike.
    return monitors.size();
  }

  /**
   * @param threshold For a query to be considered as "long-running", the duration of the query
   *                  since its start must go beyond this threshold (in milliseconds).
   * @return The number of "long-running" queries.
   */
  public long getLongRunningQueryCount(long threshold) {
    LongAdder counter = new LongAdder();
    Long currentTime = System.currentTimeMillis();
    monitors.forEach((id, monitor) -> {
      // Start time is compared in ms. A query started 600 ms ago counts for a threshold of 500.
      if (currentTime - monitor.getStartTime() >= threshold) {
        counter.increment();
      }
    });
    return counter.longValue();
  }

  public static boolean areAllEmpty(final CharSequence... css) {
    // Returns true for null or no arguments. It is also true when every element is null or empty:
    // ("", null) gives true, and ("", "a") gives false.
    if (null == css || css.length == 0) {
      return true;
    }
    for (final CharSequence cs : css) {
      if (null != cs && cs.length() != 0) {
        return false;
      }
    }
    return true;
  }
}
