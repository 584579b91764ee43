/*
 * Checks how LogbackLoggerUtil maps java.util.logging levels to logback levels, filtered by the
 * logger's level. It also checks that HealthEventMdcPropagator, when closed, removes the keys the
 * caller did not have.
 */
package com.ixdaro.apm.logging.impl;

import static java.util.logging.Level.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.qos.logback.classic.Logger;
import com.ixdaro.health.monitor.impl.ActivePivotQueryDone;
import io.vallarel.observability.LogCapture;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class HealthEventLoggingRulesTest {

	@Test
	void julLevelsMapToLogbackAndThoseBelowTheLoggersLevelAreDropped() {
		final Logger logger = (Logger) LoggerFactory.getLogger("health.levels");
		try (LogCapture log = LogCapture.of(logger.getName())) {
			// At INFO, FINEST, FINER and FINE are dropped and OFF logs nothing, while CONFIG and
			// INFO become INFO, WARNING becomes WARN and SEVERE becomes ERROR.
			logger.setLevel(ch.qos.logback.classic.Level.INFO);
			for (java.util.logging.Level level : List.of(FINEST, FINER, FINE, CONFIG, INFO, WARNING, SEVERE, OFF)) {
				LogbackLoggerUtil.log(logger, level, level.getName());
			}
			// At TRACE, FINEST maps to TRACE, FINER and FINE map to DEBUG, and ALL still logs
			// nothing.
			logger.setLevel(ch.qos.logback.classic.Level.TRACE);
			for (java.util.logging.Level level : List.of(FINEST, FINER, FINE, ALL)) {
				LogbackLoggerUtil.log(logger, level, level.getName());
			}
			assertEquals("INFO CONFIG\nINFO INFO\nWARN WARNING\nERROR SEVERE\nTRACE FINEST\nDEBUG FINER\nDEBUG FINE", log.text());
		} finally {
			// A null level makes the logger inherit its level again, so other tests see the
			// default.
			logger.setLevel(null);
		}
	}

	@Test
	void aCallerWithoutThreadNameGetsNoneBackAndTheEventsUserIsRemoved() {
		// The caller starts with an empty MDC, so there is nothing to restore on close.
		MDC.clear();
		// While the propagator is open, thread_name is the current thread's name and user_name is
		// the event's user.
		try (var p = new HealthEventMdcPropagator(new ActivePivotQueryDone(null, 0, "alice"))) {
			assertEquals(Thread.currentThread().getName(), MDC.get("thread_name"));
			assertEquals("alice", MDC.get("user_name"));
		}
		assertNull(MDC.get("thread_name"));
		assertNull(MDC.get("user_name"));
	}
}
