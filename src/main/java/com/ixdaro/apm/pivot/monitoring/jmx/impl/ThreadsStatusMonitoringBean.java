package com.ixdaro.apm.pivot.monitoring.jmx.impl;

import com.ixdaro.apm.pivot.monitoring.impl.AActionMonitor;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.atomic.LongAdder;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;

/**
 * This class is used to monitor the global threads statuses (blocked, running, waiting) of the system.
 * These statuses can be accessible from JMX.
 * Additionally, it logs in a dedicated log structured appender the details of the threads in state BLOCKED.
 *
 */
public class ThreadsStatusMonitoringBean extends AActiveCacheMonitoringBean {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(ThreadsStatusMonitoringBean.class);

	/** Specific logger for logging blocked thread */
	private static final Logger BLOCKED_THREAD_LOGGER = LoggerFactory.getLogger("com.ixdaro.apm.thread.blocked");

	/** Name for the Thread on which the caches are updated */
	private static final String CACHE_UPDATE_THREAD_NAME = "ThreadsStatusMonitoring";

	/**
	 * Max depth for the stack printed in the logs, when a thread is block.
	 */
	private static final int MAX_STACKTRACE_DEPTH = 50;

	/** Root of the thread group hierarchy, used to enumerate all threads */
	protected final ThreadGroup rootThreadGroup;

	/** Thread status counters */
	protected volatile long blockedThreadCount = 0;
	protected volatile long waitingThreadCount = 0;
	protected volatile long runningThreadCount = 0;

	/** Last update time */
	protected volatile long lastUpdateTime = System.currentTimeMillis();

	/**
	 * Constructor
	 *
	 * @param cacheTimeout the time to wait between two cache refreshes, in milliseconds
	 */
	public ThreadsStatusMonitoringBean(final long cacheTimeout) {
		super(cacheTimeout, CACHE_UPDATE_THREAD_NAME);

		// Walk up from the constructing thread's group to the root, so enumerate() can reach every
		// thread rather than one subtree.
		ThreadGroup grp = Thread.currentThread().getThreadGroup();
		ThreadGroup parent;

		// getParent() returns null only at the root group.
		while ((parent = grp.getParent()) != null) {
			grp = parent;
		}
		this.rootThreadGroup = grp;
	}


	@Override
	protected void update() {
		// Fresh counters each pass, so nothing from the previous pass is carried over.
		final LongAdder newBlockedThreadCounter = new LongAdder();
		final LongAdder newWaitingThreadCounter = new LongAdder();
		final LongAdder newRunningThreadCounter = new LongAdder();
		// getAllThreads() pads the array with nulls, which must be dropped before getState().
		Arrays.stream(getAllThreads()).filter(Objects::nonNull).forEach(thread -> {
			// TIMED_WAITING, NEW and TERMINATED threads fall in none of the three counts, so the
			// counts can sum to less than the thread total.
			switch (thread.getState()) {
				case BLOCKED:
					newBlockedThreadCounter.increment();

					// log the details when we face a thread locked by another thread
					logBlockedThreadDetails(thread);

					break;
				case WAITING:
					newWaitingThreadCounter.increment();
					break;
				case RUNNABLE:
					newRunningThreadCounter.increment();
					break;
				default:
					break;
			}
		});

		final long newBlockedThreadCount = newBlockedThreadCounter.longValue();
		final long newWaitingThreadCount = newWaitingThreadCounter.longValue();
		final long newRunningThreadCount = newRunningThreadCounter.longValue();

		// we only log if one of the thread status count values has changed since last iteration.
		if (this.blockedThreadCount != newBlockedThreadCount
			|| this.waitingThreadCount != newWaitingThreadCount
			|| this.runningThreadCount != newRunningThreadCount) {
			// Logs only on change, so a steady state prints nothing; the time shown is the
			// previous pass, not the previous change.
			LOGGER.info("Threads' status has been updated: blocked[{}->{}], waiting[{}->{}], tunning[{}->{}] (previous update was recorded at {})",
				this.blockedThreadCount, newBlockedThreadCount,
				this.waitingThreadCount, newWaitingThreadCount,
				this.runningThreadCount, newRunningThreadCount,
				new Date(this.lastUpdateTime));
		}
		this.waitingThreadCount = newWaitingThreadCount;
		this.blockedThreadCount = newBlockedThreadCount;
		this.runningThreadCount = newRunningThreadCount;
		// Updated on every pass, even when no count changed.
		this.lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * This little hack is needed to make sure the Thread array won't be too small.
	 * Indeed, if the array is not large enough some thread won't be stored.
	 *
	 * @return The array of all threads running currently, possibly padded with null entries
	 */
	private Thread[] getAllThreads() {
		// Starts at twice the live thread count to leave room for threads started meanwhile; 40
		// live threads gives 80 slots.
		Thread[] threads = new Thread[ManagementFactory.getThreadMXBean().getThreadCount() * 2];
		// A full array may mean threads were dropped, so the size doubles until enumerate() leaves
		// a slot empty: 80, then 160.
		while (this.rootThreadGroup.enumerate(threads, true) == threads.length) {
			threads = new Thread[threads.length * 2];
		}
		// Unused trailing slots stay null.
		return threads;
	}


	/**
	 * Logs all details about a thread
	 * @param blockedThread the thread in BLOCKED status
	 */
	private void logBlockedThreadDetails(final Thread blockedThread) {
		// Rechecked because the thread may have left BLOCKED since update() read its state.
		if (blockedThread != null && blockedThread.getState() == Thread.State.BLOCKED) {
			try {
				final StringBuilder sb = new StringBuilder();

				sb.append("Thread ").append(blockedThread.getName()).append(" (id=").append(blockedThread.getId()).append(") is found to be in BLOCK state");
				sb.append(System.lineSeparator());
				sb.append("--------------------------------------------");
				sb.append(System.lineSeparator());

				sb.append("Blocked thread: ");
				sb.append(System.lineSeparator());
				final ThreadMXBean jvmThreadMxBean = ManagementFactory.getThreadMXBean();
				// Captures locked monitors and synchronizers too. Null if the thread has ended since,
				// and the exception that follows lands in the catch below.
				final ThreadInfo blockedThreadInfo = jvmThreadMxBean.getThreadInfo(new long[]{blockedThread.getId()}, true, true, MAX_STACKTRACE_DEPTH)[0];
				appendThreadInfoToStringBuilder(sb, blockedThreadInfo);

				// the lock may have no owner, in which case the owner id is -1
				final long lockOwnerId = blockedThreadInfo.getLockOwnerId();
				if (lockOwnerId != -1) {
					sb.append("Lock owner thread: ");
					sb.append(System.lineSeparator());
					final ThreadInfo lockThreadInfo = jvmThreadMxBean.getThreadInfo(lockOwnerId, MAX_STACKTRACE_DEPTH);
					// Formatted with ThreadInfo.toString(), so its layout differs from the blocked
					// thread's block above.
					sb.append(lockThreadInfo.toString());
				} else {
					sb.append("The lock object is not owned by any thread. Object: ").append(blockedThreadInfo.getLockName());
				}

				/*
				 * general printing (should be taken care of by the loggers properties)
				 */
				BLOCKED_THREAD_LOGGER.info(sb.toString());
			} catch (final Exception e) {
				// The failure is logged and swallowed, so one thread's details cannot stop the
				// counting pass.
				BLOCKED_THREAD_LOGGER.warn(String.format("Unable to print the blocked thread details. (threadName=%s, threadId=%s)", blockedThread.getName(), blockedThread.getId()), e);
			}
		}
	}


	/**
	 * Utility methods to append a ThreadInfo to a StringBuilder
	 * @param sb the StringBuilder to append to.
	 * @param threadInfo the ThreadInfo whose description should be appended
	 */
	public void appendThreadInfoToStringBuilder(final StringBuilder sb, final ThreadInfo threadInfo) {
		// Builds a header, at most MAX_STACKTRACE_DEPTH frames with their locks, then any locked
		// synchronizers.
		sb.append("\"").append(threadInfo.getThreadName()).append("\"").append(" Id=").append(threadInfo.getThreadId()).append(" ").append(threadInfo.getThreadState());
		if (threadInfo.getLockName() != null) {
			sb.append(" on ").append(threadInfo.getLockName());
		}
		if (threadInfo.getLockOwnerName() != null) {
			sb.append(" owned by \"").append(threadInfo.getLockOwnerName()).append("\" Id=").append(threadInfo.getLockOwnerId());
		}
		if (threadInfo.isSuspended()) {
			sb.append(" (suspended)");
		}
		if (threadInfo.isInNative()) {
			sb.append(" (in native)");
		}
		sb.append(AActionMonitor.LINE_SEPARATOR);
		int i = 0;
		final StackTraceElement[] stackTrace = threadInfo.getStackTrace();
		// Bounded by MAX_STACKTRACE_DEPTH even when more frames were captured.
		while (i < stackTrace.length && i < MAX_STACKTRACE_DEPTH) {
			final StackTraceElement ste = stackTrace[i];
			sb.append("\tat ").append(ste.toString()).append(AActionMonitor.LINE_SEPARATOR);
			// The lock being blocked or waited on belongs to the top frame only.
			if (i == 0 && threadInfo.getLockInfo() != null) {
				final Thread.State ts = threadInfo.getThreadState();
				switch (ts) {
				case BLOCKED:
					sb.append("\t-  blocked on ").append(threadInfo.getLockInfo()).append(AActionMonitor.LINE_SEPARATOR);
					break;
				case WAITING:
				case TIMED_WAITING:
					sb.append("\t-  waiting on ").append(threadInfo.getLockInfo()).append(AActionMonitor.LINE_SEPARATOR);
					break;
				default:
					break;
				}
			}

			for (final MonitorInfo mi : threadInfo.getLockedMonitors()) {
				// Each monitor is printed under the frame that acquired it; monitors held below
				// the printed frames are not shown.
				if (mi.getLockedStackDepth() == i) {
					sb.append("\t-  locked ").append(mi).append(AActionMonitor.LINE_SEPARATOR);
				}
			}

			i++;
		}
		// Only reached when the captured stack has more frames than were printed.
		if (i < stackTrace.length) {
			sb.append("\t...").append(AActionMonitor.LINE_SEPARATOR);
		}

		final LockInfo[] locks = threadInfo.getLockedSynchronizers();
		if (locks.length > 0) {
			sb.append(AActionMonitor.LINE_SEPARATOR).append("\tNumber of locked synchronizers = ").append(locks.length).append(AActionMonitor.LINE_SEPARATOR);
			for (final LockInfo li : locks) {
				sb.append("\t- ").append(li).append(AActionMonitor.LINE_SEPARATOR);
			}
		}
		sb.append(AActionMonitor.LINE_SEPARATOR);
	}


	@Override
	public ObjectName getObjectName() throws MalformedObjectNameException {
		// Fixed name, so only one instance per MBean server.
		return AActionMonitor.createServiceObjectName("ThreadStatus");
	}

	// -- Getters -- //

	/**
	 * @return the number of threads in STATUS RUNNABLE at the time of the last cache update.
	 */
	@ManagedAttribute
	public long getRunningThreadCount() {
		// Value from the last update() pass; 0 until the first run, which comes after the 10 s
		// initial delay.
		return this.runningThreadCount;
	}

	/**
	 * @return the number of threads in STATUS BLOCKED at the time of the last cache update.
	 */
	@ManagedAttribute
	public long getBlockedThreadCount() {
		return this.blockedThreadCount;
	}

	/**
	 * @return the number of threads in STATUS WAITING at the time of the last cache update.
	 */
	@ManagedAttribute
	public long getWaitingThreadCount() {
		return this.waitingThreadCount;
	}
}
