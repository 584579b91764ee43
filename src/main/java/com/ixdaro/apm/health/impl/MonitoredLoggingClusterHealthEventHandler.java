/*
 * Logs cluster view and membership changes as single lines under a logger named after
 * IClusterHealthEventHandler. Each log call is wrapped in a HealthEventMdcPropagator for its
 * duration. Lines start from the inherited generic prefix and use the inherited per-event log
 * level.
 */
package com.ixdaro.apm.health.impl;

import com.ixdaro.apm.logging.impl.HealthEventMdcPropagator;
import com.ixdaro.apm.logging.impl.LogbackLoggerUtil;
import com.ixdaro.health.monitor.IClusterHealthEventHandler;
import com.ixdaro.health.monitor.impl.LoggingClusterHealthEventHandler;
import com.ixdaro.health.monitor.impl.events.ClusterMemberChange;
import com.ixdaro.health.monitor.impl.events.ClusterViewChange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listen to {@link ClusterEvent}s and logs them to the IxdaRo logger.
 */
public class MonitoredLoggingClusterHealthEventHandler extends LoggingClusterHealthEventHandler {

  /**
   * Usage: static final Logger LOGGER = LoggerFactory.getLogger(IClusterHealthEventHandler.class);
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IClusterHealthEventHandler.class);

  @Override
  public void onClusterViewChange(ClusterViewChange viewChange) {
    try(var p = new HealthEventMdcPropagator(viewChange)) {
      // A view change records only the cluster id and the summarized current view, with no member
      // deltas.
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(viewChange),
          getGenericLog(viewChange)
              .append(" clusterId=")
              .append(viewChange.getClusterId())
              .append(" current_view=")
              .append(viewChange.getSummarizedView())
              .toString());
    }
  }

  @Override
  public void onClusterMemberChange(ClusterMemberChange memberChange) {
    try(var p = new HealthEventMdcPropagator(memberChange)) {
      // Removed members are logged under the label left_members; the current view comes last, so
      // the line shows both the change and the resulting membership.
      LogbackLoggerUtil.log(
          LOGGER,
          getLogLevel(memberChange),
          getGenericLog(memberChange)
              .append(" clusterId=")
              .append(memberChange.getClusterId())
              .append(" new_members=")
              .append(memberChange.getNewMembers())
              .append(" left_members=")
              .append(memberChange.getRemovedMembers())
              .append(" current_view=")
              .append(memberChange.getSummarizedView())
              .toString());
    }
  }

}
