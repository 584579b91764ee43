// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.query.aggregates.impl;

import com.quartetfs.biz.pivot.IActivePivotVersion;
import com.quartetfs.biz.pivot.IMultiVersionActivePivot;
import com.quartetfs.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.quartetfs.biz.pivot.query.aggregates.IStream;
import com.selsaren.multiversion.IHeadInfo;
import java.util.Map;

public class SynchronousAggregatesContinuousQueryEngine implements IAggregatesContinuousQueryEngine {
    private final IMultiVersionActivePivot pivot;

    public SynchronousAggregatesContinuousQueryEngine(IMultiVersionActivePivot pivot) {
        this.pivot = pivot;
    }

    protected <EventT> boolean doOnEvent(IStream<EventT> stream, EventT event, IActivePivotVersion pivotVersion,
            Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
        // The event is handled for each head given: the answer is whether there was one.
        return !heads.isEmpty();
    }
}
