// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.selsaren.spring.websocket;

import com.selsaren.spring.websocket.impl.WsSession;

import org.springframework.web.socket.WebSocketSession;

public interface IWebsocketSessionFactory {
    WsSession createWsSession(WebSocketSession session);
}
