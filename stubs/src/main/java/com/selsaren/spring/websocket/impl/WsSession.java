// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.spring.websocket.impl;

import org.springframework.web.socket.WebSocketSession;

public class WsSession {
    protected WebSocketSession session;

    public WsSession(WebSocketSession session) {
        this.session = session;
    }
}
