/*
 * Describes a plain MDX query and its cell set as report text for the generic MDX monitor base
 * class. The constructor also records the query's cells-only flag, which the static
 * buildActionDesc includes alongside the MDX and the context values. The streaming MDX monitor
 * reuses that static method. buildResultDesc counts the result's axes and cells.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IQueriesActionMonitor;
import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.dto.AxisDTO;
import com.quartetfs.biz.pivot.dto.CellDTO;
import com.quartetfs.biz.pivot.dto.CellSetDTO;
import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.biz.pivot.query.IStringQuery;

import java.util.List;

/**
 * Monitoring {@link ActivePivotSyncUtils.IAction} adapter for {@link IMDXQuery}.
 *
 */
public class MdxQueryMonitor extends AMdxQueryMonitor<CellSetDTO>
        implements IQueriesActionMonitor {

    protected static final String TAG = "MdxQuery";

    /**
     * Read once from the query at construction, so later changes to the query do not show up in
     * reports.
     */
    protected final boolean cellsOnly;

    public MdxQueryMonitor(
            final IMDXQuery query,
            final boolean reportMemoryStats,
            final boolean reportDetails
    ) {
        super((IStringQuery) query, query.getContextValues(), reportMemoryStats, reportDetails);
        this.cellsOnly = query.getCellsOnly();
    }

    /**
     * Unlike the drillthrough monitors, this appends the context values list directly through its
     * string form instead of using processContextValues. A null list therefore prints "null".
     * Example: "MdxQuery [MDX: SELECT ...; CellsOnly: true; ContextValues: [...]]".
     */
    static protected void buildActionDesc(final StringBuilder reportBuilder,
                                          final String mdx,
                                          final List<? extends IContextValue> contextValues,
                                          final boolean cellsOnly) {

        reportBuilder.append(MdxQueryMonitor.TAG)
                .append(" ").append("[") // NOSONAR
                .append("MDX: ").append(mdx) //$NON-NLS-1$
                .append("; ").append("CellsOnly: ") //$NON-NLS-1$ //$NON-NLS-2$
                .append(cellsOnly)
                .append("; ").append("ContextValues: ").append(contextValues) //$NON-NLS-1$ //$NON-NLS-2$
                .append("]");
    }

    @Override
    protected void buildActionDesc(final StringBuilder reportBuilder) {
        MdxQueryMonitor.buildActionDesc(reportBuilder, this.mdx, this.contextValues, this.cellsOnly);
    }

    @Override
    protected void buildResultDesc(final StringBuilder reportBuilder) {
        if (this.result != null) {
            // Axes or cells may be null and are then counted as 0.
            final List<AxisDTO> axes = this.result.getAxes();
            final List<CellDTO> cells = this.result.getCells();
            // Example: 2 axes and 50 cells give "CellSetDTO [NbAxes: 2; NbCells: 50]". The closing
            // bracket sits inside this chain because no names are listed after the counts.
            reportBuilder.append("CellSetDTO ") // $NON-NLS-1$
                    .append("[").append("NbAxes: ") // NOSONAR // $NON-NLS-1$
                    .append(axes == null ? 0 : axes.size()).append("; ") // $NON-NLS-1$
                    .append("NbCells: ") // $NON-NLS-1$
                    .append(cells == null ? 0 : cells.size())
                    .append("]"); // $NON-NLS-1$
        } else {
            super.buildResultDesc(reportBuilder);
        }
    }

}
