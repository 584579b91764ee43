// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.webservices.impl;

import com.quartetfs.biz.pivot.IActivePivotManager;
import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.query.IMapQuery;
import com.quartetfs.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.quartetfs.biz.pivot.webservices.IQueriesExecutor;
import com.quartetfs.pivot.mdx.meta.IMdxCube;
import java.util.List;

public class QueriesExecutor implements IQueriesExecutor {
    protected QueriesServiceMonitor queriesServiceMonitor = new QueriesServiceMonitor();
    private final IActivePivotManager manager;

    public QueriesExecutor(IActivePivotManager manager) {
        this.manager = manager;
    }

    public <ResultT> ResultT executeAction(String pivotId, ActivePivotSyncUtils.IAction<ResultT, IMdxCube> action) {
        return null;
    }

    /** Runs a simple action on the version of the given pivot. */
    @SuppressWarnings("unchecked")
    public <ResultT> ResultT executeActionContextually(String pivotId, ActivePivotSyncUtils.IAction<ResultT, Void> action,
            List<? extends IContextValue> contextValues) {
        return action instanceof ActivePivotSyncUtils.ASimpleAction
                ? ((ActivePivotSyncUtils.ASimpleAction<ResultT>) action).execute(() -> pivotId) : null;
    }

    public <ResultT> ResultT executeActionContextually(String pivotId, List<? extends IContextValue> contextValues,
            ActivePivotSyncUtils.IAction<ResultT, IMdxCube> action) {
        return null;
    }

    public <R> R executeMapQuery(IMapQuery<?> query, IMapQueryExecutor<R> mapQueryExecutor) {
        return null;
    }
}
