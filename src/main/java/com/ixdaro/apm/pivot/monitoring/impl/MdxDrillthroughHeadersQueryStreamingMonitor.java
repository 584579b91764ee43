/*
 * Describes a streamed MDX drillthrough-headers query by putting the stream action and stream id
 * in front of the headers monitor's action text. This keeps streamed and direct requests in the
 * same format. Result descriptions are not overridden and come from AMdxQueryStreamMonitor.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IStreamingActionMonitor;
import com.quartetfs.biz.pivot.query.IMDXDrillthroughHeadersQuery;
import com.quartetfs.biz.pivot.query.IStringQuery;

public class MdxDrillthroughHeadersQueryStreamingMonitor extends AMdxQueryStreamMonitor implements IStreamingActionMonitor {

    public MdxDrillthroughHeadersQueryStreamingMonitor(
            final IMDXDrillthroughHeadersQuery query,
            final String streamingAction,
            final String streamId,
            final boolean reportMemoryStats,
            final boolean reportDetails
    ) {
        // The cast has the same requirement as in the non-streaming monitor: the query must also
        // implement IStringQuery.
        super((IStringQuery) query, query.getContextValues(), streamingAction, streamId, reportMemoryStats, reportDetails);
    }

    @Override
    protected void buildActionDesc(final StringBuilder reportBuilder) {
        // The stream information is appended first because the shared description that follows
        // opens and closes its own brackets.
        AMdxQueryStreamMonitor.processStreamInfo(
                reportBuilder,
                this.streamingAction,
                this.streamId);
        MdxDrillthroughHeadersQueryMonitor.buildActionDesc(reportBuilder, this.mdx, this.contextValues);
    }
}
