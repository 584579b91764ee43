package com.ixdaro.apm.pivot.query.impl;

import com.ixdaro.apm.pivot.query.IPastQueryPerformanceLoader;

import java.time.Duration;
import java.util.Queue;

/**
 * Default query performance evaluator.
 * A query's performance is evaluated by comparing it to its past performance.
 *
 * <p>Typically it assumes the current execution will not take much more than what is locally averaged.
 * This allows to consider certain currently performing queries that are known to be fast as slow.
 * To avoid that, there is a minimum threshold for queries to be considered slow.
 */
public class QueryPerformanceEvaluator extends AQueryPerformanceEvaluator {

  /**
   * Every average below 200 ms shares the threshold computed at 200 ms.
   */
  private static final long MIN_AVG_TIME_LEVEL_IN_MS = 200;

  protected final double coefficient;

  protected final long minThreshold;

  public QueryPerformanceEvaluator(
      IPastQueryPerformanceLoader queryPastPerformanceLoader,
      int minSampleSize,
      int maxSampleSize,
      double coefficient) {
    super(queryPastPerformanceLoader, minSampleSize, maxSampleSize);
    this.coefficient = coefficient;
    // Computed once from the coefficient. With coefficient 2: 200 × (1 + 2/3.301) ≈ 321 ms.
    this.minThreshold = getThreshold(MIN_AVG_TIME_LEVEL_IN_MS);
  }

  /**
   * The threshold is the average performance multiplied by the coefficient variable:
   * queryOverlyTimeConsumption = queryPastAverageTime * (1 + coefficient / (1 + log10(queryPastAverageTime))).
   *
   * Compared with using a fixed value of performance increase,
   * this formula allows to be less sensible with queries with high performance.
   * Averages below the minimum level use the minimum threshold.
   *
   * @param pastPerformances Past performances.
   * @return The calculated threshold (in milliseconds).
   */
  @Override
  protected long getThreshold(Queue<Duration> pastPerformances) {
    double avg = pastPerformances.stream().mapToDouble(Duration::toNanos).average().orElse(-1) / 1e6;
    // An empty queue gives a negative average and so minThreshold. As a result, log10 here never
    // sees a value below 200.
    return (avg < MIN_AVG_TIME_LEVEL_IN_MS) ? minThreshold : getThreshold(avg);
  }

  protected long getThreshold(double avgInMs) {
    // Truncated to long. With coefficient 2, 1000 ms gives 1000 × (1 + 2/4) = 1500, and 10000 ms
    // gives 14000. The relative margin shrinks as the average grows.
    return (long) (avgInMs * (1 + coefficient / (1 + Math.log10(avgInMs))));
  }
}
