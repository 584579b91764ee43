/*
 * Checks the logging wrapper the streaming service puts around an MDX stream. The test creates one
 * stream, replaces its query twice (the second time with one that fails), then pauses and disposes
 * it. It compares the exact log lines and the failure message sent over a fake web socket. Each
 * published line names the event and the query current at that point, and the failure message
 * carries the active trace id.
 */
package com.ixdaro.apm.pivot.webservices.core.impl;

import static com.ixdaro.apm.pivot.webservices.core.impl.MonitoredStreamingServiceTest.mdx;
import static com.ixdaro.apm.pivot.webservices.core.impl.MonitoredStreamingServiceTest.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quartetfs.fwk.Registry;
import com.quartetfs.pivot.mdx.result.impl.MdxCellSet;
import com.quartetfs.tech.streaming.IStreamPublisher;
import com.quartetfs.tech.streaming.impl.StreamPublisher;
import com.quartetfs.tech.streaming.impl.StreamingService;
import com.selsaren.spring.websocket.IWebsocketSessionFactory;
import com.selsaren.spring.websocket.impl.WebSocketSessionListener;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.context.Scope;
import io.vallarel.observability.Fakes;
import io.vallarel.observability.LogCapture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

class MonitoredMdxStreamTest {

	/**
	 * Trace id of the span made current below; the failure payload must end with it in brackets.
	 */
	private static final String TRACE_ID = "0af7651916cd43dd8448eb211c80319c";

	@BeforeAll
	static void registry() {
		MonitoredStreamingServiceTest.registry();
	}

	@Test
	void theStreamLogsItsStatesAndEventsAndAFailureCarriesTheTraceId() {
		final IStreamPublisher publisher = Registry.create(IStreamPublisher.class);
		// Collects, in order, every message the fake session is asked to send, for the payload
		// check at the end.
		final List<WebSocketMessage<?>> sent = new ArrayList<>();
		((StreamPublisher) publisher).addListener("pivot", new WebSocketSessionListener(Registry.create(IWebsocketSessionFactory.class)
				.createWsSession(Fakes.of(WebSocketSession.class, "sendMessage", (Function<Object[], Object>) a -> sent.add((WebSocketMessage<?>) a[0])))));
		// Runnable::run does the stream's work on the calling thread, so every event is logged and
		// sent before the next call. Queries naming [Bad] fail with a root cause; all others
		// return a two-cell set.
		final StreamingService host = new StreamingService(publisher, Runnable::run, q -> {
			if (q.getContent().contains("[Bad]")) {
				throw new IllegalStateException("query failed", new IllegalArgumentException("no member [Bad]"));
			}
			return new MdxCellSet(2);
		});
		try (LogCapture log = LogCapture.of(MonitoredMdxStream.class);
				Scope span = Span.wrap(SpanContext.create(TRACE_ID, "b7ad6b7169203331", TraceFlags.getSampled(), TraceState.getDefault())).makeCurrent()) {
			// The double space in this query collapses to one in the logged query.
			host.createStream(mdx("SELECT  [Measures].[count] ON 0 FROM [Cube]", true), properties("s1"));
			host.updateStreamQuery("s1", "q2", mdx("SELECT [Measures].[sum] ON 0 FROM [Cube]", false));
			host.updateStreamQuery("s1", "q3", mdx("SELECT [Bad] ON 0 FROM [Cube]", false));
			host.pauseStream("s1");
			host.disposeStream("s1");

			// The start line and the first publish name the first query, and the q2 publish names
			// its own. The failure, pause and stop lines all name the bad query, which was the
			// last one set.
			final String count = "queryId=[ea9b3f8fd6736c9], query=[SELECT [Measures].[count] ON 0 FROM [Cube]]";
			final String bad = "queryId=[ea51308283ba3ed], query=[SELECT [Bad] ON 0 FROM [Cube]]";
			assertEquals(String.join("\n",
					"INFO [MDX_STREAM_STARTED] Started MonitoredMDXStream[streamId=s1, " + count,
					"INFO [MDX_STREAM_PUBLISHED] Published CellEvent[streamId=s1, epoch=1, cellCount=2], TotalReplySize: 0.43 KB(43)), " + count,
					"INFO [MDX_STREAM_PUBLISHED] Published CellSetEvent[streamId=s1, epoch=2, cellCount=2], TotalReplySize: 0.65 KB(65)), queryId=[bef9131b403e328], query=[SELECT [Measures].[sum] ON 0 FROM [Cube]]",
					"INFO [MDX_STREAM_PUBLISHED] Published FailureEvent[streamId=s1, type=java.lang.IllegalStateException, rootCauseMsg=no member [Bad]], TotalReplySize: 0.241 KB(241)), " + bad,
					"INFO [MDX_STREAM_PAUSED] Paused MonitoredMDXStream[streamId=s1, " + bad,
					"INFO [MDX_STREAM_STOPPED] Stopped MonitoredMDXStream[streamId=s1, " + bad), log.text());
			// The third sent message is the failure event, and its message is the root cause's
			// text followed by the trace id.
			assertTrue(sent.get(2).getPayload().toString().contains("\"message\":\"no member [Bad] [" + TRACE_ID + "]\""));
		}
	}
}
