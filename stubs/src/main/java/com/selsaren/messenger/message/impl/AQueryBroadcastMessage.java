// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.messenger.message.impl;

import com.selsaren.messenger.message.IBroadcastMessage;

public abstract class AQueryBroadcastMessage<AnswerT, OutputT, X> implements IBroadcastMessage<AnswerT, OutputT, X> {
    private String broadcastingAddress;

    @Override
    public String getBroadcastingAddress() {
        return broadcastingAddress;
    }

    @Override
    public void setBroadcastingAddress(String broadcastingAddress) {
        this.broadcastingAddress = broadcastingAddress;
    }

    /** Host side: the sync action that runs the message's query, a non-static inner class as in the host. */
    public class QueryAction {
    }
}
