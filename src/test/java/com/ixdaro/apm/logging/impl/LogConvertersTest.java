/*
 * Configures a fresh logback context from the conversion rules a logback.xml would hold, then lays
 * out one event with the %instance, %threadName and %user words. Each monitoring-context start
 * sets the instance name the converter prints, so the expectations depend on which start ran last.
 * The thread and user words take the MDC's thread_name and user_name when these are set. A
 * signed-in Spring Security user wins over the MDC user.
 */
package com.ixdaro.apm.logging.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.LoggingEvent;
import io.vallarel.observability.MonitoringContext;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class LogConvertersTest {

	/** The conversion rules as a logback.xml holds them (the README shows the same lines). */
	private static final String CONFIGURATION = "<configuration>"
			+ "<conversionRule conversionWord=\"instance\" converterClass=\"com.ixdaro.apm.logging.impl.LogInstanceConverter\"/>"
			+ "<conversionRule conversionWord=\"threadName\" converterClass=\"com.ixdaro.apm.logging.impl.LogThreadConverter\"/>"
			+ "<conversionRule conversionWord=\"user\" converterClass=\"com.ixdaro.apm.logging.impl.LogUserConverter\"/>"
			+ "</configuration>";

	@Test
	void theConversionRulesPrintInstanceThreadAndUser() throws Exception {
		// A separate LoggerContext keeps these rules out of the logging setup used by other tests.
		final LoggerContext loggerContext = new LoggerContext();
		final JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(loggerContext);
		configurator.doConfigure(new ByteArrayInputStream(CONFIGURATION.getBytes(StandardCharsets.UTF_8)));
		final PatternLayout layout = new PatternLayout();
		layout.setContext(loggerContext);
		layout.setPattern("%instance|%threadName|%user");
		layout.start();
		// The same event is laid out several times, and the output follows the MDC, security
		// context and instance name current at each layout.
		final LoggingEvent event = new LoggingEvent(getClass().getName(), loggerContext.getLogger("test"), Level.INFO, "m", null, null);
		final String thread = Thread.currentThread().getName();

		// With no properties the instance is activepivot, the thread word falls back to the
		// thread's own name, and no user gives NO_USER.
		MonitoringContext.start(Map.of(), c -> {}).close();
		assertEquals("activepivot|" + thread + "|NO_USER", layout.doLayout(event));

		MonitoringContext.start(Map.of("ixdaro.apm.node.instance.name", "node-7"), c -> {}).close();
		MDC.put("thread_name", "async-origin");
		MDC.put("user_name", "bob");
		try {
			assertEquals("node-7|async-origin|bob", layout.doLayout(event));
			// An authenticated user overrides the MDC's user_name, while the thread word still
			// comes from the MDC.
			SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("alice", null));
			assertEquals("node-7|async-origin|alice", layout.doLayout(event));
		} finally {
			// Cleared so that the user and the MDC values do not reach other tests on this thread.
			SecurityContextHolder.clearContext();
			MDC.clear();
		}
	}
}
