package com.ixdaro.apm.pivot.webservices.core;

import com.ixdaro.apm.pivot.monitoring.impl.AActionResultMonitor;
import com.ixdaro.apm.pivot.webservices.core.impl.MonitoredStreamingResult;

/**
 * A stream that holds at most one monitor at a time. Stopping the monitor logs its metrics, and a
 * null monitor means there is nothing to stop.
 */
public interface IMonitoredStream {

  /**
   * Sets the current monitor
   *
   * @param monitor the current monitor (can be null)
   */
  void setMonitor(AActionResultMonitor<MonitoredStreamingResult> monitor);

  /**
   * Stops and log metrics for the current monitor (if exists)
   */
  void stopMonitor();

}
