package com.ixdaro.apm.pivot.monitoring.jmx.impl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Abstract implementation of ICacheMonitoringBean, which actively updates the cache
 *
 */
public abstract class AActiveCacheMonitoringBean extends ACacheMonitoringBean implements AutoCloseable {

	/** The cache updating task to be scheduled */
	protected final UpdateCacheTask updateTask;

	/** The scheduler to schedule the updating of the cache */
	protected final ScheduledExecutorService scheduler;

	/** The future, scheduled on the scheduler */
	protected volatile ScheduledFuture<?> updateFuture;

	/**
	 * Constructor
	 *
	 * @param cacheTimeout cache Timeout in milliseconds
	 * @param threadName the name of the thread to run cache update on
	 */
	protected AActiveCacheMonitoringBean(final long cacheTimeout, final String threadName) {
		super(cacheTimeout);
		this.updateTask = new UpdateCacheTask();
		this.scheduler = createScheduler(threadName);
		// Scheduling starts before subclass constructors finish, but the first update() only fires
		// after the 10 000 ms initial delay.
		this.updateFuture = scheduleUpdateTask();
	}

	/**
	 * Create the scheduler with the thread name, as a daemon thread
	 *
	 * @param threadName the name for the scheduler thread
	 * @return the created scheduler
	 */
	protected ScheduledExecutorService createScheduler(final String threadName) {
		final ThreadFactory threadFactory = r -> {
			final Thread t = new Thread(null, r, threadName);
			// Daemon, so the scheduler thread never keeps the JVM alive when close() is not
			// called.
			t.setDaemon(true);
			return t;
		};
		return Executors.newSingleThreadScheduledExecutor(threadFactory);
	}


	/**
	 * @return the future that describes the planned execution of the update cache task
	 */
	protected ScheduledFuture<?> scheduleUpdateTask() {
		// First run after 10 s, then every cacheTimeout ms; scheduleAtFixedRate throws on a
		// cacheTimeout of zero or less.
		return this.scheduler.scheduleAtFixedRate(this.updateTask, 10_000, this.cacheTimeout, TimeUnit.MILLISECONDS);
	}

	/** {@inheritDoc} */
	@Override
	public void setCacheTimeout(final long cacheTimeout) {
		// Refused before anything changes, so the current schedule keeps running.
		if (cacheTimeout <= 0) {
			throw new IllegalArgumentException("Cache timeout must be positive: " + cacheTimeout);
		}
		this.cacheTimeout = cacheTimeout;
		// cancel(true) may interrupt an update in progress, and the new schedule again waits 10 s
		// before its first run.
		this.updateFuture.cancel(true);
		this.updateFuture = scheduleUpdateTask();
	}

	/**
	 * Task used to update the Cache Status
	 *
	 */
	class UpdateCacheTask implements Runnable {
		UpdateCacheTask() {
			// do nothing
		}
		/** {@inheritDoc} */
		@Override
		public void run() {
			AActiveCacheMonitoringBean.this.update();
			// Set only after update() returns; if update() throws, the timestamp stays put and the
			// periodic schedule stops.
			AActiveCacheMonitoringBean.this.lastCacheTime = System.currentTimeMillis();
		}
	}

	@Override
	public void close() {
		if (this.scheduler != null) {
			// Lets a running update finish; periodic runs are not started again after shutdown.
			this.scheduler.shutdown();
		}
	}
}
