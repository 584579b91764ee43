// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.ixdaro.query;

import com.quartetfs.fwk.query.IQuery;

public interface IAsyncAttachedQuery<T> {
    IQuery<?> getOriginatingQuery();
}
