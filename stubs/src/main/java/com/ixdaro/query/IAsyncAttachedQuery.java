// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.ixdaro.query;

import com.quartetfs.fwk.query.IQuery;
import com.quartetfs.fwk.query.QueryException;

public interface IAsyncAttachedQuery<T> {
    IQuery<?> getOriginatingQuery();

    /** Host side: runs the query and gives its result. */
    T execute() throws QueryException;
}
