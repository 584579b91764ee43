/*
 * Gets the continuous query engine that the registry's SYNC plug-in creates after the monitoring
 * setup. It checks that each event is logged when handling starts and when it completes, and that
 * the host's answer is returned unchanged.
 */
package com.ixdaro.apm.pivot.query.aggregates.impl;

import io.vallarel.observability.MonitoringContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quartetfs.biz.pivot.IActivePivotVersion;
import com.quartetfs.biz.pivot.IMultiVersionActivePivot;
import com.quartetfs.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.quartetfs.biz.pivot.query.aggregates.IStream;
import com.quartetfs.fwk.Registry;
import com.selsaren.multiversion.IHeadInfo;
import io.vallarel.observability.LogCapture;
import java.util.Map;
import org.junit.jupiter.api.Test;

class MonitoredSynchronousAggregatesContinuousQueryEngineTest {

	@Test
	void eachEventIsLoggedAroundTheHostsHandlingAndItsAnswerReturned() {
		// Fills the registry first so that the SYNC key yields the monitored engine the cast
		// expects.
		MonitoringContext.fillRegistry();
		final var engine = (MonitoredSynchronousAggregatesContinuousQueryEngine) Registry
				.getExtendedPluginValue(IAggregatesContinuousQueryEngine.class, "SYNC").create(new IMultiVersionActivePivot() {});
		// The stream, version and head are empty stubs; the two calls differ only in event text
		// and head map.
		final IStream<String> stream = new IStream<>() {};
		final IActivePivotVersion version = () -> "1";
		final IHeadInfo<IActivePivotVersion> master = new IHeadInfo<>() {};
		try (LogCapture log = LogCapture.of(MonitoredSynchronousAggregatesContinuousQueryEngine.class)) {
			// With a master head the answer is true and with no heads it is false, and both pass
			// through as the host gives them.
			assertTrue(engine.doOnEvent(stream, "commit 7", version, Map.of("master", master)));
			assertFalse(engine.doOnEvent(stream, "commit 8", version, Map.of()));
			// Start and completed lines come in pairs per event, in call order, with the event's
			// text appended.
			assertEquals("""
					INFO [CQE_EVENT_START] Continuous query engine started handling event: commit 7
					INFO [CQE_EVENT_COMPLETED] Continuous query engine completed handling event: commit 7
					INFO [CQE_EVENT_START] Continuous query engine started handling event: commit 8
					INFO [CQE_EVENT_COMPLETED] Continuous query engine completed handling event: commit 8""", log.text());
		}
	}
}
