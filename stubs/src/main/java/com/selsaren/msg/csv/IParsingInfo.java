// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.selsaren.msg.csv;

import com.selsaren.msg.IPublicationInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

public interface IParsingInfo extends IPublicationInfo {
    Instant getCreationTime();

    Duration getElapsedTime();

    long getLineCount();

    long getPublishedObjectCount();

    List<Exception> getExceptions();

    long getNumberSkippedLines();
}
