package com.ixdaro.apm.health.impl;

import com.ixdaro.health.monitor.IHealthEvent;
import com.ixdaro.health.monitor.IHealthEventDispatcher;
import com.ixdaro.health.monitor.impl.HealthEventDispatcher;
import com.quartetfs.fwk.QuartetType;

import io.opentelemetry.api.trace.Span;

/**
 * Registered as an implementation of IHealthEventDispatcher.
 */
@QuartetType(description = "MonitoredHealthEventDispatcher", intf = IHealthEventDispatcher.class)
public class MonitoredHealthEventDispatcher extends HealthEventDispatcher {

	public static final String TRACE_CONTEXT_KEY = "traceContext";

	/**
	 * Adds the span context of the current span to the event properties, and dispatches the event
	 * using {@link HealthEventDispatcher}
	 */
	@Override
	public void dispatch(IHealthEvent e) {
		// This runs before the base dispatch, so every handler sees the entry. OpenTelemetry gives
		// an invalid span context, not null, when no span is active.
		e.getEventProperties().put(TRACE_CONTEXT_KEY, Span.current().getSpanContext());
		super.dispatch(e);
	}
}
