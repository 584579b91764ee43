// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import com.quartetfs.fwk.query.IQuery;

public class ActivePivotQueryFailed extends AAuthenticatedHealthEvent {
    private final IQuery<?> query;
    private final long duration;
    private final Throwable cause;

    public ActivePivotQueryFailed(IQuery<?> query, long duration, Throwable cause, String userName) {
        super(userName);
        this.query = query;
        this.duration = duration;
        this.cause = cause;
    }

    public IQuery<?> getQuery() {
        return query;
    }

    public long getDuration() {
        return duration;
    }

    public Throwable getCause() {
        return cause;
    }
}
