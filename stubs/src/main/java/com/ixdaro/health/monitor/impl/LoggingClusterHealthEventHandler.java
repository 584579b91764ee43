// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IClusterHealthEventHandler;
import com.ixdaro.health.monitor.IHealthEvent;
import com.ixdaro.health.monitor.impl.events.ClusterMemberChange;
import com.ixdaro.health.monitor.impl.events.ClusterViewChange;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingClusterHealthEventHandler implements IClusterHealthEventHandler {
    private static final Logger LOGGER = Logger.getLogger(IClusterHealthEventHandler.class.getName());

    protected Level getLogLevel(IHealthEvent event) {
        return HealthEventLogging.level(event);
    }

    protected StringBuilder getGenericLog(IHealthEvent event) {
        return HealthEventLogging.prefix(event);
    }

    @Override
    public void onClusterViewChange(ClusterViewChange e) {
        LOGGER.log(getLogLevel(e), getGenericLog(e).append(" clusterId=").append(e.getClusterId())
                .append(" current_view=").append(e.getSummarizedView()).toString());
    }

    @Override
    public void onClusterMemberChange(ClusterMemberChange e) {
        LOGGER.log(getLogLevel(e), getGenericLog(e).append(" clusterId=").append(e.getClusterId())
                .append(" new_members=").append(e.getNewMembers())
                .append(" left_members=").append(e.getRemovedMembers())
                .append(" current_view=").append(e.getSummarizedView()).toString());
    }
}
