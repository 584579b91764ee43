package com.ixdaro.apm.websocket.impl;

import com.ixdaro.annotations.InternalApi;
import com.selsaren.spring.websocket.IWebsocketSessionFactory;
import com.selsaren.spring.websocket.impl.WsSession;
import com.quartetfs.fwk.QuartetType;

import org.springframework.web.socket.WebSocketSession;

/**
 *
 * A factory that produces an instance of {@link WsSession} implementation that includes websocket session monitoring features.
 */
@QuartetType(
		description = "Traceable websocket session factory",
		intf = IWebsocketSessionFactory.class)
@InternalApi(since = "6.0.7")
public class MonitoredWebsocketSessionFactory implements IWebsocketSessionFactory{
  
  /**
   * Creates a new instance of {@link MonitoredWsSession} that is a wrapper around the original {@link WebSocketSession}
   * added with the capability of collecting statistics about the exchanges going through the session.
   * 
   * @param session
   *          websocket to wrap
   */
  @Override
  public WsSession createWsSession(WebSocketSession session) {
    // Every session is wrapped by MonitoredWsSession, so the size of the last message sent through
    // it can be read back.
    return new MonitoredWsSession(session);
  }
}
