// Plain stand-in for the host's class: only the members the plug-in uses.
package com.ixdaro.concurrent.tracing.impl;

import java.util.concurrent.ForkJoinPool;

public class TraceableQfsThreadPool extends ForkJoinPool {
    public TraceableQfsThreadPool(int parallelism, ForkJoinPool.ForkJoinWorkerThreadFactory factory,
            Thread.UncaughtExceptionHandler handler, boolean asyncMode) {
        super(parallelism, factory, handler, asyncMode);
    }
}
