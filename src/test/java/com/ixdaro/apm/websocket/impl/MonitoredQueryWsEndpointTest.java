/*
 * Drives the host's query websocket endpoint through the bean a monitoring context returns for it,
 * with a fake client session and a handler that records CREATE requests. Checks that split frames
 * are joined before one dispatch, and that start and stop lines carry the request text and the
 * session's user, id, uri and remote address. Also checks that memory figures appear only when
 * their property asks for them, that a failed dispatch is logged KO and answered, and that with
 * logging off requests are still dispatched.
 */
package com.ixdaro.apm.websocket.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.spring.websocket.impl.QueryWebSocketEndPoint;
import io.vallarel.observability.LogCapture;
import io.vallarel.observability.MonitoringContext;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketSession;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MonitoredQueryWsEndpointTest {

	/**
	 * Payloads sent through the fake session; in these tests they are only the endpoint's error
	 * replies.
	 */
	private final List<String> sent = new ArrayList<>();
	/**
	 * Stream ids the CREATE handler received; the second test keeps one list across both of its
	 * contexts.
	 */
	private final List<String> handled = new ArrayList<>();
	/**
	 * Handed to Spring as the bean instance; the tests drive whatever bean the context returns,
	 * but read this object for its per-session state.
	 */
	private final QueryWebSocketEndPoint host = new QueryWebSocketEndPoint();
	private final Principal alice = () -> "alice";

	/** A client's session as the host's websocket layer hands it: answers what it is asked, keeps what is sent. */
	private final WebSocketSession session = (WebSocketSession) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { WebSocketSession.class }, (proxy, method, args) -> switch (method.getName()) {
				// These four answers make up the session tag that each log line must contain; any
				// other method answers null.
				case "getId" -> "s1";
				case "getUri" -> URI.create("ws://localhost/queries");
				case "getPrincipal" -> alice;
				case "getRemoteAddress" -> new InetSocketAddress("127.0.0.1", 50000);
				case "sendMessage" -> {
					sent.add(((TextMessage) args[0]).getPayload());
					yield null;
				}
				default -> null;
			});

	private AnnotationConfigApplicationContext start(Map<String, Object> properties) {
		// Added before the context is built, so the handler is in place whatever the context does
		// with the bean.
		host.addHandler("CREATE", (s, request) -> handled.add(request.getStreamId()));
		return MonitoringContext.start(properties,
				ctx -> ctx.registerBean("queryWebSocketEndPoint", QueryWebSocketEndPoint.class, () -> host));
	}

	@Test
	void framesAreJoinedPerSessionDispatchedLoggedAndErrorsAnswered() throws Exception {
		try (AnnotationConfigApplicationContext ctx = start(Map.of("ixdaro.apm.enable.web.socket.log.memory.stats", "true"));
				LogCapture log = LogCapture.of(MonitoredQueryWsEndpoint.class)) {
			final WebSocketHandler endpoint = ctx.getBean("queryWebSocketEndPoint", WebSocketHandler.class);
			// Fragments are accepted, which is why the next two calls send one request as two
			// frames, the first marked as not last.
			assertTrue(endpoint.supportsPartialMessages());
			endpoint.afterConnectionEstablished(session);
			endpoint.handleMessage(session, new TextMessage("{\"action\":\"CREATE\",", false));
			endpoint.handleMessage(session, new TextMessage("\"streamId\":\"st1\"}", true));
			// Only one dispatch, after the last frame, with the joined text.
			assertEquals(List.of("st1"), handled);
			final String[] lines = log.text().split("\n");
			// One start line and one stop line for the single request; the first fragment logs
			// nothing.
			assertEquals(2, lines.length);
			for (String line : lines) {
				assertTrue(line.contains("String {\"action\":\"CREATE\",\"streamId\":\"st1\"} in "), line);
				assertTrue(line.contains("[user=alice,id=s1,uri=ws://localhost/queries,remote=127.0.0.1]"), line);
				// Memory statistics were asked for: the GC and heap figures are there.
				assertTrue(line.contains("Heap stats: [used="), line);
			}
			assertTrue(lines[0].contains("[WEB_SOCKET_REQUEST_START] Action: Handling "), lines[0]);
			assertTrue(lines[1].contains("[WEB_SOCKET_REQUEST_STOP] Action: Handling ")
					&& lines[1].contains("Status: completed OK"), lines[1]);

			// The next message starts clean; one the host cannot dispatch is logged KO and answered.
			endpoint.handleMessage(session, new TextMessage("{\"action\":\"DROP\",\"streamId\":\"st2\"}", true));
			assertTrue(log.text().contains("Status: completed KO [(IllegalArgumentException) Unknown action DROP]"), log.text());
			// The reply carries the stream id read from the request, then null, then the exception
			// message.
			assertEquals(List.of("error st2 null: Unknown action DROP"), sent);

			// One it cannot parse is answered without a monitor.
			endpoint.handleMessage(session, new TextMessage("not json", true));
			// Still four events: the unparsable message adds no log lines.
			assertEquals(4, log.events().size());
			assertEquals(2, sent.size());
			// Nothing could be parsed, so both fields of the error reply are null.
			assertTrue(sent.get(1).startsWith("error null null: "), sent.get(1));

			endpoint.afterConnectionClosed(session, CloseStatus.NORMAL);
			// Closing the session leaves no half-joined message behind for it.
			assertTrue(host.getCurrentMessageBySession().isEmpty());
		}
	}

	@Test
	void detailedLoggingAloneCarriesNoMemoryFiguresAndLoggingOffOnlyDispatches() throws Exception {
		try (AnnotationConfigApplicationContext ctx = start(Map.of("ixdaro.apm.enable.web.socket.detailed.logging", "true"));
				LogCapture log = LogCapture.of(MonitoredQueryWsEndpoint.class)) {
			final WebSocketHandler endpoint = ctx.getBean("queryWebSocketEndPoint", WebSocketHandler.class);
			endpoint.afterConnectionEstablished(session);
			endpoint.handleMessage(session, new TextMessage("{\"action\":\"CREATE\",\"streamId\":\"st1\"}", true));
			// Detailed logging alone still writes the start and stop lines, but both end with the
			// n/a placeholders instead of GC and heap figures.
			assertEquals(2, log.events().size());
			log.events().forEach(e -> assertTrue(e.getFormattedMessage().endsWith("GC stats: n/a, Heap stats: n/a"), e.getFormattedMessage()));
		}
		try (AnnotationConfigApplicationContext ctx = start(Map.of("ixdaro.apm.enable.web.socket.logging", "false"));
				LogCapture log = LogCapture.of(MonitoredQueryWsEndpoint.class)) {
			final WebSocketHandler endpoint = ctx.getBean("queryWebSocketEndPoint", WebSocketHandler.class);
			endpoint.handleMessage(session, new TextMessage("{\"action\":\"CREATE\",\"streamId\":\"st2\"}", true));
			// st1 comes from the first context; st2 was dispatched with logging off and without
			// afterConnectionEstablished.
			assertEquals(List.of("st1", "st2"), handled);
			// With logging off, not a single line is logged.
			assertEquals("", log.text());
		}
	}
}
