/*
 * Wraps the synchronous continuous query engine's event handling so that each event is logged once
 * before and once after the inherited handling runs. The two info lines carry different event_type
 * values and the same event, so a log consumer can pair them to see how long the handling took.
 */
package com.ixdaro.apm.pivot.query.aggregates.impl;

import com.selsaren.multiversion.IHeadInfo;
import com.quartetfs.biz.pivot.IActivePivotVersion;
import com.quartetfs.biz.pivot.IMultiVersionActivePivot;
import com.quartetfs.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.quartetfs.biz.pivot.query.aggregates.IStream;
import com.quartetfs.biz.pivot.query.aggregates.impl.SynchronousAggregatesContinuousQueryEngine;
import com.quartetfs.fwk.QuartetExtendedPluginValue;

import java.util.Map;

import static net.logstash.logback.argument.StructuredArguments.value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares this class as the plugin implementation of the continuous query engine interface under
 * the key "SYNC".
 */
@QuartetExtendedPluginValue(
    intf = IAggregatesContinuousQueryEngine.class, key = "SYNC")
public class MonitoredSynchronousAggregatesContinuousQueryEngine extends SynchronousAggregatesContinuousQueryEngine {

  private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredSynchronousAggregatesContinuousQueryEngine.class);

  /**
   * The event_type value tagging the log line written before handling.
   */
  private static final String EVENT_CQE_EVENT_START = "CQE_EVENT_START";

  private static final String EVENT_CQE_EVENT_COMPLETED = "CQE_EVENT_COMPLETED";

  public MonitoredSynchronousAggregatesContinuousQueryEngine(IMultiVersionActivePivot pivot) {
    super(pivot);
  }

  @Override
  protected <EventT> boolean doOnEvent(
      IStream<EventT> stream,
      EventT event,
      IActivePivotVersion pivotVersion,
      Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
    LOGGER.info("[{}] Continuous query engine started handling event: {}",
        value("event_type", EVENT_CQE_EVENT_START), event);
    // The completed line comes only after this call returns, so an exception thrown here leaves a
    // start line with no matching completed line.
    boolean result = super.doOnEvent(stream, event, pivotVersion, heads);
    LOGGER.info("[{}] Continuous query engine completed handling event: {}",
        value("event_type", EVENT_CQE_EVENT_COMPLETED), event);
    // The inherited result is passed through unchanged.
    return result;
  }
}
