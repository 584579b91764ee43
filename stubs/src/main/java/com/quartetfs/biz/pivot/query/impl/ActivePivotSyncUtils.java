// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.query.impl;

import com.quartetfs.biz.pivot.IActivePivotVersion;

public class ActivePivotSyncUtils {
    public interface IAction<ResultT, ContextT> {
    }

    public static abstract class ASimpleAction<ResultT> implements IAction<ResultT, Void> {
        public abstract ResultT execute(IActivePivotVersion pivotVersion);
    }
}
