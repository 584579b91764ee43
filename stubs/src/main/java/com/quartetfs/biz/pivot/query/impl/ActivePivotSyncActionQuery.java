// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.query.impl;

import com.quartetfs.fwk.query.IQuery;

public class ActivePivotSyncActionQuery implements IQuery<Object> {
    private final Object action;
    private final Object arg;

    public ActivePivotSyncActionQuery(Object action, Object arg) {
        this.action = action;
        this.arg = arg;
    }

    public Object getArg() {
        return arg;
    }

    public Object getAction() {
        return action;
    }

    public String getType() {
        return "ActivePivotSyncActionQuery";
    }
}
