// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.tech.streaming;

import com.quartetfs.fwk.query.IQuery;

public interface IStream<R> {
    IQuery<R> getQuery();
}
