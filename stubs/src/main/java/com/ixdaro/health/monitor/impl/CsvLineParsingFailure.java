// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

public class CsvLineParsingFailure extends AHealthEvent {
    private final String fileName;
    private final long fileLineNumber;
    private final String fileLine;
    private final Throwable cause;

    public CsvLineParsingFailure(String fileName, long fileLineNumber, String fileLine, Throwable cause) {
        this.fileName = fileName;
        this.fileLineNumber = fileLineNumber;
        this.fileLine = fileLine;
        this.cause = cause;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileLineNumber() {
        return fileLineNumber;
    }

    public String getFileLine() {
        return fileLine;
    }

    public Throwable getCause() {
        return cause;
    }
}
