// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.query.aggregates;

public interface IStream<EventT> {
}
