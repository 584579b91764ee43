// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.streaming.impl;

import com.quartetfs.biz.pivot.dto.CellDTO;
import com.quartetfs.biz.pivot.dto.CellSetDTO;
import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.biz.pivot.streaming.ICellEvent;
import com.quartetfs.biz.pivot.streaming.ICellSetEvent;
import com.quartetfs.fwk.AgentException;
import com.quartetfs.fwk.IAgent;
import com.quartetfs.fwk.query.IQuery;
import com.quartetfs.pivot.mdx.result.impl.MdxCellSet;
import com.quartetfs.tech.streaming.IStream;
import com.quartetfs.tech.streaming.IStreamEvent;
import com.quartetfs.tech.streaming.IStreamProperties;
import com.quartetfs.tech.streaming.IStreamPublisher;
import com.quartetfs.tech.streaming.impl.FailureEvent;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class MdxStream implements IStream<CellSetDTO> {
    protected IQuery<?> query;
    protected IStreamProperties streamProperties;
    protected IStreamPublisher publisher;
    private long epoch;
    private IStreamEvent lastEvent;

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

    /** Host side: moves the stream to the state. */
    public void transition(IAgent.State state) {
        try {
            transitionState(null, state);
        } catch (AgentException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Host side: takes the new query, then refreshes. */
    public IStreamEvent update(String queryId, IMDXQuery query, Function<IMDXQuery, MdxCellSet> engine) {
        changeQuery(queryId, query);
        return refresh(queryId, engine);
    }

    /** Host side: publishes the view of the cell set the engine answers for the query, or its failure; returns it. */
    public IStreamEvent refresh(String queryId, Function<IMDXQuery, MdxCellSet> engine) {
        final MdxCellSet cellSet;
        try {
            cellSet = engine.apply((IMDXQuery) query);
        } catch (RuntimeException e) {
            publishFailureForQueryId(queryId, e);
            return lastEvent;
        }
        updateView(cellSet, ((IMDXQuery) query).getCellsOnly(), queryId);
        return lastEvent;
    }

    protected void updateView(MdxCellSet cellSet, boolean cellsOnly, String queryId) {
        // Every published cell here is one shared blank CellDTO, repeated as many times as the
        // cell set counts, and a whole view carries no axes, whereas the host's stream converts
        // the cell set's own axes and cell values.
        final List<CellDTO> cells = Collections.nCopies(cellSet.getCellCount(), new CellDTO());
        publish(cellsOnly ? new CellEvent(getStreamId(), ++epoch, cells)
                : new CellSetEvent(getStreamId(), ++epoch, new CellSetDTO(List.of(), cells)));
    }

    protected IMDXQuery changeQuery(String queryId, IMDXQuery query) {
        this.query = query;
        return query;
    }

    protected void publishFailureForQueryId(String queryId, Throwable failure) {
        publish(failureEvent(failure));
    }

    private FailureEvent failureEvent(Throwable failure) {
        return failure == null ? null : new FailureEvent(getStreamId(), failure.getClass().getName(),
                failure.getMessage(), failureEvent(failure.getCause()));
    }

    protected void publish(IStreamEvent event) {
        lastEvent = event;
        publisher.publish(streamProperties.getPublicationDomain(), event);
    }

    /**
     * Empty in this stub: no state is kept or checked and nothing throws, so transition always
     * returns normally, while the host's stream moves between agent states.
     */
    protected void transitionState(IAgent.ITransition onTransition, IAgent.State state, IAgent.State... expectedStates)
            throws AgentException {
    }

    /** Host side: the cells of a view. */
    public static class CellEvent implements ICellEvent {
        private final String streamId;
        private final long epoch;
        private final List<CellDTO> cells;

        CellEvent(String streamId, long epoch, List<CellDTO> cells) {
            this.streamId = streamId;
            this.epoch = epoch;
            this.cells = cells;
        }

        public String getStreamId() {
            return streamId;
        }

        public long getEpoch() {
            return epoch;
        }

        public List<CellDTO> getCells() {
            return cells;
        }
    }

    /** Host side: a whole view. */
    public static class CellSetEvent implements ICellSetEvent {
        private final String streamId;
        private final long epoch;
        private final CellSetDTO cellSet;

        CellSetEvent(String streamId, long epoch, CellSetDTO cellSet) {
            this.streamId = streamId;
            this.epoch = epoch;
            this.cellSet = cellSet;
        }

        public String getStreamId() {
            return streamId;
        }

        public long getEpoch() {
            return epoch;
        }

        public CellSetDTO getCellSet() {
            return cellSet;
        }
    }
}
