// Plain stand-in for the host's class: only the members the plug-in uses, and the host-side run of an action.
package com.quartetfs.biz.pivot.query.impl;

import com.quartetfs.biz.pivot.IActivePivotVersion;

public class ActivePivotSyncUtils {
    public interface IAction<ResultT, ContextT> {
        /** Host side: the work, on the pivot's version with the context the executor gives (the pivot's cube, or none). */
        ResultT execute(IActivePivotVersion pivotVersion, ContextT context);
    }

    public static abstract class ASimpleAction<ResultT> implements IAction<ResultT, Void> {
        public abstract ResultT execute(IActivePivotVersion pivotVersion);

        @Override
        public ResultT execute(IActivePivotVersion pivotVersion, Void context) {
            return execute(pivotVersion);
        }
    }
}
