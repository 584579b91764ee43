// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.tech.streaming;

import com.quartetfs.fwk.IAgent;
import com.quartetfs.fwk.query.IQuery;
import java.util.List;
import java.util.Map;

public interface IStreamingService {
    <R> void createStream(IQuery<R> query, IStreamProperties properties);

    Map<String, IStream<?>> getStreams();

    <R> void updateStreamQuery(String streamId, String queryId, IQuery<R> query);

    void updateStreamRanges(String streamId, String queryId, IAxisRanges<IRangeProperty> ranges);

    List<IStreamEvent> getCurrentView(String streamId) throws StreamingServiceException;

    void pushCurrentView(String streamId) throws StreamingServiceException;

    void pauseStream(String streamId);

    void resumeStream(String streamId);

    void disposeStream(String streamId);

    void setMaxResultSize(int maxResultSize);

    IAgent.State getState(String streamId);
}
