// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.cellset.impl;

import com.quartetfs.biz.pivot.cellset.IAggregatesRetrievalResultTransporter;
import java.io.Serializable;
import java.util.List;

public class ScopedAggregatesRetrievalResultTransporter implements Serializable {
    private final List<? extends IAggregatesRetrievalResultTransporter> resultTransporters;

    public ScopedAggregatesRetrievalResultTransporter(List<? extends IAggregatesRetrievalResultTransporter> resultTransporters) {
        this.resultTransporters = resultTransporters != null ? resultTransporters : List.of();
    }

    public List<? extends IAggregatesRetrievalResultTransporter> getResultTransporters() {
        return resultTransporters;
    }
}
