/*
 * Describes an MDX drillthrough-headers query and its resulting list of headers as report text for
 * the generic MDX monitor base class. The constructor passes the query, viewed as a string query,
 * and its context values to AMdxQueryMonitor. The static buildActionDesc writes the action text,
 * and the streaming headers monitor reuses it, so both monitors produce identical action
 * descriptions. buildResultDesc reports the header count and header names once a result is set,
 * and otherwise uses the parent's text.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IQueriesActionMonitor;
import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.dto.DrillthroughHeaderDTO;
import com.quartetfs.biz.pivot.query.IMDXDrillthroughHeadersQuery;
import com.quartetfs.biz.pivot.query.IStringQuery;

import java.util.List;

/**
 * Monitoring {@link ActivePivotSyncUtils.IAction} adapter for {@link IMDXDrillthroughHeadersQuery}.
 *
 */
public class MdxDrillthroughHeadersQueryMonitor extends AMdxQueryMonitor<List<DrillthroughHeaderDTO>>
        implements IQueriesActionMonitor {

    protected static final String TAG = "MDXDrillThroughHeadersQuery";

    public MdxDrillthroughHeadersQueryMonitor(
            final IMDXDrillthroughHeadersQuery query,
            final boolean reportMemoryStats,
            final boolean reportDetails
    ) {
        // The cast requires the drillthrough headers query to also be an IStringQuery; any other
        // implementation fails here with a ClassCastException.
        super((IStringQuery) query, query.getContextValues(), reportMemoryStats, reportDetails);
    }

    /**
     * Static so that callers without a monitor instance can build the same description. Example:
     * mdx "SELECT ..." yields "MDXDrillThroughHeadersQuery [MDX: SELECT ..." followed by the
     * context values, then "]".
     */
    static protected void buildActionDesc(final StringBuilder reportBuilder,
                                          final String mdx,
                                          final List<? extends IContextValue> contextValues) {
        reportBuilder.append(MdxDrillthroughHeadersQueryMonitor.TAG)
                .append(" ").append("[") // NOSONAR
                .append("MDX: ").append(mdx); //$NON-NLS-1$
        MdxDrillthroughHeadersQueryMonitor.processContextValues(reportBuilder, contextValues);
        reportBuilder.append("]");
    }

    @Override
    protected void buildActionDesc(final StringBuilder reportBuilder) {
        MdxDrillthroughHeadersQueryMonitor.buildActionDesc(reportBuilder, this.mdx, this.contextValues);
    }

    @Override
    protected void buildResultDesc(final StringBuilder reportBuilder) {
        if (this.result != null) {
            reportBuilder.append("DrillthroughHeaderDTO ") // $NON-NLS-1$
                    .append("[").append("NbHeaders: ") // NOSONAR // $NON-NLS-1$
                    .append(this.result.size());
            // Each header is labelled by its name. The extractor is applied after the count, so
            // names follow "NbHeaders: n" inside the brackets.
            processHeaders(reportBuilder, this.result, DrillthroughHeaderDTO::getName);
            reportBuilder.append("]");
        } else {
            // With no result set, the description falls back to the parent class's wording.
            super.buildResultDesc(reportBuilder);
        }
    }
}
