// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.ixdaro.health.monitor;

import com.ixdaro.health.monitor.impl.events.ClusterMemberChange;
import com.ixdaro.health.monitor.impl.events.ClusterViewChange;

public interface IClusterHealthEventHandler {
    void onClusterViewChange(ClusterViewChange event);

    void onClusterMemberChange(ClusterMemberChange event);
}
