// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.messenger.impl;

import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class CompletableFutureMessageAnswer<AnswerT, OutputT> extends CompletableFuture<OutputT> {
    private final IBroadcastMessage<AnswerT, OutputT, ?> processingMessage;
    private final Set<IAddress> addresses;
    private final Map<IAddress, IBroadcastResult<AnswerT>> results;
    private final Map<IAddress, Throwable> exceptions;
    private final long executionDuration;
    private final long processingTime;
    private final long broadcastingTime;

    public CompletableFutureMessageAnswer(IBroadcastMessage<AnswerT, OutputT, ?> processingMessage, Set<IAddress> addresses,
            Map<IAddress, IBroadcastResult<AnswerT>> results, Map<IAddress, Throwable> exceptions,
            long executionDuration, long processingTime, long broadcastingTime) {
        this.processingMessage = processingMessage;
        this.addresses = addresses != null ? addresses : Collections.emptySet();
        this.results = results != null ? results : Collections.emptyMap();
        this.exceptions = exceptions != null ? exceptions : Collections.emptyMap();
        this.executionDuration = executionDuration;
        this.processingTime = processingTime;
        this.broadcastingTime = broadcastingTime;
    }

    public IBroadcastMessage<AnswerT, OutputT, ?> getProcessingMessage() {
        return processingMessage;
    }

    public Set<IAddress> getAddresses() {
        return addresses;
    }

    public long getReplySize() {
        long size = 0;
        for (IBroadcastResult<AnswerT> result : results.values()) {
            size += result.getLength();
        }
        return size;
    }

    public Iterator<Map.Entry<IAddress, IBroadcastResult<AnswerT>>> resultsIterator() {
        return results.entrySet().iterator();
    }

    public Iterator<Map.Entry<IAddress, Throwable>> exceptionsIterator() {
        return exceptions.entrySet().iterator();
    }

    public Iterator<IAddress> unknownResultsIterator() {
        return addresses.stream().filter(a -> !results.containsKey(a) && !exceptions.containsKey(a)).iterator();
    }

    public long getExecutionDuration() {
        return executionDuration;
    }

    public long getProcessingTime() {
        return processingTime;
    }

    public long getBroadcastingTime() {
        return broadcastingTime;
    }
}
