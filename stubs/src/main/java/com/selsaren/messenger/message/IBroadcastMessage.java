// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.selsaren.messenger.message;

import java.util.List;

public interface IBroadcastMessage<AnswerT, OutputT, X> {
    String getBroadcastingAddress();

    void setBroadcastingAddress(String broadcastingAddress);

    /** Host side: the work the message does on a node that receives it, giving that node's answer. */
    default AnswerT execute() throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " does no work on a node");
    }

    /** Host side: the output the sender makes of the nodes' answers. */
    default OutputT reduce(List<AnswerT> answers) {
        throw new UnsupportedOperationException(getClass().getName() + " makes no output");
    }
}
