package com.ixdaro.apm.tracing.impl;

import io.vallarel.observability.MonitoringContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.concurrent.tracing.impl.TraceableQfsThreadPool;
import com.quartetfs.fwk.Registry;
import com.selsaren.pool.IPoolFactory;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import org.junit.jupiter.api.Test;

class MonitoredPoolFactoryTest {

	@Test
	void poolsByNameAndThreadsOrByParallelismAndFactoryRunSubmittedWork() throws Exception {
		MonitoringContext.fillRegistry();
		final IPoolFactory factory = Registry.getExtendedPluginValue(IPoolFactory.class, "MONITORED_POOL").create();
		final ForkJoinPool named = factory.create("cube-pool", 3);
		final ForkJoinPool custom = factory.create(2, pool -> {
			final ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
			thread.setName("custom");
			return thread;
		});
		try {
			assertInstanceOf(TraceableQfsThreadPool.class, named);
			assertEquals(3, named.getParallelism());
			assertTrue(named.submit(() -> Thread.currentThread().getName()).get().startsWith("cube-pool-"));
			assertInstanceOf(TraceableQfsThreadPool.class, custom);
			assertEquals(2, custom.getParallelism());
			assertEquals("custom", custom.submit(() -> Thread.currentThread().getName()).get());
		} finally {
			named.shutdownNow();
			custom.shutdownNow();
		}
	}
}
