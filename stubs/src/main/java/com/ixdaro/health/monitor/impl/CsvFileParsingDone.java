// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import com.selsaren.msg.csv.IParsingInfo;

public class CsvFileParsingDone extends AHealthEvent {
    private final String fileName;
    private final IParsingInfo parsingInfo;

    public CsvFileParsingDone(String fileName, IParsingInfo parsingInfo) {
        this.fileName = fileName;
        this.parsingInfo = parsingInfo;
    }

    public String getFileName() {
        return fileName;
    }

    public IParsingInfo getParsingInfo() {
        return parsingInfo;
    }
}
