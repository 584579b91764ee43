// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.messenger.impl;

import com.quartetfs.biz.pivot.IVersionProvider;
import com.quartetfs.biz.pivot.definitions.IClusterDefinition;
import com.quartetfs.fwk.security.ISecurityFacade;
import com.selsaren.distribution.security.IDistributedSecurityManager;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.pivot.impl.DataNodeManager;

import java.util.Collection;
import java.util.concurrent.CompletionStage;

public class NettyMessenger implements IDistributedMessenger {
    protected IDistributedSecurityManager securityManager;
    protected IClusterDefinition clusterDefinition;
    protected IContextValueManager contextValueManager;
    private final DataNodeManager.CubeEndPointInfo endPointInfo;
    private final IVersionProvider versionProvider;
    private final String address;

    public NettyMessenger(DataNodeManager.CubeEndPointInfo endPointInfo, IVersionProvider versionProvider,
            IClusterDefinition clusterDefinition, String address) {
        this.endPointInfo = endPointInfo;
        this.versionProvider = versionProvider;
        this.clusterDefinition = clusterDefinition;
        this.address = address;
    }

    public <AnswerT, OutputT> OutputT sendMessage(IBroadcastMessage<AnswerT, OutputT, ?> message,
            Collection<String> addresses, long timeout) throws Exception {
        return null;
    }

    public <AnswerT, OutputT> CompletableFutureMessageAnswer<AnswerT, OutputT> sendMessageAsynchronously(
            IBroadcastMessage<AnswerT, OutputT, ?> message, Collection<String> addresses, long timeout) {
        return null;
    }

    public String getAddressAsString() {
        return address;
    }

    protected <T> CompletionStage<IBroadcastResult<T>> executeMessageAsync(IBroadcastMessage<T, ?, ?> message) {
        return null;
    }

    public <T> CompletionStage<IBroadcastResult<T>> handleAsync(Object msg) throws Exception {
        return null;
    }

    protected IDistributedSecurityManager createDistributedSecurityManager() {
        return null;
    }

    public interface IContextValueManager {
        ISecurityFacade getSecurityFacade();
    }
}
