// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import com.selsaren.msg.csv.IParsingInfo;

public class CsvFileParsingFailure extends AHealthEvent {
    private final String fileName;
    private final IParsingInfo parsingInfo;
    private final Throwable cause;

    public CsvFileParsingFailure(String fileName, IParsingInfo parsingInfo, Throwable cause) {
        this.fileName = fileName;
        this.parsingInfo = parsingInfo;
        this.cause = cause;
    }

    public String getFileName() {
        return fileName;
    }

    public IParsingInfo getParsingInfo() {
        return parsingInfo;
    }

    public Throwable getCause() {
        return cause;
    }
}
