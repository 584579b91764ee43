// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.streaming.impl;

import com.quartetfs.biz.pivot.dto.CellSetDTO;
import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.fwk.AgentException;
import com.quartetfs.fwk.IAgent;
import com.quartetfs.fwk.query.IQuery;
import com.quartetfs.pivot.mdx.result.impl.MdxCellSet;
import com.quartetfs.tech.streaming.IStream;
import com.quartetfs.tech.streaming.IStreamEvent;
import com.quartetfs.tech.streaming.IStreamProperties;
import com.quartetfs.tech.streaming.IStreamPublisher;

public class MdxStream implements IStream<CellSetDTO> {
    protected IQuery<?> query;
    protected IStreamProperties streamProperties;
    protected IStreamPublisher publisher;

    public MdxStream(IMDXQuery query, IStreamProperties streamProperties, IStreamPublisher publisher) {
        this.query = query;
        this.streamProperties = streamProperties;
        this.publisher = publisher;
    }

    public String getStreamId() {
        return streamProperties.getStreamId();
    }

    @SuppressWarnings("unchecked")
    public IQuery<CellSetDTO> getQuery() {
        return (IQuery<CellSetDTO>) query;
    }

    protected void updateView(MdxCellSet cellSet, boolean cellsOnly, String queryId) {
    }

    protected IMDXQuery changeQuery(String queryId, IMDXQuery query) {
        this.query = query;
        return query;
    }

    protected void publishFailureForQueryId(String queryId, Throwable failure) {
    }

    protected void publish(IStreamEvent event) {
    }

    protected void transitionState(IAgent.ITransition onTransition, IAgent.State state, IAgent.State... expectedStates)
            throws AgentException {
    }
}
