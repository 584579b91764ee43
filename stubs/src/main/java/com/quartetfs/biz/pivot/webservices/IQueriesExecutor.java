// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.webservices;

import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.query.IMapQuery;
import com.quartetfs.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.quartetfs.pivot.mdx.meta.IMdxCube;
import java.util.List;

public interface IQueriesExecutor {
    <ResultT> ResultT executeAction(String pivotId, ActivePivotSyncUtils.IAction<ResultT, IMdxCube> action);

    <ResultT> ResultT executeActionContextually(String pivotId, ActivePivotSyncUtils.IAction<ResultT, Void> action,
            List<? extends IContextValue> contextValues);

    <ResultT> ResultT executeActionContextually(String pivotId, List<? extends IContextValue> contextValues,
            ActivePivotSyncUtils.IAction<ResultT, IMdxCube> action);

    <R> R executeMapQuery(IMapQuery<?> query, IMapQueryExecutor<R> mapQueryExecutor);

    interface IMapQueryExecutor<R> {
        /** Host side: runs the map query. */
        R execute(IMapQuery<?> query);
    }
}
