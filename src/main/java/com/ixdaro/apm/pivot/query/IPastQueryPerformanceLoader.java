package com.ixdaro.apm.pivot.query;

import com.ixdaro.apm.pivot.monitoring.impl.QueryExecutorMonitor;

import java.time.Duration;
import java.util.List;

/**
 * Interface for past query performance loader.
 */
public interface IPastQueryPerformanceLoader {

  /**
   * Retrieves past performance for given query.
   *
   * @param monitor currently executing query monitor
   * @param maxSampleSize max sample size to retrieve
   * @return list of past performance (ordered from oldest to newest)
   */
  List<Duration> retrievePastPerformances(QueryExecutorMonitor monitor, int maxSampleSize);
}
