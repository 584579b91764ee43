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

    /** Runs the action on the pivot's version, with the pivot's cube from the manager. */
    public <ResultT> ResultT executeAction(String pivotId, ActivePivotSyncUtils.IAction<ResultT, IMdxCube> action) {
        return action.execute(() -> pivotId, manager.getCube(pivotId));
    }

    /** Runs the action on the version of the given pivot; the context values are the caller's. */
    public <ResultT> ResultT executeActionContextually(String pivotId, ActivePivotSyncUtils.IAction<ResultT, Void> action,
            List<? extends IContextValue> contextValues) {
        return action.execute(() -> pivotId, null);
    }

    public <ResultT> ResultT executeActionContextually(String pivotId, List<? extends IContextValue> contextValues,
            ActivePivotSyncUtils.IAction<ResultT, IMdxCube> action) {
        return action.execute(() -> pivotId, manager.getCube(pivotId));
    }

    public <R> R executeMapQuery(IMapQuery<?> query, IMapQueryExecutor<R> mapQueryExecutor) {
        return mapQueryExecutor.execute(query);
    }
}
