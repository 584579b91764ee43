package com.ixdaro.apm.health.impl;

import com.ixdaro.health.monitor.IActivePivotHealthEventHandler;
import com.ixdaro.health.monitor.IClusterHealthEventHandler;
import com.ixdaro.health.monitor.IComposerHealthEventHandler;
import com.ixdaro.health.monitor.IDatastoreHealthEventHandler;
import com.ixdaro.health.monitor.IHealthEventHandler;
import com.ixdaro.health.monitor.impl.ICsvSourceHealthEventHandler;
import com.ixdaro.health.monitor.impl.LoggingGlobalHealthEventHandler;
import com.quartetfs.fwk.QuartetType;

/**
 * Listen to all the {@link IHealthEvent}s and logs them to the IxdaRo logger.
 */
@QuartetType(
    intf = IHealthEventHandler.class,
    description = "APM global event handler")
public class MonitoredLoggingGlobalHealthEventHandler extends LoggingGlobalHealthEventHandler {

  // EVENT HANDLERS (dispatch depending on events received)

  /**
   * Logging composer health event handler
   */
  protected final IComposerHealthEventHandler composerHealthEventHandler
      = new MonitoredLoggingComposerHealthEventHandler();

  /**
   * Logging Csv health event handler
   */
  protected final ICsvSourceHealthEventHandler csvHealthEventHandler
      = new MonitoredLoggingCsvHealthEventHandler();

  /**
   * Logging Datastore health event handler
   */
  protected final IDatastoreHealthEventHandler datastoreHealthEventHandler
      = new MonitoredLoggingDatastoreHealthEventHandler();

  /**
   * Logging ActivePivot health event handler
   */
  protected final IActivePivotHealthEventHandler activePivotHealthEventHandler
      = new MonitoredLoggingActivePivotHealthEventHandler();

  /**
   * Logging cluster health event handler
   */
  protected final IClusterHealthEventHandler activePivotClusterHealthEventHandler
      = new MonitoredLoggingClusterHealthEventHandler();

  /**
   * Each getter returns the single handler built at construction. State kept by a handler, such as
   * the composer handler's previous memory report, lasts for as long as this global handler does.
   */
  @Override
  protected IComposerHealthEventHandler getComposerEventHandler() {
    return composerHealthEventHandler;
  }

  @Override
  protected ICsvSourceHealthEventHandler getCsvEventHandler() {
    return csvHealthEventHandler;
  }

  @Override
  protected IDatastoreHealthEventHandler getDatastoreEventHandler() {
    return datastoreHealthEventHandler;
  }

  @Override
  protected IActivePivotHealthEventHandler getActivePivotEventHandler() {
    return activePivotHealthEventHandler;
  }

  /**
   * Returns the monitored cluster handler, so cluster view and member changes are logged through
   * MonitoredLoggingClusterHealthEventHandler.
   */
  @Override
  protected IClusterHealthEventHandler getClusterHealthEventHandler() {
    return activePivotClusterHealthEventHandler;
  }

}
