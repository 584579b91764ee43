/*
 * Adapts a generic ActivePivot query action into the monitoring framework by describing the pivot,
 * the action and the context values as report text. The result is typed as Object: buildResultDesc
 * prints it in full when detailed reporting is on, and otherwise prints only its element count if
 * it is a Collection or a Map. Without a result, the parent's description is used.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IQueriesActionMonitor;
import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.query.impl.ActivePivotSyncUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Query monitoring {@link ActivePivotSyncUtils.IAction} adapter.
 *
 */
public class QueryActionMonitor extends AActionResultMonitor<Object>
        implements IQueriesActionMonitor {

    protected final String pivotId;
    protected final ActivePivotSyncUtils.IAction<?, ?> action;
    /**
     * Held only so that it can be printed in the action description.
     */
    protected final List<? extends IContextValue> contextValues;

    public QueryActionMonitor(
            final String pivotId,
            final ActivePivotSyncUtils.IAction<?, ?> action,
            final List<? extends IContextValue> contextValues,
            final boolean reportMemoryStats,
            final boolean reportDetails
    ) {
        // The two flags go to AActionResultMonitor, which also holds the result and the
        // reportDetails flag read below.
        super(reportMemoryStats, reportDetails);
        this.pivotId = pivotId;
        this.action = action;
        this.contextValues = contextValues;
    }

    @Override
    protected void buildActionDesc(final StringBuilder reportBuilder) {
        // The action is rendered through its toString, so it must be non-null. Example:
        // "QueryAction [Pivot: p; Query: <action text>" followed by the context values and "]".
        reportBuilder.append("QueryAction ").append("[") // NOSONAR // $NON-NLS-1$
                .append("Pivot: ").append(this.pivotId) //$NON-NLS-1$
                .append("; ").append("Query: ").append(this.action.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        processContextValues(reportBuilder, this.contextValues);
        reportBuilder.append("]");
    }


    @Override
    protected void buildResultDesc(final StringBuilder reportBuilder) {
        if (this.result != null) {
            reportBuilder.append("Result: "); // $NON-NLS-1$
            // Detailed mode prints the whole result through its string form, which can be large
            // for big results.
            if (this.reportDetails) {
                reportBuilder.append(this.result);
            } else {
                int nbAggregates = -1;
                // Only a Collection or a Map has a countable size here.
                if (this.result instanceof Collection) {
                    nbAggregates = ((Collection<?>) this.result).size();
                } else if (this.result instanceof Map) {
                    nbAggregates = ((Map<?, ?>) this.result).size();
                }
                // A result that is neither a Collection nor a Map keeps the -1 sentinel and prints
                // "n/a"; an empty one prints 0.
                reportBuilder
                        .append("[") // $NON-NLS-1$
                        .append("NbElements: ").append((nbAggregates >= 0) ? nbAggregates : "n/a") // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
                        .append("]"); // $NON-NLS-1$
            }
        } else {
            // A null result defers to the parent class's wording.
            super.buildResultDesc(reportBuilder);
        }
    }

}
