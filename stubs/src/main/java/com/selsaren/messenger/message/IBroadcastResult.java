// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.selsaren.messenger.message;

import com.selsaren.messenger.IAddress;

public interface IBroadcastResult<T> {
    long getExecutionTime();

    long getLength();

    IAddress getRemoteAddress();

    T getAnswer();
}
