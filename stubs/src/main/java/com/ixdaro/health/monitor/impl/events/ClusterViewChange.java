// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl.events;

import com.ixdaro.health.monitor.impl.AHealthEvent;

public class ClusterViewChange extends AHealthEvent {
    private final String clusterId;
    private final String summarizedView;

    public ClusterViewChange(String clusterId, String summarizedView) {
        this.clusterId = clusterId;
        this.summarizedView = summarizedView;
    }

    public String getClusterId() {
        return clusterId;
    }

    public String getSummarizedView() {
        return summarizedView;
    }
}
