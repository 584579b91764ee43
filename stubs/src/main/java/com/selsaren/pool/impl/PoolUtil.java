// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.pool.impl;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

public class PoolUtil {
    /** Names the workers <name>-0, <name>-1, ... in the order the factory makes them. */
    public static PoolConfig createPoolConfig(String name, int nbOfThreads) {
        final AtomicInteger made = new AtomicInteger();
        return new PoolConfig(nbOfThreads, pool -> {
            ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            thread.setName(name + "-" + made.getAndIncrement());
            return thread;
        });
    }

    public static class PoolConfig {
        private final int parallelism;
        private final ForkJoinPool.ForkJoinWorkerThreadFactory factory;

        public PoolConfig(int parallelism, ForkJoinPool.ForkJoinWorkerThreadFactory factory) {
            this.parallelism = parallelism;
            this.factory = factory;
        }

        public int getParallelism() {
            return parallelism;
        }

        public ForkJoinPool.ForkJoinWorkerThreadFactory getFactory() {
            return factory;
        }
    }
}
