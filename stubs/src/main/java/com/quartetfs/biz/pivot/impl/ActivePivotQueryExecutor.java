// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.impl;

import com.ixdaro.query.IAsyncAttachedQuery;
import com.quartetfs.biz.pivot.IActivePivotQueryExecutor;
import com.quartetfs.fwk.query.QueryException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

public class ActivePivotQueryExecutor implements IActivePivotQueryExecutor {
    public ActivePivotQueryExecutor() {
    }

    /** Runs the attached query and returns its future. */
    public <T> Future<T> executeAsync(CountedCompleter<?> parent, IAsyncAttachedQuery<T> query) throws QueryException {
        return CompletableFuture.completedFuture(query.execute());
    }
}
