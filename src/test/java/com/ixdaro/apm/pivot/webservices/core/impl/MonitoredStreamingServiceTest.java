/*
 * Checks the monitored streaming service that the context puts in place of the host
 * StreamingService bean. createStream logs only a start line until the stream's first view is
 * computed. Later stream calls log start and stop lines with a stream summary, and failures are
 * logged at WARN, wrapped in StreamingServiceException and counted over JMX. The host service is
 * built with a publisher carrying one websocket listener, an executor that only queues its tasks
 * in pool, and a query engine. The engine returns a 3-cell set, or throws for any MDX naming
 * [Bad].
 */
package com.ixdaro.apm.pivot.webservices.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quartetfs.biz.pivot.query.IDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.biz.pivot.query.IMapDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IMapGetAggregatesQuery;
import com.quartetfs.biz.pivot.streaming.ICellSetEvent;
import com.quartetfs.fwk.Registry;
import com.quartetfs.fwk.query.IQuery;
import com.quartetfs.pivot.mdx.result.impl.MdxCellSet;
import com.quartetfs.tech.streaming.IStreamProperties;
import com.quartetfs.tech.streaming.IStreamPublisher;
import com.quartetfs.tech.streaming.IStreamingService;
import com.quartetfs.tech.streaming.StreamingServiceException;
import com.quartetfs.tech.streaming.impl.StreamPublisher;
import com.quartetfs.tech.streaming.impl.StreamingService;
import com.selsaren.spring.websocket.IWebsocketSessionFactory;
import com.selsaren.spring.websocket.impl.WebSocketSessionListener;
import io.vallarel.observability.Fakes;
import io.vallarel.observability.LogCapture;
import io.vallarel.observability.MonitoringContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.socket.WebSocketSession;

import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Pattern;

import javax.management.ObjectName;

class MonitoredStreamingServiceTest {

	/**
	 * Tasks from the host service wait here until the test runs one with pool.remove().run(),
	 * which lets the test choose when the first view is computed. JUnit makes a new instance for
	 * each test by default, so each test starts with an empty queue.
	 */
	private final Queue<Runnable> pool = new ArrayDeque<>();

	@BeforeAll
	static void registry() {
		// Runs once, before any host() call relies on Registry.create.
		MonitoringContext.fillRegistry();
	}

	static IMDXQuery mdx(String content, boolean cellsOnly) {
		return Fakes.of(IMDXQuery.class, "getType", "MDX", "getContent", content, "getCellsOnly", cellsOnly);
	}

	static IStreamProperties properties(String streamId) {
		return Fakes.of(IStreamProperties.class, "getStreamId", streamId, "getPublicationDomain", "pivot");
	}

	/** The host: the registry's publisher with a websocket listener, the streaming service, the context. */
	private AnnotationConfigApplicationContext host() {
		// The single listener is added for domain "pivot", the same domain properties() reports,
		// which gives NumOfListeners: 1 in the stream summary.
		final IStreamPublisher publisher = Registry.create(IStreamPublisher.class);
		((StreamPublisher) publisher).addListener("pivot", new WebSocketSessionListener(Registry.create(IWebsocketSessionFactory.class)
				.createWsSession(Fakes.of(WebSocketSession.class))));
		// The engine's exception message "no member [Bad]" reappears in the KO stop line expected
		// later.
		final StreamingService service = new StreamingService(publisher, pool::add, q -> {
			if (q.getContent().contains("[Bad]")) {
				throw new IllegalStateException("no member [Bad]");
			}
			// Three cells here give CellCount: 3 in each logged stream summary.
			return new MdxCellSet(3);
		});
		return MonitoringContext.start(Map.of(), ctx -> {
			ctx.registerBean("streamPublisher", IStreamPublisher.class, () -> publisher);
			ctx.registerBean("streamingService", IStreamingService.class, () -> service);
		});
	}

	private static Object jmx(String attribute) throws Exception {
		return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("com.ixdaro:node1=StreamingService,type=Monitoring"), attribute);
	}

	@Test
	void streamRequestsAreLoggedAndAnMdxStreamReportsItsFirstView() throws Exception {
		// Capturing by package name picks up lines from every logger under the monitored service's
		// package, not just one class.
		try (AnnotationConfigApplicationContext ctx = host(); LogCapture log = LogCapture.of(MonitoredStreamingService.class.getPackageName())) {
			final IStreamingService service = ctx.getBean("streamingService", IStreamingService.class);
			// The MDX text holds a double space, and the expected log line holds a single one, so
			// logged MDX has its whitespace collapsed.
			service.createStream(mdx("SELECT  [Measures].[count] ON 0 FROM [Cube]", false), properties("s1"));
			assertTrue(log.text().contains("[STREAMING_SVC_REQUEST_START] Action: createStream for MdxQuery [MDX: SELECT [Measures].[count] ON 0 FROM [Cube]; CellsOnly: false"));
			// The queued first-view task has not run yet, so createStream's monitor is still open.
			assertFalse(log.text().contains("STREAMING_SVC_REQUEST_STOP"));

			// Running the queued task computes the first view, which is what logs createStream's
			// stop line.
			pool.remove().run();
			service.updateStreamQuery("s1", "q2", mdx("SELECT [Measures].[sum] ON 0 FROM [Cube]", false));
			assertInstanceOf(ICellSetEvent.class, service.getCurrentView("s1").get(0));
			service.pushCurrentView("s1");

			final String text = log.text();
			for (String action : List.of("createStream for", "updateStreamQuery on Stream s1 for", "getCurrentView on Stream s1 for", "pushCurrentView on Stream s1 for")) {
				assertTrue(text.contains("[STREAMING_SVC_REQUEST_START] Action: " + action + " MdxQuery"), action);
				// The [^\n]* parts keep the OK status and the Result on the same line as the
				// Action, for each of the four actions.
				assertTrue(text.matches("(?s).*\\[STREAMING_SVC_REQUEST_STOP\\] Action: " + action + " MdxQuery [^\n]*Status: completed OK, [^\n]*"
						+ "Result: Stream \\[CellCount: 3, NumOfListeners: 1, TotalReplySize: 0.68 KB\\].*"), action);
			}
			// A failed view completes the monitor too.
			service.updateStreamQuery("s1", "q3", mdx("SELECT [Bad] ON 0 FROM [Cube]", false));
			assertTrue(log.text().contains("[STREAMING_SVC_REQUEST_STOP] Action: updateStreamQuery on Stream s1 for MdxQuery [MDX: SELECT [Bad] ON 0 FROM [Cube]; CellsOnly: false; "
					+ "ContextValues: null], Status: completed KO [(IllegalStateException) no member [Bad]]"));
			assertEquals(1L, jmx("SuccessfulMdxStreamCreationsCount"));
			assertEquals(4L, jmx("SuccessfulMdxStreamUpdatesCount"));
		}
	}

	@Test
	void eachQueryKindIsDescribedAndAFailureIsLoggedAndWrapped() throws Exception {
		// A one-map coordinates list gives NbCoordinates: 1 and the empty locations give
		// NbLocations: 0. The map drillthrough's single measure "count" is logged as
		// MeasureSelections: [count].
		final List<IQuery<?>> queries = List.of(
				Fakes.of(IMapGetAggregatesQuery.class, "getType", "MAP_GET_AGGREGATES", "getPivotId", "Cube", "getCoordinates", List.of(Map.of()), "getMeasureSelections", List.of("count")),
				Fakes.of(IDrillthroughQuery.class, "getType", "DRILLTHROUGH", "getPivotId", "Cube", "getLocations", List.of()),
				Fakes.of(IMapDrillthroughQuery.class, "getType", "MAP_DRILLTHROUGH", "getPivotId", "Cube", "getCoordinates", List.of(Map.of()), "getMeasure", "count"));
		try (AnnotationConfigApplicationContext ctx = host(); LogCapture log = LogCapture.of(MonitoredStreamingService.class)) {
			final IStreamingService service = ctx.getBean("streamingService", IStreamingService.class);
			for (IQuery<?> query : queries) {
				// The host has no stream for these kinds.
				final StreamingServiceException e = assertThrows(StreamingServiceException.class, () -> service.createStream(query, properties("s2")));
				// The message is the same for every kind; the host's IllegalArgumentException is
				// kept as the cause.
				assertEquals("Error during createStream", e.getMessage());
				assertInstanceOf(IllegalArgumentException.class, e.getCause());
			}
			// No stream has this id: the calls go unmonitored, and the host's failure is logged and wrapped.
			assertEquals("Error during getCurrentView for stream s9", assertThrows(StreamingServiceException.class, () -> service.getCurrentView("s9")).getMessage());
			assertEquals("Error during pushCurrentView for stream s9", assertThrows(StreamingServiceException.class, () -> service.pushCurrentView("s9")).getMessage());
			final String text = log.text();
			// No log line names Stream s9, so calls on an unknown stream are not monitored, yet
			// their failures are still logged at WARN.
			assertFalse(text.contains("Stream s9"), text);
			for (String action : List.of("GetAggregatesQuery [Pivot: Cube; NbCoordinates: 1; MeasureSelections: [count];",
					"DrillThroughQuery [Pivot: Cube; NbLocations: 0;",
					"DrillThroughQuery [Pivot: Cube; NbCoordinates: 1; MeasureSelections: [count];")) {
				assertTrue(text.matches("(?s).*" + Pattern.quote("[STREAMING_SVC_REQUEST_STOP] Action: createStream for " + action)
						+ "[^\n]*Status: completed KO \\[\\(StreamingServiceException\\) .*"), action);
			}
			// Splitting yields one more piece than there are matches: three createStream failures
			// plus two s9 failures make 5 WARN lines.
			assertEquals(5, text.split("WARN STREAMING_SVC_EXCEPTION ExceptionMsg: ").length - 1);
			// Both drillthrough kinds count under Dt and the map aggregate query under Aggregate;
			// none of them succeeded.
			assertEquals(2L, jmx("ProcessedDtStreamCreationsCount"));
			assertEquals(1L, jmx("ProcessedAggregateStreamCreationsCount"));
			assertEquals(0L, jmx("SuccessfulDtStreamCreationsCount"));
		}
	}
}
