// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.selsaren.pool;

import java.util.concurrent.ForkJoinPool;

public interface IPoolFactory {
    ForkJoinPool create(String name, int nbOfThreads);

    ForkJoinPool create(int parallelism, ForkJoinPool.ForkJoinWorkerThreadFactory factory);
}
