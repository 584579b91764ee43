// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import com.quartetfs.fwk.query.IQuery;

public class ActivePivotContinuousQueryUpdated extends AAuthenticatedHealthEvent {
    private final IQuery<?> newQuery;
    private final IQuery<?> oldQuery;

    public ActivePivotContinuousQueryUpdated(IQuery<?> newQuery, IQuery<?> oldQuery, String userName) {
        super(userName);
        this.newQuery = newQuery;
        this.oldQuery = oldQuery;
    }

    public IQuery<?> getNewQuery() {
        return newQuery;
    }

    public IQuery<?> getOldQuery() {
        return oldQuery;
    }
}
