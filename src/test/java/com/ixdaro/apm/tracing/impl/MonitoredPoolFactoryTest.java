/*
 * Fills the host registry under the monitoring profile and takes the pool factory registered as
 * "MONITORED_POOL", then checks both of its ways to build a pool: by name and thread count, and by
 * parallelism and worker-thread factory. Both pools must be TraceableQfsThreadPool instances with
 * the requested parallelism. The named pool must name its workers after itself, and the other must
 * run work on threads from the given factory.
 */
package com.ixdaro.apm.tracing.impl;

import io.vallarel.observability.MonitoringContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.concurrent.tracing.impl.TraceableQfsThreadPool;
import com.quartetfs.fwk.Registry;
import com.selsaren.pool.IPoolFactory;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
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
			final Set<String> names = ConcurrentHashMap.newKeySet();
			// Each task counts down and then waits on the same latch, so all three can finish only
			// when three workers run at once; this forces the pool to start every thread whose
			// name is checked below.
			final CountDownLatch allBusy = new CountDownLatch(3);
			for (int i = 0; i < 3; i++) {
				named.submit(() -> {
					names.add(Thread.currentThread().getName());
					allBusy.countDown();
					return allBusy.await(10, TimeUnit.SECONDS);
				});
			}
			assertTrue(allBusy.await(10, TimeUnit.SECONDS));
			assertEquals(Set.of("cube-pool-0", "cube-pool-1", "cube-pool-2"), names);
			assertInstanceOf(TraceableQfsThreadPool.class, custom);
			assertEquals(2, custom.getParallelism());
			assertEquals("custom", custom.submit(() -> Thread.currentThread().getName()).get());
		} finally {
			named.shutdownNow();
			custom.shutdownNow();
		}
	}
}
