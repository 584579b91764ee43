// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.query.impl;

import com.quartetfs.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResultTransporter;
import com.selsaren.messenger.message.impl.AQueryBroadcastMessage;

public class RetrieveAggregatesMessage extends AQueryBroadcastMessage<ScopedAggregatesRetrievalResultTransporter, Object, Object> {
    AggregatesRetrievalListTransporter retrievalsTransporter;

    public RetrieveAggregatesMessage(AggregatesRetrievalListTransporter retrievalsTransporter) {
        this.retrievalsTransporter = retrievalsTransporter;
    }
}
