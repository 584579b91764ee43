// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.query;

import com.quartetfs.fwk.query.IQuery;

public interface IStringQuery<T> extends IQuery<T> {
    String getContent();
}
