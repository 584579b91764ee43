package com.ixdaro.apm.websocket.impl;

import java.io.IOException;

import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.WebSocketSessionDecorator;

/**
 * {@link WebSocketSessionDecorator} allowing to get the last sent message size.
 *
 */
public class MonitoredWebSocketSessionDecorator extends WebSocketSessionDecorator {

  /** The size of the last sent message */
  protected Integer lastMessageSize;

  /**
   * Constructs a new {@link MonitoredWebSocketSessionDecorator}.
   *
   * @param delegate the WebSocket session to wrap
   */
  public MonitoredWebSocketSessionDecorator(WebSocketSession delegate) {
    super(delegate);
  }

  @Override
  public void sendMessage(WebSocketMessage<?> message) throws IOException {
    // The size is recorded before sending, so it reflects the last attempted message even if the
    // send throws.
    lastMessageSize = message.getPayloadLength();
    getDelegate().sendMessage(message);
  }

  /**
   * Null until the first message is sent through this decorator.
   */
  public Integer getLastMessageSize() {
    return lastMessageSize;
  }
}
