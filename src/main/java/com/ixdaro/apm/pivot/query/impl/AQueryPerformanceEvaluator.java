package com.ixdaro.apm.pivot.query.impl;

import com.ixdaro.apm.pivot.monitoring.impl.QueryExecutorMonitor;
import com.ixdaro.apm.pivot.query.IPastQueryPerformanceLoader;

import io.opentelemetry.context.Context;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import static net.logstash.logback.argument.StructuredArguments.value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for any {@link QueryExecutorMonitor} query performance evaluator.
 *
 * <p>For each query evaluated, it will fetch past performance history and evaluating the current one
 * against the past ones given an evaluation function defined by subclass.
 */
public abstract class AQueryPerformanceEvaluator {

  /**
   * Slow queries go to their own named logger so they can be routed apart from the rest.
   */
  private static final Logger SLOW_QUERY_LOGGER = LoggerFactory.getLogger("com.ixdaro.apm.query.slow");

  private static final Logger LOGGER = LoggerFactory.getLogger(AQueryPerformanceEvaluator.class);

  private static final String EVALUATOR_THREAD_NAME = "query-performance-evaluator";

  private static final String EVENT_TYPE = "QUERY_PERFORMANCE";

  /**
   * Recorded query performances in chronological order from oldest to newest.
   * The recorded queries can be seen as typical of a past period of time.
   */
  protected final ConcurrentMap<String, Queue<Duration>> queryPerformanceRecords = new ConcurrentHashMap<>();

  /**
   * May be null. In that case no history is loaded, and each query's queue fills only from local
   * runs.
   */
  protected final IPastQueryPerformanceLoader queryPastPerformanceLoader;
  /**
   * Minimal number of past records required for a query performance evaluation.
   */
  protected final int minSampleSize;
  /**
   * Maximum past records to keep when doing query performance evaluation.
   */
  protected final int maxSampleSize;

  /**
   * All evaluations run on this single daemon thread. The shown code touches the per-query
   * LinkedList queues only from here. taskWrapping carries the submitter's OpenTelemetry context
   * into each task. Being a daemon thread, it does not keep the JVM alive.
   */
  protected final ExecutorService executor = Context.taskWrapping(Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(null, r, EVALUATOR_THREAD_NAME);
    t.setDaemon(true);
    return t;
  }));

  /**
   * Indicates whether there is a task running that handle the queue.
   */
  protected final AtomicBoolean hasTask = new AtomicBoolean(false);

  protected final Queue<QueryExecutorMonitor> queue = new ConcurrentLinkedQueue<>();

  protected AQueryPerformanceEvaluator(
      IPastQueryPerformanceLoader queryPastPerformanceLoader,
      int minSampleSize,
      int maxSampleSize) {
    this.queryPastPerformanceLoader = queryPastPerformanceLoader;
    this.minSampleSize = minSampleSize;
    this.maxSampleSize = maxSampleSize;
  }

  /**
   * Submit a query for evaluation.
   *
   * @param monitor monitor holding executing information data
   */
  public void submit(QueryExecutorMonitor monitor) {
    // Monitors with a null or empty query id are dropped, because the id is the key of the past
    // records.
    if (monitor != null && !QueryMonitoringHelper.areAllEmpty(monitor.getQueryId())) {
      queue.offer(monitor);
      createEvaluationTaskIfNeeded();
    }
  }

  /**
   * Creates an evaluation task if needed.
   *
   * <p>It is assumed the queue already contains some elements at the moment of calling this function.</p>
   */
  protected void createEvaluationTaskIfNeeded() {
    if (queue.isEmpty()) {
      return;
    }
    // The compare-and-set keeps at most one drain task queued or running. A caller that loses
    // relies on that task to poll its element.
    if (hasTask.compareAndSet(false, true)) {
      executor.submit(() -> {
        try {
          QueryExecutorMonitor m;
          while ((m = queue.poll()) != null) {
            // A failed evaluation is logged here, since the discarded future would hide it.
            try {
              evaluate(m);
            } catch (RuntimeException e) {
              LOGGER.warn("[{}] Error occurs when evaluating query performance: queryId={}",
                  value("event_type", EVENT_TYPE), m.getQueryId(), e);
            }
          }
        } finally {
          // The flag must be reset before the recheck below. In the other order, an element
          // offered in between could sit in the queue until the next submit.
          hasTask.set(false);
          // We might get new elements to the queue just after exiting the loop
          // but before resetting the task status, to avoid this situation we
          // simply re-schedule a new task.
          // This also avoids a race condition where elements are submitted
          // just after the previous check of queue.isEmpty in original call
          createEvaluationTaskIfNeeded();
        }
      });
    }
  }

  /**
   * Only completed runs without an exception are evaluated or recorded.
   */
  protected void evaluate(QueryExecutorMonitor monitor) {
    // Skip queries not completed or with error.
    if (!monitor.isActionCompleted() || monitor.isActionWithException()) {
      return;
    }

    Queue<Duration> pastPerformances = queryPerformanceRecords.computeIfAbsent(
        monitor.getQueryId(),
        k -> new LinkedList<>());

    // History is loaded only while the local queue is empty, which is normally the first time an
    // id is seen.
    if (pastPerformances.isEmpty()) {
      retrievePastPerformances(monitor, pastPerformances);
    }

    // Below minSampleSize a query is never flagged. Its time is only added, to build up history.
    if (pastPerformances.size() < minSampleSize) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("[{}] Not enough past performances for evaluation: queryId={}, size={}, minSimpleSize={}",
            value("event_type", EVENT_TYPE),
            value("query_id", monitor.getQueryId()),
            pastPerformances.size(),
            minSampleSize);
      }
      recordPerformance(pastPerformances, monitor.getCompletionTime());
    } else {
      long completionTime = monitor.getCompletionTime();

      long threshold = getThreshold(pastPerformances);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("[{}] Evaluation result: queryId=[{}], query=[{}], completionTime={}, threshold={}",
            value("event_type", EVENT_TYPE),
            value("query_id", monitor.getQueryId()),
            value("query", monitor.getQueryString()),
            value("query_completion_time", completionTime),
            value("query_perf_threshold", threshold));
      }

      // We determine slow queries if they:
      // - took longer than a minimum time
      // - significantly above past average time
      if (threshold >= 0 && completionTime >= threshold) {
        // Slow runs are not recorded, so an outlier does not raise the average or the threshold
        // for later runs.
        handleSlow(monitor, pastPerformances, threshold, completionTime);
      } else {
        recordPerformance(pastPerformances, completionTime);
      }
    }
  }

  /**
   * Calculates the threshold value given past performance records (average).
   *
   * @param pastPerformances the past performances
   * @return the query time above which it is considered a slow query
   */
  protected abstract long getThreshold(Queue<Duration> pastPerformances);

  protected void handleSlow(QueryExecutorMonitor monitor, Queue<Duration> pastPerformances, long threshold, long completionTime) {
    // Average of the past durations in ms. For example, 150 ms and 250 ms give 200. An empty queue
    // yields -1e-6, which casts to 0.
    double avg = pastPerformances.stream().mapToDouble(Duration::toNanos).average().orElse(-1) / 1e6;
    SLOW_QUERY_LOGGER.info(
        "[{}] Slow query detected: queryId=[{}], query=[{}], completionTime={}, pastAvg={}, threshold={}",
        value("event_type", EVENT_TYPE),
        value("query_id", monitor.getQueryId()),
        value("query", monitor.getQueryString()),
        value("query_completion_time", completionTime),
        value("query_perf_past_avg_time", (long) avg),
        value("query_perf_threshold", threshold));
  }

  /**
   * Helper method to record performance result;
   * older past performances shall be pushed out of queue.
   *
   * @param pastPerformances records queue
   * @param completionTime time to record
   */
  protected void recordPerformance(Queue<Duration> pastPerformances, long completionTime) {
    // Keeps at most maxSampleSize entries and drops the oldest first. With a maximum of 3,
    // recording d into [a,b,c] gives [b,c,d].
    if (pastPerformances.size() >= maxSampleSize) {
      pastPerformances.poll();
    }
    // completionTime is taken as milliseconds, the same unit the threshold is compared in.
    pastPerformances.add(Duration.ofMillis(completionTime));
  }

  protected void retrievePastPerformances(QueryExecutorMonitor monitor, Queue<Duration> pastPerformances) {
    if (queryPastPerformanceLoader != null) {
      // The loaded list is appended as returned, oldest first. It is not trimmed here, so its
      // length is up to the loader.
      List<Duration> retrievedPastPerformances = queryPastPerformanceLoader.retrievePastPerformances(monitor, maxSampleSize);
      pastPerformances.addAll(retrievedPastPerformances);
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("[{}] Loaded past performances: queryId=[{}], performances={}",
            value("event_type", EVENT_TYPE),
            value("query_id", monitor.getQueryId()),
            Arrays.toString(retrievedPastPerformances.toArray()));
      }
    }
  }
}
