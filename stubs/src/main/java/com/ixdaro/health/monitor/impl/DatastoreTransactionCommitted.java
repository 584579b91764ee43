// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

public class DatastoreTransactionCommitted extends AHealthEvent {
    private final long transactionId;
    private final long transactionDuration;
    private final long commitDuration;

    public DatastoreTransactionCommitted(long transactionId, long transactionDuration, long commitDuration) {
        this.transactionId = transactionId;
        this.transactionDuration = transactionDuration;
        this.commitDuration = commitDuration;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public long getTransactionDuration() {
        return transactionDuration;
    }

    public long getCommitDuration() {
        return commitDuration;
    }
}
