/*
 * Logs JVM memory reports under a logger named after IComposerHealthEventHandler, each rendered
 * relative to the report logged before it.
 */
package com.ixdaro.apm.health.impl;

import com.ixdaro.apm.logging.impl.HealthEventMdcPropagator;
import com.ixdaro.apm.logging.impl.LogbackLoggerUtil;
import com.ixdaro.health.monitor.IComposerHealthEventHandler;
import com.ixdaro.health.monitor.impl.JvmHealthCheck;
import com.ixdaro.health.monitor.impl.LoggingComposerHealthEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoredLoggingComposerHealthEventHandler extends LoggingComposerHealthEventHandler {

  /**
   * Usage: static final Logger LOGGER = LoggerFactory.getLogger(IComposerHealthEventHandler.class);
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IComposerHealthEventHandler.class);

  @Override
  public void onJvmMemoryReport(JvmHealthCheck.JvmMemoryReport report) {
    try(var p = new HealthEventMdcPropagator(report)) {
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(report),
          getGenericLog(report)
              .append(" JVM Memory Usage report: ")
              .append(report.toString(previousReport))
              .toString());
      // Stored only after the line is built, so toString above compares against the earlier
      // report; since this sits inside the try, an exception from the log call leaves the older
      // report in place.
      previousReport = report;
    }
  }

}
