/*
 * Describes a streamed MDX drillthrough query. It writes its own stream prefix and then the
 * drillthrough monitor's shared action text. Results are described by AMdxQueryStreamMonitor.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IStreamingActionMonitor;
import com.quartetfs.biz.pivot.query.IMDXDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IStringQuery;

public class MdxDrillthroughQueryStreamingMonitor extends AMdxQueryStreamMonitor implements IStreamingActionMonitor {

    public MdxDrillthroughQueryStreamingMonitor(
            final IMDXDrillthroughQuery query,
            final String streamingAction,
            final String streamId,
            final boolean reportMemoryStats,
            final boolean reportDetails
    ) {
        super((IStringQuery) query, query.getContextValues(), streamingAction, streamId, reportMemoryStats, reportDetails);
    }

    @Override
    protected void buildActionDesc(final StringBuilder reportBuilder) {
        // Unlike the other streaming monitors, this one builds the prefix inline. It has the form
        // "<action> on Stream <id> for ", and " on Stream <id>" is left out when streamId is null.
        reportBuilder.append(this.streamingAction);
        if (this.streamId != null) {
            reportBuilder.append(" on Stream ").append(this.streamId); // $NON-NLS-1$
        }
        reportBuilder.append(" for "); // $NON-NLS-1$

        // The shared description follows the " for " separator, so the report reads as one
        // sentence.
        MdxDrillthroughQueryMonitor.buildActionDesc(reportBuilder, this.mdx, this.contextValues);
    }
}
