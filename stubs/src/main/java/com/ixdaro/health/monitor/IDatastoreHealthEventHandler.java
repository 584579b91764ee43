// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.ixdaro.health.monitor;

import com.ixdaro.health.monitor.impl.DatastoreTransactionCommitted;
import com.ixdaro.health.monitor.impl.DatastoreTransactionStarted;

public interface IDatastoreHealthEventHandler {
    void onDatastoreTransactionStarted(DatastoreTransactionStarted event);

    void onDatastoreTransactionCommitted(DatastoreTransactionCommitted event);
}
