/*
 * Checks the monitoring wrapper that the context puts in place of the host's JSON query service. A
 * scripted host answers each call with the next prepared result, or throws it if it is an
 * exception. The first test uses this to drive select, query-plan, drillthrough and
 * drillthrough-header executors plus one failure, then compares the start, result and stop log
 * lines and the counters exposed over JMX. The second test builds the wrapper directly to trigger
 * its errors for an unknown statement type or result type, and its fallback when the drillthrough
 * text is not MDX.
 */
package com.ixdaro.apm.pivot.rest.query.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.fwk.services.ServiceException;
import com.selsaren.jackson.impl.JsonTypedObject;
import com.selsaren.pivot.json.JsonTabularData;
import com.selsaren.pivot.json.JsonTabularHeader;
import com.selsaren.pivot.json.cellset.AxisData;
import com.selsaren.pivot.json.cellset.CellData;
import com.selsaren.pivot.json.cellset.JsonCellSetData;
import com.selsaren.pivot.json.drillthrough.JsonDrillthroughData;
import com.selsaren.pivot.json.queryplan.JsonQueryPlanData;
import com.selsaren.pivot.rest.query.IExecuteStatement;
import com.selsaren.pivot.rest.query.IJsonQueryService;
import com.selsaren.pivot.rest.query.impl.AJsonQueryService;
import com.selsaren.pivot.rest.query.impl.AJsonQueryService.JsonDrillthroughExecutor;
import com.selsaren.pivot.rest.query.impl.AJsonQueryService.JsonDrillthroughHeadersExecutor;
import com.selsaren.pivot.rest.query.impl.AJsonQueryService.JsonSelectExecutor;
import com.selsaren.pivot.rest.query.impl.AJsonQueryService.JsonSelectPlanExecutor;
import io.vallarel.observability.LogCapture;
import io.vallarel.observability.MonitoringContext;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

class MonitoredJsonQueryServiceTest {

	/** Plays the host's JSON query service: answers the results it was given, in order; a given exception is thrown. */
	static class AnsweringJsonQueryService extends AJsonQueryService {
		/**
		 * Answers are consumed front to back, one per call, whatever the statement is. Once the
		 * deque is empty, poll yields null and that null is returned.
		 */
		final Deque<Object> answers;

		AnsweringJsonQueryService(Object... answers) {
			this.answers = new ArrayDeque<>(Arrays.asList(answers));
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T executeQuery(Map<String, String> context, String cube, IExecuteStatement<T> statement) {
			final Object answer = answers.poll();
			if (answer instanceof RuntimeException) {
				// Only runtime exceptions are thrown. Any other object, a checked exception
				// included, is returned as the answer, cast unchecked to whatever type the caller
				// expects.
				throw (RuntimeException) answer;
			}
			return (T) answer;
		}
	}

	@Test
	void hostJsonQueryServiceIsMonitoredWithLogsAndJmxCounts() throws Exception {
		final JsonCellSetData cellSet = new JsonCellSetData(List.of(new AxisData(), new AxisData()),
				List.of(new CellData(), new CellData(), new CellData()));
		final List<JsonTabularHeader> headers = List.of(new JsonTabularHeader("Desk"), new JsonTabularHeader("pnl"));
		final JsonDrillthroughData drillthrough = new JsonDrillthroughData(
				new JsonTabularData(headers, List.<Object[]>of(new Object[] { "A", 1 })));
		// Five answers for the five calls below, in order: cell set, plan list, drillthrough data,
		// headers, then the failure whose root cause is the IllegalStateException.
		final AnsweringJsonQueryService host = new AnsweringJsonQueryService(cellSet,
				List.of(new JsonQueryPlanData()), drillthrough, headers,
				new IllegalArgumentException("outer", new IllegalStateException("cube gone")));
		// Each log line prints this context value after the MDX.
		final Map<String, String> ctx = Map.of("queriesTimeLimit", "30");
		try (AnnotationConfigApplicationContext context = MonitoringContext.start(
				Map.of("ixdaro.apm.enable.json.queries.service.detailed.logging", "true",
						"ixdaro.apm.enable.json.queries.service.log.memory.stats", "true"),
				c -> c.registerBean("jsonQueryService", IJsonQueryService.class, () -> host));
				LogCapture log = LogCapture.of(MonitoredJsonQueryService.class)) {
			final IJsonQueryService service = context.getBean(IJsonQueryService.class);
			assertInstanceOf(MonitoredJsonQueryService.class, service);

			// The newline and the double spaces in this MDX collapse to single spaces in the
			// logged text checked below.
			assertSame(cellSet, service.executeQuery(ctx, "Cube", new JsonSelectExecutor("SELECT\n  [Measures].[pnl] ON 0 FROM [Cube]")));
			service.executeQuery(ctx, "Cube", new JsonSelectPlanExecutor("SELECT FROM [Cube]"));
			assertSame(drillthrough, service.executeQuery(ctx, "Cube", new JsonDrillthroughExecutor("DRILLTHROUGH SELECT FROM [Cube]")));
			assertSame(headers, service.executeQuery(ctx, "Cube", new JsonDrillthroughHeadersExecutor("DRILLTHROUGH  SELECT FROM [Cube] RETURN Desk")));
			final ServiceException failure = assertThrows(ServiceException.class,
					() -> service.executeQuery(ctx, "Cube", new JsonSelectExecutor("SELECT FROM [Cube]")));
			assertTrue(failure.getMessage().contains("(IllegalStateException) cube gone"), failure.getMessage());
			assertInstanceOf(IllegalArgumentException.class, failure.getCause());

			final String text = log.text();
			assertTrue(text.contains("[JSON_QUERIES_SVC_REQUEST_START] Type: JsonSelectExecutor, Action: MdxQuery [ MDX: SELECT [Measures].[pnl] ON 0 FROM [Cube]; ContextValues: queriesTimeLimit=30], Status: in progress"), text);
			// Two axes and three cells, from the cell set built above. The GC stats follow because
			// memory-stats logging is switched on by property.
			assertTrue(text.contains("Result: CellSetDTO [NbAxes: 2; NbCells: 3], GC stats: "), text);
			assertTrue(text.contains("Type: JsonSelectPlanExecutor, Action: MdxQuery [ MDX: SELECT FROM [Cube]"), text);
			assertTrue(text.contains("Result: JsonQueryPlanData [plan_0["), text);
			assertTrue(text.contains("Type: JsonDrillthroughExecutor, Action: DrillThroughQuery [ MDX: DRILLTHROUGH SELECT FROM [Cube]"), text);
			assertTrue(text.contains("Result: DrillthroughData [NbHeaders: 2; NbRows: 1; Headers: Desk|pnl]"), text);
			// For header queries, the normalised MDX appears a second time after the context
			// values.
			assertTrue(text.contains("Action: DrillThroughHeadersQuery [ MDX: DRILLTHROUGH SELECT FROM [Cube] RETURN Desk; ContextValues: queriesTimeLimit=30; DRILLTHROUGH SELECT FROM [Cube] RETURN Desk]"), text);
			assertTrue(text.contains("Result: DrillthroughResultDTO [NbHeaders: 2; Headers: Desk|pnl]"), text);
			assertTrue(text.contains("JSON_QUERIES_SVC_EXCEPTION ExceptionMsg: outer ... caused by root cause: (IllegalStateException) cube gone"), text);
			assertTrue(text.contains("[JSON_QUERIES_SVC_REQUEST_STOP] Type: JsonSelectExecutor, Action: MdxQuery [ MDX: SELECT FROM [Cube]; ContextValues: queriesTimeLimit=30], Status: completed KO [(ServiceException) "), text);
			// Five calls, each with one start line and one stop line, the failing call included.
			assertEquals(10, text.lines().filter(l -> l.contains("JSON_QUERIES_SVC_REQUEST_")).count(), text);

			final MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
			final ObjectName name = new ObjectName("com.ixdaro:node1=JsonQueriesService,type=Monitoring");
			assertEquals(true, jmx.getAttribute(name, "DetailedLogging"));
			assertEquals(true, jmx.getAttribute(name, "LogMemoryStats"));
			// These counts fit four counted calls: the two selects, one of which fails, and the
			// two drillthroughs. The plan call adds to none of them, so processed is 4 and
			// successful is 3, and each total equals the sum of its per-kind counts.
			assertEquals(2L, jmx.getAttribute(name, "ProcessedMdxQueriesCount"));
			assertEquals(1L, jmx.getAttribute(name, "SuccessfulMdxQueriesCount"));
			assertEquals(1L, jmx.getAttribute(name, "SuccessfulDtQueriesCount"));
			assertEquals(1L, jmx.getAttribute(name, "SuccessfulDtHeadersQueriesCount"));
			assertEquals(4L, jmx.getAttribute(name, "ProcessedQueriesTotalCount"));
			assertEquals(3L, jmx.getAttribute(name, "SuccessfulQueriesTotalCount"));
		}
	}

	@Test
	void unexpectedStatementOrResultTypeAndUnreadableDrillthroughMdx() {
		// Built without a context, so logging is switched on by hand. The host will answer an
		// anonymous typed object, then an empty list.
		final MonitoredJsonQueryService service = new MonitoredJsonQueryService(
				new AnsweringJsonQueryService(new JsonTypedObject() {
				}, List.of()));
		service.setLogging(true);
		// A lambda is none of the known executor classes, so the wrapper rejects it.
		final IxdaRoRuntimeException statement = assertThrows(IxdaRoRuntimeException.class,
				() -> service.executeQuery(Map.of(), "Cube", () -> "SELECT FROM [Cube]"));
		assertTrue(statement.getMessage().startsWith("Unexpected type of execute statement"), statement.getMessage());
		// The select executor gets back a result that is not a cell set, and the wrapper rejects
		// its type.
		final IxdaRoRuntimeException result = assertThrows(IxdaRoRuntimeException.class,
				() -> service.executeQuery(Map.of(), "Cube", new JsonSelectExecutor("SELECT FROM [Cube]")));
		assertTrue(result.getMessage().startsWith("Unexpected result type"), result.getMessage());

		try (LogCapture log = LogCapture.of(MonitoredJsonQueryService.class)) {
			// Text that cannot be parsed as MDX is logged as given, with no repeated MDX and empty
			// context values, and the call still completes OK.
			service.executeQuery(Map.of(), "Cube", new JsonDrillthroughHeadersExecutor("not mdx"));
			assertTrue(log.text().contains("DrillThroughHeadersQuery [ MDX: not mdx; ContextValues: ], Status: completed OK"), log.text());
		}
	}
}
