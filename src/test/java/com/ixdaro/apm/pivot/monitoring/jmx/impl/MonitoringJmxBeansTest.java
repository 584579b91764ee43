/*
 * Starts the monitoring context and checks, through the platform MBean server, the beans it
 * exports under com.ixdaro. It reads attributes and invokes setters and enable operations on the
 * queries, data-load timing and thread status beans. A thread kept BLOCKED on a lock the test
 * holds lets the thread status update find it and log it with its lock owner.
 */
package com.ixdaro.apm.pivot.monitoring.jmx.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.apm.pivot.query.impl.QueryMonitoringHelper;
import io.vallarel.observability.LogCapture;
import io.vallarel.observability.MonitoringContext;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

class MonitoringJmxBeansTest {

	/**
	 * Every bean name shares the domain and type; only node1 differs.
	 */
	private static ObjectName name(String node) throws Exception {
		return new ObjectName("com.ixdaro:node1=" + node + ",type=Monitoring");
	}

	@Test
	void theContextExportsTheMonitoringBeans() throws Exception {
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		final Object lock = new Object();
		// Its body only enters the lock, so it blocks while the test holds the lock and ends as
		// soon as the lock is released.
		final Thread blocked = new Thread(() -> {
			synchronized (lock) {
				// nothing
			}
		}, "blocked-by-test");
		// The cache timeout property reappears as the thread bean's CacheTimeout attribute.
		try (AnnotationConfigApplicationContext context = MonitoringContext.start(
				Map.of("ixdaro.apm.jmx.thread.status.cache.timeout", 5000), c -> {});
				LogCapture log = LogCapture.of(ThreadsStatusMonitoringBean.class);
				LogCapture blockedLog = LogCapture.of("com.ixdaro.apm.thread.blocked")) {
			assertTrue(server.isRegistered(name("DirectChunkAllocator")));

			final ObjectName queries = name("QueriesStatus");
			// The threshold starts at 60000, and the setter is invoked with a long signature.
			assertEquals(60000L, server.getAttribute(queries, "LongRunningQueryThreshold"));
			server.invoke(queries, "setLongRunningQueryThreshold", new Object[] {5L}, new String[] {"long"});
			assertEquals(5L, server.getAttribute(queries, "LongRunningQueryThreshold"));
			// RunningQueryCount is exposed as a long, so the helper's int count is widened to
			// compare.
			assertEquals((long) QueryMonitoringHelper.getInstance().getRunningQueryCount(), server.getAttribute(queries, "RunningQueryCount"));
			assertEquals(QueryMonitoringHelper.getInstance().getQueryExecutedCount(), server.getAttribute(queries, "QueryCount"));
			// Uses the threshold of 5 just set.
			assertEquals(QueryMonitoringHelper.getInstance().getLongRunningQueryCount(5), server.getAttribute(queries, "LongRunningQueryCount"));

			final ObjectName timing = name("PrintDataLoadTimingEnabler");
			server.invoke(timing, "enablePrintDataLoadTiming", null, null);
			assertEquals(true, server.getAttribute(timing, "PrintDataLoadTiming"));
			assertTrue(PrintDataLoadTimingEnabler.getInstance().getPrintDataLoadTiming());
			server.invoke(timing, "disablePrintDataLoadTiming", null, null);
			assertEquals(false, server.getAttribute(timing, "PrintDataLoadTiming"));

			final ObjectName threads = name("ThreadStatus");
			assertEquals(5000L, server.getAttribute(threads, "CacheTimeout"));
			// The update runs while the lock is still held and after the thread has been spun
			// until BLOCKED, so the snapshot must see it blocked.
			synchronized (lock) {
				blocked.start();
				while (blocked.getState() != Thread.State.BLOCKED) {
					Thread.onSpinWait();
				}
				// what the scheduler runs 10 s after the start
				context.getBean(ThreadsStatusMonitoringBean.class).updateTask.run();
			}
			// The counts include at least the test's own blocked thread; other threads may add to
			// both counts.
			assertTrue((Long) server.getAttribute(threads, "BlockedThreadCount") >= 1);
			assertTrue((Long) server.getAttribute(threads, "RunningThreadCount") >= 1);
			// The line gives the blocked count before and after the update, 0 before it.
			assertTrue(log.text().startsWith("INFO Threads' status has been updated: blocked[0->"), log.text());
			assertTrue(blockedLog.text().contains("Thread blocked-by-test (id=" + blocked.getId() + ") is found to be in BLOCK state"), blockedLog.text());
			// The lock owner is the test thread, which held the lock during the update.
			assertTrue(blockedLog.text().contains("Lock owner thread: \n\"" + Thread.currentThread().getName() + "\""), blockedLog.text());
		} finally {
			// The thread ends once the lock is released, and join on a thread never started
			// returns at once.
			blocked.join();
		}
	}
}
