// Plain stand-in for the host's class: only the members the plug-in uses. No network: each message
// is delivered to this node, which runs it (IBroadcastMessage.execute) and answers; the sender
// makes its output of that answer (IBroadcastMessage.reduce). An answer's length is the size of its
// Java serialization, the bytes a network would carry.
package com.selsaren.messenger.impl;

import com.quartetfs.biz.pivot.IVersionProvider;
import com.quartetfs.biz.pivot.definitions.IClusterDefinition;
import com.quartetfs.fwk.security.ISecurityFacade;
import com.selsaren.distribution.security.IDistributedSecurityManager;
import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.pivot.impl.DataNodeManager;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

public class NettyMessenger implements IDistributedMessenger {
    protected IDistributedSecurityManager securityManager;
    protected IClusterDefinition clusterDefinition;
    protected IContextValueManager contextValueManager;
    private final DataNodeManager.CubeEndPointInfo endPointInfo;
    private final IVersionProvider versionProvider;
    private final String address;
    private final IAddress self = new IAddress() {
        @Override
        public String toString() {
            return address;
        }
    };

    public NettyMessenger(DataNodeManager.CubeEndPointInfo endPointInfo, IVersionProvider versionProvider,
            IClusterDefinition clusterDefinition, String address) {
        this.endPointInfo = endPointInfo;
        this.versionProvider = versionProvider;
        this.clusterDefinition = clusterDefinition;
        this.address = address;
        this.securityManager = createDistributedSecurityManager();
    }

    /**
     * This stub ignores both the addresses and the timeout: the message runs only on this node,
     * and the call returns once that node has answered. The host's messenger instead sends it to
     * the listed nodes.
     */
    public <AnswerT, OutputT> OutputT sendMessage(IBroadcastMessage<AnswerT, OutputT, ?> message,
            Collection<String> addresses, long timeout) throws Exception {
        try {
            return deliver(message).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    public <AnswerT, OutputT> CompletableFutureMessageAnswer<AnswerT, OutputT> sendMessageAsynchronously(
            IBroadcastMessage<AnswerT, OutputT, ?> message, Collection<String> addresses, long timeout) {
        return deliver(message);
    }

    public String getAddressAsString() {
        return address;
    }

    protected <T> CompletionStage<IBroadcastResult<T>> executeMessageAsync(IBroadcastMessage<T, ?, ?> message) {
        try {
            final long start = System.currentTimeMillis();
            final T answer = message.execute();
            final long executionTime = System.currentTimeMillis() - start;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(answer);
            }
            return CompletableFuture.completedFuture(new Result<>(answer, executionTime, bytes.size(), self));
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> CompletionStage<IBroadcastResult<T>> handleAsync(Object msg) throws Exception {
        return executeMessageAsync((IBroadcastMessage<T, ?, ?>) msg);
    }

    protected IDistributedSecurityManager createDistributedSecurityManager() {
        return null;
    }

    /** Hands the message to this node as a remote message, and makes the output of its answer. */
    private <AnswerT, OutputT> CompletableFutureMessageAnswer<AnswerT, OutputT> deliver(
            IBroadcastMessage<AnswerT, OutputT, ?> message) {
        final long start = System.currentTimeMillis();
        final Map<IAddress, IBroadcastResult<AnswerT>> results = new HashMap<>();
        final Map<IAddress, Throwable> exceptions = new HashMap<>();
        try {
            results.put(self, this.<AnswerT>handleAsync(message).toCompletableFuture().join());
        } catch (CompletionException e) {
            exceptions.put(self, e.getCause());
        } catch (Exception e) {
            exceptions.put(self, e);
        }
        final long received = System.currentTimeMillis();
        Throwable failure = exceptions.get(self);
        OutputT output = null;
        if (failure == null) {
            try {
                output = message.reduce(results.values().stream().map(IBroadcastResult::getAnswer).toList());
            } catch (RuntimeException e) {
                failure = e;
            }
        }
        final long end = System.currentTimeMillis();
        final CompletableFutureMessageAnswer<AnswerT, OutputT> answer = new CompletableFutureMessageAnswer<>(
                message, Set.of(self), results, exceptions, end - start, end - received, received - start);
        if (failure == null) {
            answer.complete(output);
        } else {
            answer.completeExceptionally(failure);
        }
        return answer;
    }

    /** This node's result: its answer, how long the work took, the answer's length and where it comes from. */
    private record Result<T>(T getAnswer, long getExecutionTime, long getLength, IAddress getRemoteAddress)
            implements IBroadcastResult<T> {
    }

    public interface IContextValueManager {
        ISecurityFacade getSecurityFacade();
    }
}
