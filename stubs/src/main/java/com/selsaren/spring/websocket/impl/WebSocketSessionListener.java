// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.spring.websocket.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.quartetfs.tech.streaming.IStreamEvent;
import com.quartetfs.tech.streaming.IStreamListener;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.web.socket.TextMessage;

public class WebSocketSessionListener implements IStreamListener {
    private static final ObjectMapper JSON = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    WsSession session;

    public WebSocketSessionListener(WsSession session) {
        this.session = session;
    }

    /** Host side: sends the event as JSON in a text message through the session. */
    public void onEvent(IStreamEvent event) {
        try {
            session.session.sendMessage(new TextMessage(JSON.writeValueAsString(event)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
