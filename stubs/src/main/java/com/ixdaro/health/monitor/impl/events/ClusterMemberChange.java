// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl.events;

import com.ixdaro.health.monitor.impl.AHealthEvent;
import java.util.Collection;
import java.util.List;

public class ClusterMemberChange extends AHealthEvent {
    private final String clusterId;
    private final Collection<String> newMembers;
    private final Collection<String> removedMembers;
    private final String summarizedView;

    public ClusterMemberChange(String clusterId, Collection<String> newMembers, Collection<String> removedMembers,
            String summarizedView) {
        this.clusterId = clusterId;
        this.newMembers = newMembers == null ? List.of() : newMembers;
        this.removedMembers = removedMembers == null ? List.of() : removedMembers;
        this.summarizedView = summarizedView;
    }

    public String getClusterId() {
        return clusterId;
    }

    public Collection<String> getNewMembers() {
        return newMembers;
    }

    public Collection<String> getRemovedMembers() {
        return removedMembers;
    }

    public String getSummarizedView() {
        return summarizedView;
    }
}
