// Plain stand-in for the host's streaming service: only what the plug-in's jobs need. It creates
// each stream through the registry's IStream for the query's type, with its publisher, keeps it by
// id and starts it on the executor; a stream views the cell set the engine answers for its query
// (whoever plays the host hands the engine in).
package com.quartetfs.tech.streaming.impl;

import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.biz.pivot.streaming.impl.MdxStream;
import com.quartetfs.fwk.IAgent;
import com.quartetfs.fwk.Registry;
import com.quartetfs.fwk.query.IQuery;
import com.quartetfs.pivot.mdx.result.impl.MdxCellSet;
import com.quartetfs.tech.streaming.IAxisRanges;
import com.quartetfs.tech.streaming.IRangeProperty;
import com.quartetfs.tech.streaming.IStream;
import com.quartetfs.tech.streaming.IStreamEvent;
import com.quartetfs.tech.streaming.IStreamProperties;
import com.quartetfs.tech.streaming.IStreamPublisher;
import com.quartetfs.tech.streaming.IStreamingService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Function;

public class StreamingService implements IStreamingService {
    private final IStreamPublisher publisher;
    private final Executor executor;
    private final Function<IMDXQuery, MdxCellSet> engine;
    private final Map<String, IStream<?>> streams = new ConcurrentHashMap<>();

    public StreamingService(IStreamPublisher publisher, Executor executor, Function<IMDXQuery, MdxCellSet> engine) {
        this.publisher = publisher;
        this.executor = executor;
        this.engine = engine;
    }

    public <R> void createStream(IQuery<R> query, IStreamProperties properties) {
        final MdxStream stream = (MdxStream) Registry.getExtendedPluginValue(IStream.class, query.getType())
                .create(query, properties, publisher);
        streams.put(properties.getStreamId(), stream);
        executor.execute(() -> {
            stream.transition(IAgent.State.STARTED);
            stream.refresh(null, engine);
        });
    }

    public Map<String, IStream<?>> getStreams() {
        return streams;
    }

    public <R> void updateStreamQuery(String streamId, String queryId, IQuery<R> query) {
        stream(streamId).update(queryId, (IMDXQuery) query, engine);
    }

    /**
     * In this stub the call always throws UnsupportedOperationException and the ranges are never
     * applied, unlike the host's streaming service, which carries the call out.
     */
    public void updateStreamRanges(String streamId, String queryId, IAxisRanges<IRangeProperty> ranges) {
        throw new UnsupportedOperationException("Not in the stand-in");
    }

    public List<IStreamEvent> getCurrentView(String streamId) {
        return List.of(stream(streamId).refresh(null, engine));
    }

    public void pushCurrentView(String streamId) {
        stream(streamId).refresh(null, engine);
    }

    public void pauseStream(String streamId) {
        stream(streamId).transition(IAgent.State.PAUSED);
    }

    public void resumeStream(String streamId) {
        stream(streamId).transition(IAgent.State.STARTED);
    }

    public void disposeStream(String streamId) {
        ((MdxStream) streams.remove(streamId)).transition(IAgent.State.STOPPED);
    }

    /**
     * The limit is never stored here: this stub always throws UnsupportedOperationException, while
     * the host's service accepts the setting.
     */
    public void setMaxResultSize(int maxResultSize) {
        throw new UnsupportedOperationException("Not in the stand-in");
    }

    /**
     * This stub always throws UnsupportedOperationException, even for a stream it holds, whereas
     * the host's service answers the stream's state.
     */
    public IAgent.State getState(String streamId) {
        throw new UnsupportedOperationException("Not in the stand-in");
    }

    private MdxStream stream(String streamId) {
        return (MdxStream) streams.get(streamId);
    }
}
