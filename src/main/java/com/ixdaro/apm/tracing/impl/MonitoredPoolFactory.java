/*
 * Plugin factory, registered under the MONITORED_POOL key, that creates TraceableQfsThreadPool
 * instances wherever an IPoolFactory is asked for a ForkJoinPool; both create methods pass the
 * same trailing arguments.
 */
package com.ixdaro.apm.tracing.impl;

import com.ixdaro.concurrent.tracing.impl.TraceableQfsThreadPool;
import com.selsaren.pool.IPoolFactory;
import com.selsaren.pool.impl.PoolUtil;
import com.quartetfs.fwk.QuartetPluginValue;
import com.quartetfs.fwk.types.impl.PluginValue;

import java.util.concurrent.ForkJoinPool;

/**
 * AP Monitor implementation of the pool factory
 *
 */
@QuartetPluginValue(intf = IPoolFactory.class)
public class MonitoredPoolFactory extends PluginValue implements IPoolFactory {
  /** Plugin key */
  protected static final String PLUGIN_KEY = "MONITORED_POOL";

  @Override
  public ForkJoinPool create(String name, int nbOfThreads) {
    // PoolUtil derives the parallelism and worker-thread factory from the name and thread count;
    // only those two settings reach the pool.
    final PoolUtil.PoolConfig config = PoolUtil.createPoolConfig(name, nbOfThreads);
    return new TraceableQfsThreadPool(config.getParallelism(),
        config.getFactory(),
        null,
        false);
  }

  @Override
  public ForkJoinPool create(
      final int parallelism,
      final ForkJoinPool.ForkJoinWorkerThreadFactory factory) {
    // The caller's parallelism and factory are used unchanged.
    return new TraceableQfsThreadPool(
        parallelism,
        factory,
        null,
        false);
  }

  @Override
  public String description() {
    return "The APM pool factory";
  }

  @Override
  public Object key() {
    // The plugin is looked up by this key.
    return PLUGIN_KEY;
  }

}
