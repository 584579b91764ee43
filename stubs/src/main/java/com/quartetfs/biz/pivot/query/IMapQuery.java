// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.query;

import com.quartetfs.fwk.query.IQuery;

public interface IMapQuery<T> extends IQuery<T> {
}
