/*
 * Logs datastore transaction starts and commits as single lines under a logger named after
 * IDatastoreHealthEventHandler. Each line is logged inside a HealthEventMdcPropagator scope at the
 * inherited per-event level. The transaction id appears in both lines, so a start can be matched
 * to its commit.
 */
package com.ixdaro.apm.health.impl;

import com.ixdaro.apm.logging.impl.HealthEventMdcPropagator;
import com.ixdaro.apm.logging.impl.LogbackLoggerUtil;
import com.ixdaro.health.monitor.IDatastoreHealthEventHandler;
import com.ixdaro.health.monitor.impl.DatastoreTransactionCommitted;
import com.ixdaro.health.monitor.impl.DatastoreTransactionStarted;
import com.ixdaro.health.monitor.impl.LoggingDatastoreHealthEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listen to datastore {@link DatastoreEvent}s and logs them to the IxdaRo logger.
 */
public class MonitoredLoggingDatastoreHealthEventHandler extends LoggingDatastoreHealthEventHandler {

  /**
   * Usage: static final Logger LOGGER =
   * LoggerFactory.getLogger(IDatastoreHealthEventHandler.class);
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IDatastoreHealthEventHandler.class);

  @Override
  public void onDatastoreTransactionStarted(DatastoreTransactionStarted t) {
    try(var p = new HealthEventMdcPropagator(t)) {
      // The stores value is appended through its own string form.
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(t),
          getGenericLog(t)
              .append(" Transaction Started ")
              .append(" transaction_id=")
              .append(t.getTransactionId())
              .append(" on_stores=")
              .append(t.getStores())
              .toString());
    }
  }

  @Override
  public void onDatastoreTransactionCommitted(DatastoreTransactionCommitted t) {
    try(var p = new HealthEventMdcPropagator(t)) {
      // Both durations are labelled in milliseconds; for example, a commit with id 42 and
      // durations 15 and 3 yields " Transaction Committed  transaction_id=42
      // transaction_duration=15ms commit_duration=3ms" after the generic prefix.
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(t),
          getGenericLog(t)
              .append(" Transaction Committed ")
              .append(" transaction_id=")
              .append(t.getTransactionId())
              .append(" transaction_duration=")
              .append(t.getTransactionDuration())
              .append("ms")
              .append(" commit_duration=")
              .append(t.getCommitDuration())
              .append("ms")
              .toString());
    }
  }

}
