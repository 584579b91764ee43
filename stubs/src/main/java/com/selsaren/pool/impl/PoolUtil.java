// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.pool.impl;

import java.util.concurrent.ForkJoinPool;

public class PoolUtil {
    public static PoolConfig createPoolConfig(String name, int nbOfThreads) {
        return new PoolConfig(nbOfThreads, ForkJoinPool.defaultForkJoinWorkerThreadFactory);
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
