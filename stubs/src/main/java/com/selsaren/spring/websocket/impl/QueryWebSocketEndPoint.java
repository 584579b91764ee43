// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.spring.websocket.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quartetfs.fwk.serialization.SerializerException;
import com.selsaren.pivot.json.query.JsonStreamingRequest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class QueryWebSocketEndPoint extends TextWebSocketHandler {
    private final Map<String, StringBuilder> currentMessageBySession = new ConcurrentHashMap<>();
    /** Host side: the handler of each request action. */
    private final Map<String, BiConsumer<WebSocketSession, JsonStreamingRequest<?>>> handlers = new ConcurrentHashMap<>();

    /** Host side: gives the endpoint the handler of an action. */
    public void addHandler(String action, BiConsumer<WebSocketSession, JsonStreamingRequest<?>> handler) {
        handlers.put(action, handler);
    }

    public Map<String, StringBuilder> getCurrentMessageBySession() {
        return currentMessageBySession;
    }

    @Override
    public boolean supportsPartialMessages() {
        return true;
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        currentMessageBySession.put(session.getId(), new StringBuilder());
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        currentMessageBySession.remove(session.getId());
    }

    public JsonStreamingRequest<?> parseAction(String message) {
        try {
            return new ObjectMapper().readValue(message, JsonStreamingRequest.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void dispatchMessage(WebSocketSession session, String message, StreamIds streamIds,
            JsonStreamingRequest<?> actionRequest) throws SerializerException {
        streamIds.streamId = actionRequest.getStreamId();
        streamIds.queryId = actionRequest.getQueryId();
        final BiConsumer<WebSocketSession, JsonStreamingRequest<?>> handler = handlers.get(actionRequest.getAction());
        if (handler == null) {
            throw new IllegalArgumentException("Unknown action " + actionRequest.getAction());
        }
        handler.accept(session, actionRequest);
    }

    public void sendError(WebSocketSession session, String streamId, String queryId, Throwable error) {
        try {
            session.sendMessage(new TextMessage("error " + streamId + " " + queryId + ": " + error.getMessage()));
        } catch (IOException e) {
        }
    }

    public static class StreamIds {
        private String streamId;
        private String queryId;

        public StreamIds() {
        }

        public String getStreamId() {
            return streamId;
        }

        public String getQueryId() {
            return queryId;
        }
    }
}
