/*
 * Describes an MDX drillthrough query and its result as report text for the generic MDX monitor
 * base class. The constructor passes the query, viewed as a string query, and its context values
 * to AMdxQueryMonitor. The static buildActionDesc writes the tag, the MDX and the context values
 * in brackets, and the streaming drillthrough monitor reuses it. buildResultDesc counts headers
 * and rows, then lists the header names.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IQueriesActionMonitor;
import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.dto.DrillthroughHeaderDTO;
import com.quartetfs.biz.pivot.dto.DrillthroughResultDTO;
import com.quartetfs.biz.pivot.dto.DrillthroughRowDTO;
import com.quartetfs.biz.pivot.query.IMDXDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IStringQuery;

import java.util.List;

/**
 * Monitoring {@link ActivePivotSyncUtils.IAction} adapter for {@link IMDXDrillthroughQuery}.
 *
 */
public class MdxDrillthroughQueryMonitor extends AMdxQueryMonitor<DrillthroughResultDTO>
        implements IQueriesActionMonitor {

    protected static final String TAG = "MDXDrillThroughQuery";

    public MdxDrillthroughQueryMonitor(
            final IMDXDrillthroughQuery query,
            final boolean reportMemoryStats,
            final boolean reportDetails
    ) {
        // The cast succeeds only if the drillthrough query also implements IStringQuery; otherwise
        // a ClassCastException is thrown.
        super((IStringQuery) query, query.getContextValues(), reportMemoryStats, reportDetails);
    }

    /**
     * Shared with the streaming drillthrough monitor, so changing this format changes both
     * reports. Example output: "MDXDrillThroughQuery [MDX: SELECT ..." followed by the context
     * values and "]".
     */
    static protected void buildActionDesc(final StringBuilder reportBuilder,
                                          final String mdx,
                                          final List<? extends IContextValue> contextValues) {
        reportBuilder.append(MdxDrillthroughQueryMonitor.TAG)
                .append(" ").append("[") // NOSONAR
                .append("MDX: ").append(mdx); //$NON-NLS-1$
        MdxDrillthroughQueryMonitor.processContextValues(reportBuilder, contextValues);
        reportBuilder.append("]");
    }

    @Override
    protected void buildActionDesc(final StringBuilder reportBuilder) {
        MdxDrillthroughQueryMonitor.buildActionDesc(reportBuilder, this.mdx, this.contextValues);
    }

    @Override
    protected void buildResultDesc(final StringBuilder reportBuilder) {
        if (this.result != null) {
            // The result may carry null header or row lists, so each count below treats null as 0
            // instead of calling size().
            final List<DrillthroughHeaderDTO> headers = this.result.getHeaders();
            final List<DrillthroughRowDTO> rows = this.result.getRows();
            // Example: 3 headers and 10 rows produce "DrillthroughResultDTO [NbHeaders: 3; NbRows:
            // 10", then the header names, then "]".
            reportBuilder.append("DrillthroughResultDTO ") // $NON-NLS-1$
                    .append("[").append("NbHeaders: ")  // NOSONAR // $NON-NLS-1$
                    .append(headers == null ? 0 : headers.size()).append("; ") // $NON-NLS-1$
                    .append("NbRows: ") // $NON-NLS-1$
                    .append(rows == null ? 0 : rows.size());
            // The headers list given here is the same one that was counted above, and it may be
            // null.
            processHeaders(reportBuilder, headers, DrillthroughHeaderDTO::getName);
            reportBuilder.append("]");
        } else {
            // Without a result, the parent's description is used.
            super.buildResultDesc(reportBuilder);
        }
    }

}
