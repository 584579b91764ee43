// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.tech.streaming.impl;

import com.quartetfs.tech.streaming.IStreamEvent;
import com.quartetfs.tech.streaming.IStreamListener;
import com.quartetfs.tech.streaming.IStreamPublisher;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class StreamPublisher implements IStreamPublisher {
    protected Map<String, Set<IStreamListener>> streamListeners = new ConcurrentHashMap<>();

    public StreamPublisher() {
    }

    public void addListener(String publicationDomain, IStreamListener listener) {
        streamListeners.computeIfAbsent(publicationDomain, d -> new CopyOnWriteArraySet<>()).add(listener);
    }

    public void publish(String publicationDomain, IStreamEvent event) {
        streamListeners.getOrDefault(publicationDomain, Set.of()).forEach(listener -> listener.onEvent(event));
    }
}
