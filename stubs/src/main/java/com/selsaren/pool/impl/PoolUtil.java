// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.pool.impl;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

public class PoolUtil {
    public static PoolConfig createPoolConfig(String name, int nbOfThreads) {
        return new PoolConfig(nbOfThreads, pool -> {
            ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            thread.setName(name + "-" + thread.getPoolIndex());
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
