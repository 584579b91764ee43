// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import com.quartetfs.fwk.query.IQuery;

public class SlowActivePivotQuery extends AAuthenticatedHealthEvent {
    private final IQuery<?> query;
    private final long duration;

    public SlowActivePivotQuery(IQuery<?> query, long duration, String userName) {
        super(userName);
        this.query = query;
        this.duration = duration;
    }

    public IQuery<?> getQuery() {
        return query;
    }

    public long getDuration() {
        return duration;
    }
}
