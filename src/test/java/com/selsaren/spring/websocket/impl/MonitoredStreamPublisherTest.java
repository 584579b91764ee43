/*
 * Fills the registry under the monitoring profile, takes the stream publisher it yields and runs a
 * host StreamingService over it. The test then checks what the publisher records about the last
 * publication of each domain. Two listeners on "pivot" wrap sessions built by the registry's
 * session factory, and the expected size is the sum of the payload lengths their fake sessions
 * received. A listener whose session is constructed directly gives no size, and the stream's log
 * line shows that.
 */
package com.selsaren.spring.websocket.impl;

import io.vallarel.observability.MonitoringContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.apm.pivot.webservices.core.impl.MonitoredMdxStream;
import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.fwk.Registry;
import com.quartetfs.pivot.mdx.result.impl.MdxCellSet;
import com.quartetfs.tech.streaming.IStreamProperties;
import com.quartetfs.tech.streaming.IStreamPublisher;
import com.quartetfs.tech.streaming.impl.StreamingService;
import com.selsaren.spring.websocket.IWebsocketSessionFactory;
import io.vallarel.observability.Fakes;
import io.vallarel.observability.LogCapture;
import org.junit.jupiter.api.Test;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.function.Function;

class MonitoredStreamPublisherTest {

	/**
	 * Every message either fake session receives, in order; entries 0 and 1 are the replies to the
	 * two pivot listeners on the first stream.
	 */
	private final List<WebSocketMessage<?>> sent = new ArrayList<>();

	private WebSocketSession session() {
		// Only sendMessage is answered here; it records the message, and every other method gets
		// the Fakes defaults.
		return Fakes.of(WebSocketSession.class, "sendMessage", (Function<Object[], Object>) a -> sent.add((WebSocketMessage<?>) a[0]));
	}

	private static IStreamProperties properties(String streamId, String domain) {
		return Fakes.of(IStreamProperties.class, "getStreamId", streamId, "getPublicationDomain", domain);
	}

	@Test
	void theReplySizeSumsTheLastMessagesOfTheDomainsWebsocketListeners() {
		MonitoringContext.fillRegistry();

		// The cast proves the registry's stream publisher is the monitored one.
		final MonitoredStreamPublisher publisher = (MonitoredStreamPublisher) Registry.create(IStreamPublisher.class);
		final IWebsocketSessionFactory sessions = Registry.create(IWebsocketSessionFactory.class);
		publisher.addListener("pivot", new WebSocketSessionListener(sessions.createWsSession(session())));
		publisher.addListener("pivot", new WebSocketSessionListener(sessions.createWsSession(session())));
		// Runnable::run runs any handed-over task at once on the calling thread, so each
		// createStream below has published before it returns.
		final StreamingService host = new StreamingService(publisher, Runnable::run, q -> new MdxCellSet(1));
		final IMDXQuery query = Fakes.of(IMDXQuery.class, "getType", "MDX", "getContent", "SELECT FROM [Cube]");

		try (LogCapture log = LogCapture.of(MonitoredMdxStream.class)) {
			host.createStream(query, properties("s1", "pivot"));
			// For payloads of, say, 120 and 130 bytes the recorded size must be
			// OptionalLong.of(250).
			assertEquals(OptionalLong.of(sent.get(0).getPayloadLength() + sent.get(1).getPayloadLength()), publisher.getLastPublishSize("pivot"));
			assertEquals(2, publisher.getNumberOfListeners("pivot"));

			// A session the host did not wrap has no known size: none is known for the domain.
			publisher.addListener("other", new WebSocketSessionListener(new WsSession(session())));
			// The third sent message goes to the unwrapped session, whose size is not known.
			host.createStream(query, properties("s2", "other"));
			assertEquals(OptionalLong.empty(), publisher.getLastPublishSize("other"));
			// The unknown size shows in the log as -1.
			assertTrue(log.text().contains("Published CellSetEvent[streamId=s2, epoch=1, cellCount=1], TotalReplySize: 0.-1 KB(-1))"), log.text());
		}
	}
}
