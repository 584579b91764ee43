/*
 * Formats ActivePivot query health events into single log lines and writes them through
 * LogbackLoggerUtil to a logger named after IActivePivotHealthEventHandler. Each handler opens a
 * HealthEventMdcPropagator for the event, then builds the line by appending event fields to the
 * inherited getGenericLog prefix. It logs the line at the level the inherited getLogLevel picks
 * for that event. Query text is whitespace-normalized, so each query appears on one line.
 */
package com.ixdaro.apm.health.impl;

import com.ixdaro.apm.logging.impl.HealthEventMdcPropagator;
import com.ixdaro.apm.logging.impl.LogbackLoggerUtil;
import com.ixdaro.health.monitor.IActivePivotHealthEventHandler;
import com.ixdaro.health.monitor.impl.ActivePivotContinuousQueryRegistered;
import com.ixdaro.health.monitor.impl.ActivePivotContinuousQueryUnregistered;
import com.ixdaro.health.monitor.impl.ActivePivotContinuousQueryUpdated;
import com.ixdaro.health.monitor.impl.ActivePivotQueryDone;
import com.ixdaro.health.monitor.impl.ActivePivotQueryFailed;
import com.ixdaro.health.monitor.impl.LoggingActivePivotHealthEventHandler;
import com.ixdaro.health.monitor.impl.SlowActivePivotQuery;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listen to {@link ActivePivotEvent}s and logs them to the IxdaRo logger.
 *
 * @see IActivePivotHealthEventHandler
 */
public class MonitoredLoggingActivePivotHealthEventHandler extends LoggingActivePivotHealthEventHandler {

  /**
   * Usage: static final Logger LOGGER =
   * LoggerFactory.getLogger(IActivePivotHealthEventHandler.class);
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IActivePivotHealthEventHandler.class);

  @Override
  public void onActivePivotQueryDone(ActivePivotQueryDone q) {
    // Try-with-resources closes the propagator when the block exits, normally or by exception, so
    // whatever it sets up lasts only for this one log call.
    try(var p = new HealthEventMdcPropagator(q)) {
      // normalizeSpace trims and collapses runs of whitespace, so a query printed as SELECT
      // followed by a newline and indented [Measures] appears as "SELECT [Measures]"; getDuration
      // is labelled as milliseconds.
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(q),
          getGenericLog(q)
              .append(" query_type=")
              .append(q.getQuery().getType())
              .append(" query=")
              .append(StringUtils.normalizeSpace(q.getQuery().toString()))
              .append(" execution_time=")
              .append(q.getDuration())
              .append("ms")
              .toString());
    }
  }

  @Override
  public void onSlowActivePivotQuery(SlowActivePivotQuery q) {
    try(var p = new HealthEventMdcPropagator(q)) {
      // Same line shape as a completed query; only the event type, and so the level getLogLevel
      // picks for it, tells slow queries apart from done ones.
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(q),
          getGenericLog(q)
              .append(" query_type=")
              .append(q.getQuery().getType())
              .append(" query=")
              .append(StringUtils.normalizeSpace(q.getQuery().toString()))
              .append(" execution_time=")
              .append(q.getDuration())
              .append("ms")
              .toString());
    }
  }

  @Override
  public void onActivePivotQueryFailed(ActivePivotQueryFailed q) {
    try(var p = new HealthEventMdcPropagator(q)) {
      // The cause is written twice: once as text after exception= and once as the last argument to
      // the log call, which hands the throwable to LogbackLoggerUtil separately from the message.
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(q),
          getGenericLog(q)
              .append(" query_type=")
              .append(q.getQuery().getType())
              .append(" query=")
              .append(StringUtils.normalizeSpace(q.getQuery().toString()))
              .append(" execution_time=")
              .append(q.getDuration())
              .append("ms")
              .append(" exception=")
              .append(q.getCause())
              .toString(),
          q.getCause());
    }
  }

  @Override
  public void onActivePivotContinuousQueryRegistered(ActivePivotContinuousQueryRegistered q) {
    try(var p = new HealthEventMdcPropagator(q)) {
      // Continuous-query lines carry no timing; the label and the query= piece each bring their
      // own leading space, giving two spaces between them.
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(q),
          getGenericLog(q)
              .append(" Registered ")
              .append(" query=")
              .append(StringUtils.normalizeSpace(q.getQuery().toString()))
              .toString());
    }
  }

  @Override
  public void onActivePivotContinuousQueryUnregistered(ActivePivotContinuousQueryUnregistered q) {
    try(var p = new HealthEventMdcPropagator(q)) {
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(q),
          getGenericLog(q)
              .append(" Unregistered ")
              .append(" query=")
              .append(StringUtils.normalizeSpace(q.getQuery().toString()))
              .toString());
    }
  }

  @Override
  public void onActivePivotContinuousQueryUpdated(ActivePivotContinuousQueryUpdated q) {
    try(var p = new HealthEventMdcPropagator(q)) {
      // Both the new and the old query are normalized and logged, new first, so they can be
      // compared on one line.
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(q),
          getGenericLog(q)
              .append(" Updated ")
              .append(" new_query=")
              .append(StringUtils.normalizeSpace(q.getNewQuery().toString()))
              .append(" old_query=")
              .append(StringUtils.normalizeSpace(q.getOldQuery().toString()))
              .toString());
    }
  }

}
