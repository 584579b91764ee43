// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.spring.websocket.impl;

import com.quartetfs.fwk.serialization.SerializerException;
import com.selsaren.pivot.json.query.JsonStreamingRequest;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class QueryWebSocketEndPoint extends TextWebSocketHandler {
    private final Map<String, StringBuilder> currentMessageBySession = new ConcurrentHashMap<>();

    public Map<String, StringBuilder> getCurrentMessageBySession() {
        return currentMessageBySession;
    }

    public JsonStreamingRequest<?> parseAction(String message) {
        return new JsonStreamingRequest<>();
    }

    public void dispatchMessage(WebSocketSession session, String message, StreamIds streamIds,
            JsonStreamingRequest<?> actionRequest) throws SerializerException {
    }

    public void sendError(WebSocketSession session, String streamId, String queryId, Throwable error) {
        try {
            session.sendMessage(new TextMessage(String.valueOf(error.getMessage())));
        } catch (IOException e) {
        }
    }

    public static class StreamIds {
        public StreamIds() {
        }

        public String getStreamId() {
            return null;
        }

        public String getQueryId() {
            return null;
        }
    }
}
