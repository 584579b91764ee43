package com.ixdaro.apm.websocket.impl;

import com.selsaren.spring.websocket.impl.WsSession;

import org.springframework.web.socket.WebSocketSession;

/**
 * {@link WsSession} adaptation with added monitoring features.
 *
 */
public class MonitoredWsSession extends WsSession {

  /**
   * Constructs a new {@link MonitoredWsSession}.
   *
   * @param session the WebSocket session to wrap
   */
  public MonitoredWsSession(final WebSocketSession session) {
    // Wrapping here makes the inherited session field the size-tracking decorator.
    super(new MonitoredWebSocketSessionDecorator(session));
  }

  public Integer getLastMessageSize() {
    // Returns null when the session is not the decorator, the same as before any send.
    if (session instanceof MonitoredWebSocketSessionDecorator) {
      return ((MonitoredWebSocketSessionDecorator) session).getLastMessageSize();
    }
    return null;
  }
}
