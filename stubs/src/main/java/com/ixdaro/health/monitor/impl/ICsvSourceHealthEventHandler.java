// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

public interface ICsvSourceHealthEventHandler {
    void onCsvFileParsingDone(CsvFileParsingDone event);

    void onCsvFileParsingProgress(CsvFileParsingProgress event);

    void onCsvFileParsingFailure(CsvFileParsingFailure event);

    void onCsvLineParsingFailure(CsvLineParsingFailure event);
}
