// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.selsaren.messenger.message;

public interface IBroadcastMessage<AnswerT, OutputT, X> {
    String getBroadcastingAddress();

    void setBroadcastingAddress(String broadcastingAddress);
}
