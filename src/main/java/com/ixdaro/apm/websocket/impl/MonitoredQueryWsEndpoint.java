package com.ixdaro.apm.websocket.impl;

import com.ixdaro.apm.pivot.monitoring.impl.AActionMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.WebSocketMonitor;
import com.selsaren.pivot.json.query.JsonStreamingRequest;
import com.selsaren.spring.websocket.impl.QueryWebSocketEndPoint;
import com.quartetfs.fwk.serialization.SerializerException;

import io.opentelemetry.api.trace.Span;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * This endpoint offers the same functionalities than {@link QueryWebSocketEndPoint} but provides AP monitoring
 * with OpenTelemetry. It also adds logging if desired.
 *
 */
public class MonitoredQueryWsEndpoint extends TextWebSocketHandler {

  /** Logger */
  private static final Logger logger = LoggerFactory.getLogger(MonitoredQueryWsEndpoint.class);

  /** Delegate {@link QueryWebSocketEndPoint} */
  private final QueryWebSocketEndPoint delegate;

  /** Log the request details if <code>true</code> */
  private static boolean detailedLogging = false;

  /** Log the memory statistics if <code>true</code> */
  private static boolean logMemoryStats = false;

  /** Activate logging only if <code>true</code> */
  private boolean logging;

  public MonitoredQueryWsEndpoint(final QueryWebSocketEndPoint webSocketEndPoint) {
    this.delegate = webSocketEndPoint;
  }

  /**
   * Creates a monitor for the given session and message
   *
   * @param session The WebSocket connection
   * @param message The message received
   * @return A {@link AActionMonitor}
   */
  public static AActionMonitor createMonitor(final WebSocketSession session, final String message) {
    // The logging flags are static, so setting them through any endpoint instance affects monitors
    // created by all of them.
    return new WebSocketMonitor(session, message, logMemoryStats, detailedLogging);
  }

  @Override
  public void handleTextMessage(final WebSocketSession session, final TextMessage wsMessage) throws Exception {
    final String message = wsMessage.getPayload();

    // Fragments are accumulated only when the delegate holds a builder for this session id;
    // otherwise the fragment is dropped.
    final StringBuilder wholeMessageBuilder = delegate.getCurrentMessageBySession().get(session.getId());
    if (wholeMessageBuilder != null) {
      wholeMessageBuilder.append(message);
      if (wsMessage.isLast()) {
        // The full text is dispatched only once the last fragment has arrived.
        handleTextMessage(session, wholeMessageBuilder.toString());
        // The conditional replace swaps in an empty builder only if the map still holds this one,
        // so the next message starts clean.
        delegate.getCurrentMessageBySession()
            .replace(session.getId(), wholeMessageBuilder, new StringBuilder()
            );
      }
    }
  }

  /**
   * Reads and parses the {@code messageAsString} and dispatch the messages to the right
   * method.
   *
   * @param session the WebSocket session that message was received from
   * @param messageAsString the message sent by the client
   */
  protected void handleTextMessage(
      final WebSocketSession session,
      final String messageAsString) {
    // Created before parsing so dispatch can fill in the ids. On failure the error carries
    // whatever ids were set, possibly none.
    final QueryWebSocketEndPoint.StreamIds streamInfo = new QueryWebSocketEndPoint.StreamIds();
    // Every Throwable is reported to the client as an error rather than propagating to the
    // WebSocket handler.
    try {
      final JsonStreamingRequest<?> actionRequest = delegate.parseAction(messageAsString);
      dispatchMessage(session, messageAsString, streamInfo, actionRequest);
    } catch (final Throwable e) {
      // Use streamInfo to send details about the message and stream that produce the error.
      delegate.sendError(session, streamInfo.getStreamId(), streamInfo.getQueryId(), e);
    }
  }

  /**
   * Depending on the actionRequest {@link com.selsaren.pivot.json.query.JsonStreamingRequest#getType()},
   * dispatches the query message to the correct service.
   *
   * @param session the session linked to message
   * @param message the initial message
   * @param streamInfo the identifiers of the messages
   * @param actionRequest the unmarshalled message
   * @throws SerializerException if unmarshalling fails
   */
  protected void dispatchMessage(
      final WebSocketSession session,
      final String message,
      final QueryWebSocketEndPoint.StreamIds streamInfo,
      final JsonStreamingRequest<?> actionRequest) throws SerializerException {
    // With logging off, no monitor is created and no span exception is recorded.
    if (logging) {
      final AActionMonitor monitor = createMonitor(session, message);

      // Span tracked by the monitor that will be logged at the end
      try {
        monitor.startAndLog(logger);
        delegate.dispatchMessage(session, message, streamInfo, actionRequest);
      } catch (final Exception ex) {
        // The exception is recorded on both the monitor and the current span, then rethrown so the
        // caller sends the error to the client.
        monitor.setException(ex);
        Span.current().recordException(ex);
        throw ex;
      } finally {
        // finally ensures the monitor is stopped and logged on success and on failure.
        monitor.stopAndLog(logger);
      }
    } else {
      delegate.dispatchMessage(session, message, streamInfo, actionRequest);
    }
  }

  /**
   * @return Whether the logging is activated
   *
   * @see #logging
   */
  public boolean isLogging() {
    return logging;
  }

  /**
   * @param logging Whether the logging should be activated
   *
   * @see #logging
   */
  public void setLogging(boolean logging) {
    this.logging = logging;
  }

  /**
   * @return Whether the detailed logging is activated
   *
   * @see #detailedLogging
   */
  public boolean isDetailedLogging() {
    return detailedLogging;
  }

  /**
   * @param detailedLogging Whether the detailed logging should be activated
   */
  public void setDetailedLogging(boolean detailedLogging) {
    MonitoredQueryWsEndpoint.detailedLogging = detailedLogging;
  }

  /**
   * @return Whether the memory statistics logging is activated
   *
   * @see #logMemoryStats
   */
  public boolean isLogMemoryStats() {
    return logMemoryStats;
  }

  /**
   * @param logMemoryStats Whether the memory statistics logging should be activated
   */
  public void setLogMemoryStats(boolean logMemoryStats) {
    MonitoredQueryWsEndpoint.logMemoryStats = logMemoryStats;
  }

  @Override
  public boolean supportsPartialMessages() {
    // When the delegate accepts partial messages, handleTextMessage has to join the fragments
    // itself.
    return delegate.supportsPartialMessages();
  }

  @Override
  public void afterConnectionEstablished(WebSocketSession session) throws Exception {
    delegate.afterConnectionEstablished(session);
  }

  @Override
  public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
    delegate.afterConnectionClosed(session, closeStatus);
  }

  @Override
  public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
    delegate.handleTransportError(session, exception);
  }
}
