/*
 * Builds QueryActionMonitor objects around a sync action that does nothing and checks the text
 * that start and stop return. The report gives the status with any failure and its root cause, and
 * the element count of the result. When enabled, it also gives GC and heap statistics with their
 * change between start and stop.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quartetfs.biz.pivot.query.impl.ActivePivotSyncUtils;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class QueryActionMonitorTest {

	private static final ActivePivotSyncUtils.IAction<Object, Void> ACTION = (version, nothing) -> null;

	/**
	 * Runs one monitor through start, setResult, setException and stop, and returns stop's report.
	 */
	private static String stopReport(Object result, Throwable failure) {
		final QueryActionMonitor monitor = new QueryActionMonitor("cube", ACTION, null, false, false);
		monitor.start();
		monitor.setResult(result);
		monitor.setException(failure);
		return monitor.stop();
	}

	@Test
	void theStopReportCountsElementsAndStatesAFailureWithOrWithoutItsRootCause() {
		// An empty list counts 0 elements and a non-collection result gives n/a. A cause is
		// appended as the root cause, with its simple class name.
		final String empty = stopReport(List.of(), null);
		assertTrue(empty.contains("Status: completed OK, ") && empty.contains("[NbElements: 0]"), empty);
		assertTrue(stopReport("text", null).contains("[NbElements: n/a]"));
		assertTrue(stopReport(null, new IllegalStateException("bad")).contains("Status: completed KO [(IllegalStateException) bad], "));
		assertTrue(stopReport(null, new IllegalStateException("bad", new IOException("disk lost")))
				.contains("Status: completed KO [(IllegalStateException) bad ... caused by root cause: (IOException) disk lost], "));
	}

	@Test
	void theStopReportShowsTheStopMemorySnapshotAndItsChangeSinceTheStart() {
		// With the fourth argument true, start already returns GC and heap statistics, as the
		// pattern checks.
		final QueryActionMonitor monitor = new QueryActionMonitor("cube", ACTION, null, true, false);
		final String start = monitor.start();
		assertTrue(start.matches(".*GC stats: \\S.*, Heap stats: \\[used=\\d+MB; committed=\\d+MB; max=-?\\d+MB\\]"), start);
		// Forces a collection so that at least one collector count must grow between start and
		// stop.
		System.gc();
		final String stop = monitor.stop();
		// every collection count only grows, and the collection forced in between shows as a positive change
		final Matcher counts = Pattern.compile("count=(\\d+)\\(diff=(-?\\d+)\\)").matcher(stop);
		boolean grown = false;
		while (counts.find()) {
			assertFalse(counts.group(2).startsWith("-"), stop);
			grown |= Long.parseLong(counts.group(2)) > 0;
			// The start count is stop's count minus the diff: count=7(diff=2) in stop requires
			// count=5; in start.
			assertTrue(start.contains("count=" + (Long.parseLong(counts.group(1)) - Long.parseLong(counts.group(2))) + ";"), stop);
		}
		assertTrue(grown, stop);
	}
}
