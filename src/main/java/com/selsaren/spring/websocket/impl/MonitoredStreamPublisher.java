/*
 * Stream publisher that reports, for one domain, how many listeners it holds and the summed size
 * of the last reply sent through each monitored WebSocket session. Both methods look up the
 * inherited streamListeners map by domain and treat a missing or empty entry as having nothing to
 * report.
 */
package com.selsaren.spring.websocket.impl;

import com.ixdaro.apm.websocket.impl.MonitoredWsSession;
import com.quartetfs.fwk.QuartetType;
import com.quartetfs.tech.streaming.IStreamListener;
import com.quartetfs.tech.streaming.IStreamPublisher;
import com.quartetfs.tech.streaming.impl.StreamPublisher;

import java.util.OptionalLong;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@QuartetType(intf = IStreamPublisher.class, description = "monitored stream publisher")
public class MonitoredStreamPublisher extends StreamPublisher {

	private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredStreamPublisher.class);

	public OptionalLong getLastPublishSize(String domain) {
		// The cast assumes the inherited map stores each domain's listeners as a
		// CopyOnWriteArraySet; its iteration works on a snapshot, so listeners added or removed
		// meanwhile do not break the stream.
		final CopyOnWriteArraySet<IStreamListener> listeners = (CopyOnWriteArraySet<IStreamListener>) streamListeners.get(domain);

		final OptionalLong publishSize;

		if (listeners == null || listeners.isEmpty()) {
			publishSize = OptionalLong.empty();
		} else {
			// Sums the last reply sizes of monitored sessions and skips unknown ones, e.g. 10,
			// unknown, 5 gives 15. Stays empty when no size is known.
			publishSize = listeners
				.stream()
				.filter(WebSocketSessionListener.class::isInstance)
				.map(s -> ((WebSocketSessionListener) s).session)
				.mapToLong(s -> {
					if (s instanceof MonitoredWsSession) {
						Integer replySize = ((MonitoredWsSession) s).getLastMessageSize();
						if (replySize != null) {
							return replySize.longValue();
						}
					} else {
						// Logged for every such session on every call, since nothing records that
						// the warning was already given.
						LOGGER.warn(
							"MonitoredWsSession was not applied. Monitoring on WebSocket reply is not available."
						);
					}
					// Long.MIN_VALUE marks a session without a known reply size
					return Long.MIN_VALUE;
				})
				.filter(size -> size != Long.MIN_VALUE)
				.reduce(Long::sum);
		}

		return publishSize;
	}

	public int getNumberOfListeners(String domain) {
		final CopyOnWriteArraySet<IStreamListener> listeners = (CopyOnWriteArraySet<IStreamListener>) streamListeners.get(domain);

		final int nbListeners;

		// An absent domain and a domain with no listeners both give 0.
		if (listeners == null || listeners.isEmpty()) {
			nbListeners = 0;
		} else {
			nbListeners =  listeners.size();
		}

		return nbListeners;
	}
}
