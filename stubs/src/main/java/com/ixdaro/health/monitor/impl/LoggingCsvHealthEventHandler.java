// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IHealthEvent;
import com.selsaren.msg.csv.IParsingInfo;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingCsvHealthEventHandler implements ICsvSourceHealthEventHandler {
    private static final Logger LOGGER = Logger.getLogger(ICsvSourceHealthEventHandler.class.getName());

    protected Level getLogLevel(IHealthEvent event) {
        return HealthEventLogging.level(event);
    }

    protected StringBuilder getGenericLog(IHealthEvent event) {
        return HealthEventLogging.prefix(event);
    }

    protected StringBuilder appendParsingInfo(StringBuilder log, IParsingInfo info) {
        if (info == null) {
            return log;
        }
        return log.append(" lines=").append(info.getLineCount())
                .append(" published=").append(info.getPublishedObjectCount())
                .append(" skipped_lines=").append(info.getNumberSkippedLines())
                .append(" exceptions=").append(info.getExceptions() == null ? 0 : info.getExceptions().size());
    }

    @Override
    public void onCsvFileParsingDone(CsvFileParsingDone e) {
        LOGGER.log(getLogLevel(e), appendParsingInfo(getGenericLog(e).append(" file=").append(e.getFileName()),
                e.getParsingInfo()).toString());
    }

    @Override
    public void onCsvFileParsingProgress(CsvFileParsingProgress e) {
        LOGGER.log(getLogLevel(e), appendParsingInfo(getGenericLog(e).append(" file=").append(e.getFileName()),
                e.getParsingInfo()).toString());
    }

    @Override
    public void onCsvFileParsingFailure(CsvFileParsingFailure e) {
        LOGGER.log(getLogLevel(e), appendParsingInfo(getGenericLog(e).append(" file=").append(e.getFileName()),
                e.getParsingInfo()).toString(), e.getCause());
    }

    @Override
    public void onCsvLineParsingFailure(CsvLineParsingFailure e) {
        LOGGER.log(getLogLevel(e), getGenericLog(e).append(" file=").append(e.getFileName())
                .append(" file_line_number=").append(e.getFileLineNumber())
                .append(" file_line=").append(e.getFileLine()).toString(), e.getCause());
    }
}
