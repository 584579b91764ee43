/*
 * Logs CSV source parsing events (file done, file progress, file failure, single line failure) as
 * one line each under a logger named after ICsvSourceHealthEventHandler. Every handler wraps its
 * call in a HealthEventMdcPropagator, starts from the inherited generic prefix and uses the
 * inherited per-event level. Done and progress events pass their builder through the inherited
 * appendParsingInfo. Failure events instead pass their cause as a separate log argument.
 */
package com.ixdaro.apm.health.impl;

import com.ixdaro.apm.logging.impl.HealthEventMdcPropagator;
import com.ixdaro.apm.logging.impl.LogbackLoggerUtil;
import com.ixdaro.health.monitor.impl.CsvFileParsingDone;
import com.ixdaro.health.monitor.impl.CsvFileParsingFailure;
import com.ixdaro.health.monitor.impl.CsvFileParsingProgress;
import com.ixdaro.health.monitor.impl.CsvLineParsingFailure;
import com.ixdaro.health.monitor.impl.ICsvSourceHealthEventHandler;
import com.ixdaro.health.monitor.impl.LoggingCsvHealthEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listen to {@link CsvSourceEvent}s and logs them to the IxdaRo logger.
 */
public class MonitoredLoggingCsvHealthEventHandler extends LoggingCsvHealthEventHandler {

  /**
   * Usage: static final Logger LOGGER =
   * LoggerFactory.getLogger(ICsvSourceHealthEventHandler.class);
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ICsvSourceHealthEventHandler.class);

  @Override
  public void onCsvFileParsingDone(CsvFileParsingDone csv) {
    try(var p = new HealthEventMdcPropagator(csv)) {
      // appendParsingInfo is given the builder already holding the file name, and its return value
      // is what becomes the message.
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(csv),
          appendParsingInfo(
                  getGenericLog(csv)
                      .append(" CSV file parsing done: ")
                      .append(" file=")
                      .append(csv.getFileName()),
                  csv.getParsingInfo())
              .toString());
    }
  }

  @Override
  public void onCsvFileParsingProgress(CsvFileParsingProgress csv) {
    try(var p = new HealthEventMdcPropagator(csv)) {
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(csv),
          appendParsingInfo(
                  getGenericLog(csv)
                      .append(" CSV parsing progress: ")
                      .append(" file=")
                      .append(csv.getFileName()),
                  csv.getParsingInfo())
              .toString());
    }
  }

  @Override
  public void onCsvFileParsingFailure(CsvFileParsingFailure csv) {
    try(var p = new HealthEventMdcPropagator(csv)) {
      // Only the line count is taken from the parsing info here, reported as number_line_parsed,
      // rather than the details appendParsingInfo would add.
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(csv),
          getGenericLog(csv)
              .append(" CSV file parsing failed ")
              .append(" file=")
              .append(csv.getFileName())
              .append(" number_line_parsed=")
              .append(csv.getParsingInfo().getLineCount())
              .toString(),
          csv.getCause());
    }
  }

  @Override
  public void onCsvLineParsingFailure(CsvLineParsingFailure csv) {
    try(var p = new HealthEventMdcPropagator(csv)) {
      // The offending line's text is appended after its line number, so a malformed row can be
      // located in the source file.
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(csv),
          getGenericLog(csv)
              .append(" CSV line parsing failed ")
              .append(" file=")
              .append(csv.getFileName())
              .append(" file_line_number=")
              .append(csv.getFileLineNumber())
              .append(" file_line=")
              .append(csv.getFileLine())
              .toString(),
          csv.getCause());
    }
  }

}
