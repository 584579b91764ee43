/*
 * Dispatches one event of each health event kind through the host's dispatcher and its registered
 * handler. It checks the single log line each event produces, which events carry their exception,
 * and the MDC seen at each logging call. The events are created on a thread named feed-1 inside an
 * active trace span, then dispatched from the test thread. The MDC must show the events' thread
 * name, the span ids and, for query events, the user, and the caller's own MDC must be back as it
 * was afterwards.
 */
package com.ixdaro.apm.health.impl;

import io.vallarel.observability.MonitoringContext;
import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import com.ixdaro.health.monitor.*;
import com.ixdaro.health.monitor.impl.*;
import com.ixdaro.health.monitor.impl.events.*;
import com.quartetfs.fwk.Registry;
import com.quartetfs.fwk.query.IQuery;
import com.selsaren.msg.csv.IParsingInfo;
import io.opentelemetry.api.trace.*;
import io.opentelemetry.context.Scope;
import io.vallarel.observability.LogCapture;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class HealthEventLoggingTest {

	@Test
	void theHostsDispatcherLogsEachEventThroughTheRegisteredHandlerWithTheEventInTheMdc() {
		// Registry.create below resolves to the host's dispatcher and handler only once
		// fillRegistry has run.
		MonitoringContext.fillRegistry();
		final IHealthEventDispatcher dispatcher = Registry.create(IHealthEventDispatcher.class);
		((HealthEventDispatcher) dispatcher).addEventHandler(Registry.create(IHealthEventHandler.class));

		// The first text has a newline and a double space, yet the log lines show it as SELECT
		// FROM [Cube], with each whitespace run collapsed.
		final IQuery<?> query = query("SELECT\n  FROM [Cube]"), query2 = query("SELECT [Measures] ON 0 FROM [Cube]");
		final IllegalStateException boom = new IllegalStateException("boom");
		// Every long getter of the proxy answers 40 and every other method null, hence lines=40
		// published=40 skipped_lines=40 in the CSV lines.
		final IParsingInfo info = (IParsingInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IParsingInfo.class}, (p, m, a) -> m.getReturnType() == long.class ? 40L : null);
		final String caller = Thread.currentThread().getName();
		// The events record the thread they are created on; the rename makes feed-1 show in the
		// MDC although dispatch runs on the test thread.
		Thread.currentThread().setName("feed-1"); // the events' thread
		final List<IHealthEvent> events = List.of(new ActivePivotQueryDone(query, 12, "alice"),
				new SlowActivePivotQuery(query, 900, "alice"), new ActivePivotQueryFailed(query, 5, boom, "alice"),
				new ActivePivotContinuousQueryRegistered(query, "bob"), new ActivePivotContinuousQueryUnregistered(query, "bob"),
				new ActivePivotContinuousQueryUpdated(query2, query, "bob"),
				new JvmHealthCheck.JvmMemoryReport(), new JvmHealthCheck.JvmMemoryReport(),
				new CsvFileParsingDone("a.csv", info), new CsvFileParsingProgress("a.csv", info),
				new CsvFileParsingFailure("a.csv", info, boom), new CsvLineParsingFailure("a.csv", 7, "x;y", boom),
				new DatastoreTransactionStarted(3, List.of("trades")), new DatastoreTransactionCommitted(3, 30, 4),
				new ClusterViewChange("c1", "v2"), new ClusterMemberChange("c1", List.of("n2"), List.of("n3"), "v3"));
		Thread.currentThread().setName(caller);

		// Made current around dispatch, so the MDC of every event must carry this traceId and
		// spanId.
		final SpanContext span = SpanContext.create("0af7651916cd43dd8448eb211c80319c", "b7c831c35306241b",
				TraceFlags.getSampled(), TraceState.getDefault());
		final Logger logger = (Logger) LoggerFactory.getLogger("com.ixdaro.health.monitor");
		final List<Map<String, String>> mdc = new ArrayList<>();
		// The MDC map is copied at each call, since the live MDC changes again once the event is
		// logged.
		final AppenderBase<ILoggingEvent> mdcAppender = new AppenderBase<>() {
			@Override
			protected void append(ILoggingEvent e) {
				mdc.add(new HashMap<>(e.getMDCPropertyMap()));
			}
		};
		mdcAppender.start();
		logger.addAppender(mdcAppender);
		// Set on the caller so the test can check that this value is restored, not just cleared,
		// after dispatch.
		MDC.put("thread_name", "caller");
		try (LogCapture log = LogCapture.of(logger.getName()); Scope scope = Span.wrap(span).makeCurrent()) {
			events.forEach(dispatcher::dispatch);

			final List<String> lines = new ArrayList<>(List.of(log.text().split("\n")));
			assertTrue(lines.remove(7).matches("INFO \\[JvmMemoryReport] JVM Memory Usage report: heap_used=\\d+MB heap_max=\\d+MB heap_used_change=-?\\d+MB"));
			assertTrue(lines.remove(6).matches("INFO \\[JvmMemoryReport] JVM Memory Usage report: heap_used=\\d+MB heap_max=\\d+MB \\(first report\\)"));
			// The other fourteen lines follow in dispatch order, each as the level, the event's
			// simple class name in brackets, then its fields.
			assertEquals("""
					INFO [ActivePivotQueryDone] query_type=MDX query=SELECT FROM [Cube] execution_time=12ms
					WARN [SlowActivePivotQuery] query_type=MDX query=SELECT FROM [Cube] execution_time=900ms
					WARN [ActivePivotQueryFailed] query_type=MDX query=SELECT FROM [Cube] execution_time=5ms exception=java.lang.IllegalStateException: boom
					INFO [ActivePivotContinuousQueryRegistered] Registered  query=SELECT FROM [Cube]
					INFO [ActivePivotContinuousQueryUnregistered] Unregistered  query=SELECT FROM [Cube]
					INFO [ActivePivotContinuousQueryUpdated] Updated  new_query=SELECT [Measures] ON 0 FROM [Cube] old_query=SELECT FROM [Cube]
					INFO [CsvFileParsingDone] CSV file parsing done:  file=a.csv lines=40 published=40 skipped_lines=40 exceptions=0
					INFO [CsvFileParsingProgress] CSV parsing progress:  file=a.csv lines=40 published=40 skipped_lines=40 exceptions=0
					WARN [CsvFileParsingFailure] CSV file parsing failed  file=a.csv number_line_parsed=40
					WARN [CsvLineParsingFailure] CSV line parsing failed  file=a.csv file_line_number=7 file_line=x;y
					INFO [DatastoreTransactionStarted] Transaction Started  transaction_id=3 on_stores=[trades]
					INFO [DatastoreTransactionCommitted] Transaction Committed  transaction_id=3 transaction_duration=30ms commit_duration=4ms
					INFO [ClusterViewChange] clusterId=c1 current_view=v2
					INFO [ClusterMemberChange] clusterId=c1 new_members=[n2] left_members=[n3] current_view=v3""",
					String.join("\n", lines));
			// the failure events carry their exception
			assertEquals(List.of(2, 10, 11), IntStream.range(0, events.size())
					.filter(i -> log.events().get(i).getThrowableProxy() != null).boxed().toList());
			// The query events are indices 0 to 5: 0 to 2 by alice and 3 to 5 by bob; the other
			// ten carry no user_name.
			for (int i = 0; i < events.size(); i++) {
				final Map<String, String> expected = new HashMap<>(Map.of("thread_name", "feed-1",
						"traceId", span.getTraceId(), "spanId", span.getSpanId()));
				if (i < 6) {
					expected.put("user_name", i < 3 ? "alice" : "bob");
				}
				assertEquals(expected, mdc.get(i), "MDC of event " + i);
			}
			// After dispatch the caller's own thread_name is back, and the event's user and trace
			// keys are gone.
			assertEquals("caller", MDC.get("thread_name"));
			assertNull(MDC.get("user_name"));
			assertNull(MDC.get("traceId"));
		} finally {
			// Detached so that later logging in the same JVM does not add to the list.
			logger.detachAppender(mdcAppender);
			MDC.clear();
		}
	}

	/**
	 * A query stub whose type is MDX and whose text is its toString, which is what the log lines
	 * print.
	 */
	private static IQuery<?> query(String text) {
		return new IQuery<Object>() {
			@Override
			public String getType() {
				return "MDX";
			}

			@Override
			public String toString() {
				return text;
			}
		};
	}
}
