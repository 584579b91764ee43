/*
 * Checks the executor the registry creates for the queries service. It wraps each pivot action and
 * each map query call, logging start and stop lines with the action, pivot and context values,
 * plus result sizes. A failure gets a warning and is rethrown as a ServiceException. Logging is
 * switched on through the monitor of a host queries service that holds this executor, and the same
 * monitor's statistics are checked after the calls.
 */
package com.ixdaro.apm.pivot.webservices.core.impl;

import io.vallarel.observability.MonitoringContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quartetfs.biz.pivot.IActivePivotManager;
import com.quartetfs.biz.pivot.IActivePivotVersion;
import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.query.IMapGetAggregatesQuery;
import com.quartetfs.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.quartetfs.biz.pivot.webservices.IQueriesExecutor;
import com.quartetfs.biz.pivot.webservices.impl.QueriesService;
import com.quartetfs.biz.pivot.webservices.impl.QueriesServiceMonitor;
import com.quartetfs.fwk.Registry;
import com.quartetfs.pivot.mdx.meta.IMdxCube;
import com.selsaren.fwk.services.ServiceException;
import io.vallarel.observability.LogCapture;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.function.BiFunction;

class MonitoredQueriesExecutorTest {

	/**
	 * Wraps a lambda as a pivot action whose toString is the given name, which the log prints as
	 * the Query.
	 */
	private static <C> ActivePivotSyncUtils.IAction<Object, C> action(String name, BiFunction<IActivePivotVersion, C, Object> body) {
		return new ActivePivotSyncUtils.IAction<>() {
			@Override
			public Object execute(IActivePivotVersion pivotVersion, C context) {
				return body.apply(pivotVersion, context);
			}

			@Override
			public String toString() {
				return name;
			}
		};
	}

	@Test
	void theRegistryExecutorLogsCountsAndWrapsEachActionAndMapQuery() {
		MonitoringContext.fillRegistry();
		final IMdxCube cube = new IMdxCube() {};
		// Only the id "cube" resolves, to the empty cube below. The results show that the
		// version's id is "cube" and that the context handed to the actions is this cube.
		final IActivePivotManager manager = pivotId -> "cube".equals(pivotId) ? cube : null;
		final IQueriesExecutor executor = Registry.create(IQueriesExecutor.class, manager);
		// The double space in this text is collapsed to one in the logged context values.
		final IContextValue timeZone = new IContextValue() {
			@Override
			public String toString() {
				return "TimeZone:  UTC";
			}
		};
		assertInstanceOf(MonitoredQueriesExecutor.class, executor);
		// the host's queries service keeps its switches and counts in its executor's monitor
		final QueriesService host = new QueriesService();
		host.queriesExecutor = executor;
		final QueriesServiceMonitor monitor = host.getMonitor();
		// Switching logging on through the host's monitor is what makes the executor write the
		// lines captured below.
		monitor.setLogging(true);

		try (LogCapture log = LogCapture.of(MonitoredQueriesExecutor.class.getPackageName())) {
			// Three overloads run: action then context values, action alone, and context values
			// then action. The pair result has two elements and the others one, which matches the
			// NbElements lines.
			assertEquals(List.of("cube", 2), executor.executeActionContextually("cube", action("pair", (v, none) -> List.of(v.getId(), 2)), List.of(timeZone)));
			assertEquals(List.of(cube), executor.executeAction("cube", action("onCube", (v, c) -> List.of(c))));
			assertEquals(List.of(cube), executor.executeActionContextually("cube", List.of(timeZone), action("onCubeInZone", (v, c) -> List.of(c))));
			// The ServiceException message is the failure's own message followed by its root
			// cause's class and message.
			final ServiceException e = assertThrows(ServiceException.class, () -> executor.executeActionContextually("cube",
					action("broken", (v, none) -> { throw new IllegalStateException("broken", new IOException("disk lost")); }), List.of()));
			assertTrue(e.getMessage().startsWith("broken ... caused by root cause: (IOException) disk lost"), e.getMessage());
			final IMapGetAggregatesQuery mapQuery = MonitoredQueriesServiceTest.query(IMapGetAggregatesQuery.class, "cube");
			// The map query body List::of returns the query itself in a one-element list.
			assertEquals(List.of(mapQuery), executor.executeMapQuery(mapQuery, List::of));

			final String text = log.text();
			assertTrue(text.contains("[QUERIES_SVC_REQUEST_START] Action: QueryAction [Pivot: cube; Query: pair; ContextValues: TimeZone: UTC], Status: in progress"), text);
			assertTrue(text.contains("[QUERIES_SVC_REQUEST_STOP] Action: QueryAction [Pivot: cube; Query: pair; ContextValues: TimeZone: UTC], Status: completed OK"
					+ ", CompletionTime: "), text);
			assertTrue(text.contains("Result: [NbElements: 2]"), text);
			assertTrue(text.contains("Query: onCube; ContextValues: ], Status: completed OK"), text);
			assertTrue(text.contains("Query: onCubeInZone; ContextValues: TimeZone: UTC], Status: completed OK"), text);
			assertTrue(text.contains("Result: [NbElements: 1]"), text);
			assertTrue(text.contains("WARN QUERIES_SVC_EXCEPTION ExceptionMsg: broken ... caused by root cause: (IOException) disk lost"), text);
			assertTrue(text.contains("Query: broken; ContextValues: ], Status: completed KO [(ServiceException) broken"), text);
			assertTrue(text.contains("QUERIES_SVC_REQUEST_START Start processing the map query call"), text);
			assertTrue(text.contains("QUERIES_SVC_REQUEST_STOP Finished processing the map query call"), text);
			// Eleven events: a start and a stop for each of the four actions, one warning for the
			// failure, and a start and a stop for the map query.
			assertEquals(4 * 2 + 1 + 2, log.events().size());
		}
		final QueriesServiceMonitor.IQueriesServiceStatistics statistics = monitor.getStatistics();
		// Processed exceeds successful by one, the broken action being the only failure. The one
		// aggregate query was processed and succeeded.
		assertEquals(List.of(4L, 3L, 1L, 1L), List.of(statistics.getProcessedQueriesTotalCount(), statistics.getSuccessfulQueriesTotalCount(),
				statistics.getProcessedAggregateQueriesCount(), statistics.getSuccessfulAggregateQueriesCount()));
	}
}
