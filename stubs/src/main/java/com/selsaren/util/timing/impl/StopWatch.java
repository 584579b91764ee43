// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.util.timing.impl;

import com.selsaren.graph.impl.VisitException;
import com.selsaren.util.timing.ITimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class StopWatch {
    protected Set<String> pureSums = ConcurrentHashMap.newKeySet();
    private final TimerGraph graph = new TimerGraph();
    protected ITimerGraph timers = graph;

    private final Map<String, Long> startTimes = new HashMap<>();

    public StopWatch() {
    }

    public synchronized void setPureSum(String name) {
        pureSums.add(name);
        graph.timer(name);
    }

    public synchronized void setChild(String child, String parent) {
        graph.timer(child);
        graph.timer(parent);
        graph.edges.computeIfAbsent(parent, p -> new LinkedHashMap<>()).put(child, parent);
    }

    public synchronized void start(String name) {
        graph.timer(name);
        startTimes.put(name, System.nanoTime());
    }

    public synchronized void stop(String name) {
        final long now = System.nanoTime();
        final Long start = startTimes.remove(name);
        if (start == null) {
            throw new IllegalStateException("Timer " + name + " was not started");
        }
        final Timer timer = graph.timer(name);
        timer.duration += now - start;
        timer.count++;
    }

    public void iterateOnTimers(BiConsumer<Object, ITimer> callback) throws VisitException {
        final ArrayList<Map.Entry<String, Timer>> entries;
        synchronized (this) {
            entries = new ArrayList<>(graph.timers.entrySet());
        }
        for (Map.Entry<String, Timer> entry : entries) {
            callback.accept(entry.getKey(), entry.getValue());
        }
    }

    protected synchronized long getCumulatedDuration(String name) {
        if (pureSums.contains(name)) {
            long sum = 0;
            for (String child : timers.getEdgesFrom(name).keySet()) {
                sum += getCumulatedDuration(child);
            }
            return sum;
        }
        final ITimer timer = timers.get(name);
        return timer == null ? 0 : timer.getCumulatedDuration();
    }

    protected synchronized long getCumulatedCount(String name) {
        final ITimer timer = timers.get(name);
        return timer == null ? 0 : timer.getCount();
    }

    protected String prettyPrintNs(long ns, boolean alignRight) {
        return String.format(Locale.ROOT, "%.3f ms", ns / 1_000_000d);
    }

    protected String prettyPrintCount(long count) {
        return Long.toString(count);
    }

    public interface ITimerGraph {
        Map<String, ?> getEdgesFrom(String name);

        ITimer get(String name);
    }

    private final class TimerGraph implements ITimerGraph {
        private final Map<String, Timer> timers = new LinkedHashMap<>();
        private final Map<String, Map<String, String>> edges = new HashMap<>();

        Timer timer(String name) {
            return timers.computeIfAbsent(name, n -> new Timer());
        }

        @Override
        public Map<String, ?> getEdgesFrom(String name) {
            synchronized (StopWatch.this) {
                final Map<String, String> children = edges.get(name);
                return children == null ? Collections.emptyMap() : new LinkedHashMap<>(children);
            }
        }

        @Override
        public ITimer get(String name) {
            synchronized (StopWatch.this) {
                return timers.get(name);
            }
        }
    }

    private static final class Timer implements ITimer {
        private volatile long duration;
        private volatile long count;

        @Override
        public long getCount() {
            return count;
        }

        @Override
        public long getCumulatedDuration() {
            return duration;
        }
    }
}
