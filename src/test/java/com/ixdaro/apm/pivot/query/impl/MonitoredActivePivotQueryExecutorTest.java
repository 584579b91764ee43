/*
 * Runs queries of several kinds through the host's BASE query executor after the monitoring setup
 * and checks what MonitoredActivePivotQueryExecutor logs and counts. A monitored query logs a
 * start event and a stop event, both with markers. It raises the running count while it executes
 * and the executed count once it ends. Kinds that are not monitored log nothing and leave the
 * counts as they are, and a failure is logged as completed KO while the same exception reaches the
 * caller.
 */
package com.ixdaro.apm.pivot.query.impl;

import io.vallarel.observability.MonitoringContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.spi.ILoggingEvent;
import com.ixdaro.query.IAsyncAttachedQuery;
import com.quartetfs.biz.pivot.IActivePivotQueryExecutor;
import com.quartetfs.biz.pivot.ILocation;
import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.dto.CellSetDTO;
import com.quartetfs.biz.pivot.dto.DrillthroughResultDTO;
import com.quartetfs.biz.pivot.query.IDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IMDXDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.biz.pivot.query.impl.ActivePivotSyncActionQuery;
import com.quartetfs.biz.pivot.query.impl.GetAggregatesQuery;
import com.quartetfs.fwk.Registry;
import com.quartetfs.fwk.query.IQuery;
import com.quartetfs.pivot.mdx.ISelectExecutor;
import com.selsaren.query.impl.AggregatesRetrievalListTransporter;
import com.selsaren.query.impl.RetrieveAggregatesMessage;
import io.vallarel.observability.LogCapture;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

class MonitoredActivePivotQueryExecutorTest {

	/**
	 * The component is named getContent so that its accessor implements the interface method of
	 * that name.
	 */
	record Mdx(String getContent) implements IMDXQuery {
		public String getType() { return "MDXQuery"; }
		public List<? extends IContextValue> getContextValues() { return List.of(); }
		public boolean getCellsOnly() { return false; }
	}

	record MdxDrillthrough(String getContent) implements IMDXDrillthroughQuery {
		public String getType() { return "MDXDrillthroughQuery"; }
		public List<? extends IContextValue> getContextValues() { return List.of(); }
	}

	/**
	 * getMdx may be null, and the logged query then falls back to a description of the
	 * drillthrough.
	 */
	record Drillthrough(String getMdx) implements IDrillthroughQuery {
		public String getType() { return "DrillthroughQuery"; }
		public String getPivotId() { return "pivot"; }
		public Collection<ILocation> getLocations() { return List.of(); }
		public List<? extends IContextValue> getContextValues() { return List.of(); }
		public int getFirstResult() { return 0; }
		public int getMaxResults() { return 10; }
		public Collection<String> getMeasures() { return List.of("pnl.SUM"); }
	}

	/** The host's query executor, as the host obtains it after the plug-in's start. */
	static IActivePivotQueryExecutor executor() {
		// Fills the registry on each call so that BASE gives the monitored executor.
		MonitoringContext.fillRegistry();
		return Registry.getExtendedPluginValue(IActivePivotQueryExecutor.class, "BASE").create();
	}

	/**
	 * Wraps the callable as an async attached query and waits for it. Checked exceptions are
	 * wrapped in IllegalStateException, and runtime ones pass unchanged.
	 */
	static <T> T run(IQuery<?> query, Callable<T> execution) throws Exception {
		return executor().executeAsync(null, new IAsyncAttachedQuery<T>() {
			public IQuery<?> getOriginatingQuery() { return query; }
			public T execute() {
				try {
					return execution.call();
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}).get();
	}

	@Test
	void anMdxQueryIsLoggedAtStartAndStopAndCountedWhileRunning() throws Exception {
		final QueryMonitoringHelper helper = QueryMonitoringHelper.getInstance();
		final long executed = helper.getQueryExecutedCount();
		final CellSetDTO result = new CellSetDTO(List.of(), List.of());
		try (LogCapture log = LogCapture.of(MonitoredActivePivotQueryExecutor.class)) {
			// An array, so the lambda can report the running count seen during execution.
			final int[] runningDuringExecution = new int[1];
			// The text has a double space and a newline; the logs show it with each whitespace run
			// as one space.
			assertSame(result, run(new Mdx("SELECT  [Measures].[pnl.SUM]\n ON 0 FROM [Cube]"), () -> {
				runningDuringExecution[0] = helper.getRunningQueryCount();
				return result;
			}));
			assertEquals(1, runningDuringExecution[0]);
			assertEquals(0, helper.getRunningQueryCount());
			assertEquals(executed + 1, helper.getQueryExecutedCount());

			// The query id is the first 15 hex characters of the SHA-1 of the normalised text.
			final String id = DigestUtils.sha1Hex("SELECT [Measures].[pnl.SUM] ON 0 FROM [Cube]").substring(0, 15);
			final List<ILoggingEvent> events = log.events();
			// Exactly one start event and one stop event, with nothing in between.
			assertEquals(2, events.size());
			final String start = events.get(0).getMarkerList().toString(), stop = events.get(1).getMarkerList().toString();
			assertTrue(events.get(0).getFormattedMessage().startsWith("[QUERY_EXE_START] Action: Execute Query queryId=[" + id
					+ "], queryType=[MDXQuery], query=[SELECT [Measures].[pnl.SUM] ON 0 FROM [Cube]]"), log.text());
			assertTrue(start.contains("event_type=QUERY_EXE_START, query_id=" + id) && start.contains("query_status=in progress"), start);
			assertTrue(events.get(1).getFormattedMessage().contains("Status: completed OK"), log.text());
			// Markers the stop event must carry; the empty cell set gives a total reply size of 0.
			for (String marker : List.of("event_type=QUERY_EXE_STOP", "query_id=" + id, "query_type=MDXQuery", "query_exe_id=",
					"query_start_timestamp=", "query_total_reply_size=0", "query_status=completed OK", "query_completion_time=")) {
				assertTrue(stop.contains(marker), marker + " in " + stop);
			}
		}
	}

	@Test
	void eachMonitoredKindIsLoggedWithItsTypeAndQueryAndOtherQueriesAreNot() throws Exception {
		// The message's action is logged as its measures, its location's toString and its filter.
		final RetrieveAggregatesMessage message = new RetrieveAggregatesMessage(new AggregatesRetrievalListTransporter(
				List.<String[]>of(new String[] {"pnl.SUM"}), List.of(new ILocation() {
					public String toString() { return "EUR|2024"; }
				}), "noFilter"));
		// Insertion order keeps the cases in this order, and a null value marks a kind that must
		// log nothing.
		final Map<IQuery<?>, String> kinds = new LinkedHashMap<>();
		kinds.put(new MdxDrillthrough("DRILLTHROUGH SELECT FROM [Cube]"),
				"INFO queryType=[MDXDrillthroughQuery], query=[DRILLTHROUGH SELECT FROM [Cube]]");
		kinds.put(new Drillthrough("DRILLTHROUGH SELECT FROM [Cube] WHERE [Ccy].[EUR]"),
				"INFO queryType=[DrillthroughQuery], query=[DRILLTHROUGH SELECT FROM [Cube] WHERE [Ccy].[EUR]]");
		// Without an MDX text, the description is built from pivot id, location count, measures
		// and context values, not from the record's own toString.
		kinds.put(new Drillthrough(null), "INFO queryType=[DrillthroughQuery], query=[MonitoredActivePivotQueryExecutorTest.Drillthrough"
				+ "[pivotId=pivot,nbLocations=0,measures=[pnl.SUM],contextValues=[]]]");
		// A sync action query with a select executor is labelled MDX and logs the executor's text.
		kinds.put(new ActivePivotSyncActionQuery(new Object(), (ISelectExecutor) () -> "SELECT FROM [Cube]"),
				"INFO queryType=[ActivePivotSyncActionQuery[MDX]], query=[SELECT FROM [Cube]]");
		// An aggregates retrieval action is labelled with the message's class name and logged at
		// DEBUG rather than INFO.
		kinds.put(new ActivePivotSyncActionQuery(message.new QueryAction(), null),
				"DEBUG queryType=[ActivePivotSyncActionQuery[RetrieveAggregatesMessage]], query=[Measures[pnl.SUM] at Location[EUR|2024], noFilter]");
		kinds.put(new GetAggregatesQuery("pivot", List.of(), List.of("pnl.SUM"), List.of(), List.of()),
				"INFO queryType=[GetAggregatesQuery], query=[GetAggregatesQuery[pivotId=pivot,nbLocations=0,measureSelection=[pnl.SUM],"
						+ "additionalMeasures=[],contextValues=[]]]");
		// A query of another type, and a sync action whose second argument is not a select
		// executor, are run but not monitored.
		kinds.put((IQuery<Object>) () -> "OtherQuery", null);
		kinds.put(new ActivePivotSyncActionQuery(new Object(), "not a select"), null);

		for (Map.Entry<IQuery<?>, String> kind : kinds.entrySet()) {
			final long executed = QueryMonitoringHelper.getInstance().getQueryExecutedCount();
			try (LogCapture log = LogCapture.of(MonitoredActivePivotQueryExecutor.class)) {
				assertEquals("done", run(kind.getKey(), () -> "done"));
				// Cuts the text before queryId and from queryStartTimestamp on, leaving type and
				// query for comparison.
				final List<String> logged = log.events().stream().map(e -> e.getLevel() + " " + e.getFormattedMessage()
						.replaceAll("^.*queryId=\\[\\w+], |, queryStartTimestamp=.*$", "")).toList();
				// A monitored kind logs the same type and query text twice, once at start and once
				// at stop.
				assertEquals(kind.getValue() == null ? List.of() : List.of(kind.getValue(), kind.getValue()), logged);
				// The executed count grows by one only for the monitored kinds.
				assertEquals(executed + (kind.getValue() == null ? 0 : 1), QueryMonitoringHelper.getInstance().getQueryExecutedCount());
			}
		}
	}

	@Test
	void aFailingQueryIsLoggedAsFailedAndItsExceptionRethrown() {
		final IllegalStateException failure = new IllegalStateException("cube gone");
		try (LogCapture log = LogCapture.of(MonitoredActivePivotQueryExecutor.class)) {
			// The very same failure object reaches the caller, not a wrapper.
			assertSame(failure, assertThrows(IllegalStateException.class, () -> run(new Mdx("SELECT FROM [Cube]"), () -> {
				throw failure;
			})));
			// Event 1 is the stop event, and both its message and its status marker name the
			// exception's class and message.
			assertTrue(log.events().get(1).getFormattedMessage().contains("Status: completed KO [(IllegalStateException) cube gone]"), log.text());
			assertTrue(log.events().get(1).getMarkerList().toString().contains("query_status=completed KO [(IllegalStateException) cube gone]"));
			// The running count is back to 0 even though the query failed.
			assertEquals(0, QueryMonitoringHelper.getInstance().getRunningQueryCount());
		}
	}
}
