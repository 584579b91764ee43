// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.spring.websocket.impl;

import com.quartetfs.tech.streaming.IStreamListener;

class WebSocketSessionListener implements IStreamListener {
    WsSession session;

    WebSocketSessionListener(WsSession session) {
        this.session = session;
    }
}
