/*
 * Describes a streamed plain MDX query. The inherited processStreamInfo writes the stream action
 * and id, and the MDX monitor's shared action text follows, including the cells-only flag. Results
 * are described by AMdxQueryStreamMonitor.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IStreamingActionMonitor;
import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.biz.pivot.query.IStringQuery;

public class MdxQueryStreamingMonitor extends AMdxQueryStreamMonitor implements IStreamingActionMonitor {

    protected final boolean cellsOnly;

    public MdxQueryStreamingMonitor(
            final IMDXQuery query,
            final String streamingAction,
            final String streamId,
            final boolean reportMemoryStats,
            final boolean reportDetails
    ) {
        super((IStringQuery) query, query.getContextValues(), streamingAction, streamId, reportMemoryStats, reportDetails);
        // The flag is captured here because the shared description needs it and the base class
        // does not keep it.
        this.cellsOnly = query.getCellsOnly();
    }

    @Override
    protected void buildActionDesc(final StringBuilder reportBuilder) {
        // The stream information goes first so that the bracketed MDX description ends the text.
        AMdxQueryStreamMonitor.processStreamInfo(
                reportBuilder,
                this.streamingAction,
                this.streamId);
        MdxQueryMonitor.buildActionDesc(reportBuilder, this.mdx, this.contextValues, this.cellsOnly);
    }

}
