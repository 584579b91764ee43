// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import java.util.Collection;
import java.util.List;

public class DatastoreTransactionStarted extends AHealthEvent {
    private final long transactionId;
    private final Collection<String> stores;

    public DatastoreTransactionStarted(long transactionId, Collection<String> stores) {
        this.transactionId = transactionId;
        this.stores = stores == null ? List.of() : stores;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public Collection<String> getStores() {
        return stores;
    }
}
