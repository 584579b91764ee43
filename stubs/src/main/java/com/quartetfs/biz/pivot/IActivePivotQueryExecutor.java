// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot;

import com.ixdaro.query.IAsyncAttachedQuery;
import com.quartetfs.fwk.query.QueryException;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

public interface IActivePivotQueryExecutor {
    <T> Future<T> executeAsync(CountedCompleter<?> parent, IAsyncAttachedQuery<T> query) throws QueryException;
}
