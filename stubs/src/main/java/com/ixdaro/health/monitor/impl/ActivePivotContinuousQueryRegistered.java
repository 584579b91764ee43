// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import com.quartetfs.fwk.query.IQuery;

public class ActivePivotContinuousQueryRegistered extends AAuthenticatedHealthEvent {
    private final IQuery<?> query;

    public ActivePivotContinuousQueryRegistered(IQuery<?> query, String userName) {
        super(userName);
        this.query = query;
    }

    public IQuery<?> getQuery() {
        return query;
    }
}
