/*
 * Checks that a Spring context holding a host QueriesService bean hands out a
 * MonitoredQueriesService in its place. The monitored service logs a start line and a stop line
 * for six query kinds, describes each result, and keeps processed and successful counters on a JMX
 * MBean. The host gets canned results keyed by pivot and query interface. Queries are JDK proxies
 * that answer getPivotId and getContent with one string. The first test traces the order of all
 * twelve log events and every counter. The second checks how a failure is wrapped, and that
 * turning logging off over JMX silences the log while counting goes on.
 */
package com.ixdaro.apm.pivot.webservices.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quartetfs.biz.pivot.dto.AggregateDTO;
import com.quartetfs.biz.pivot.dto.AxisDTO;
import com.quartetfs.biz.pivot.dto.CellDTO;
import com.quartetfs.biz.pivot.dto.CellSetDTO;
import com.quartetfs.biz.pivot.dto.DrillthroughHeaderDTO;
import com.quartetfs.biz.pivot.dto.DrillthroughResultDTO;
import com.quartetfs.biz.pivot.dto.DrillthroughRowDTO;
import com.quartetfs.biz.pivot.query.IDrillthroughHeadersQuery;
import com.quartetfs.biz.pivot.query.IDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IGetAggregatesQuery;
import com.quartetfs.biz.pivot.query.IMDXDrillthroughHeadersQuery;
import com.quartetfs.biz.pivot.query.IMDXDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.biz.pivot.query.IMapGetAggregatesQuery;
import com.quartetfs.biz.pivot.webservices.IQueriesService;
import com.quartetfs.biz.pivot.webservices.impl.QueriesExecutor;
import com.quartetfs.biz.pivot.webservices.impl.QueriesService;
import com.selsaren.fwk.services.ServiceException;
import io.vallarel.observability.LogCapture;
import io.vallarel.observability.MonitoringContext;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ch.qos.logback.classic.spi.ILoggingEvent;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import javax.management.Attribute;
import javax.management.ObjectName;

class MonitoredQueriesServiceTest {

	/**
	 * JMX name of the service's monitoring MBean; both the attribute reads and the setLogging call
	 * go through it.
	 */
	private static final String QUERIES_SERVICE = "com.ixdaro:node1=QueriesService,type=Monitoring";

	/** A query of the given kind on the given pivot (or with the given MDX text); other getters answer empty values. */
	static <T> T query(Class<T> kind, String pivotOrMdx) {
		// The handler answers by method name, so one string serves as the pivot of pivot queries
		// and the MDX text of MDX queries. toString returns the interface's simple name.
		return kind.cast(Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] {kind}, (p, m, a) -> switch (m.getName()) {
			case "getPivotId", "getContent" -> pivotOrMdx;
			case "toString" -> kind.getSimpleName();
			// The casts to Object give the nested conditional the type Object, so 0, false, null
			// and the list can share one expression.
			default -> m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == boolean.class ? (Object) false
					: m.getReturnType() == String.class ? null : List.of();
		}));
	}

	private static QueriesService host() {
		final QueriesService host = new QueriesService();
		host.queriesExecutor = new QueriesExecutor(null);
		// Two headers and one row give the expected descriptions NbHeaders: 2 and NbRows: 1.
		final List<DrillthroughHeaderDTO> headers = List.of(new DrillthroughHeaderDTO("a"), new DrillthroughHeaderDTO("b"));
		final DrillthroughResultDTO rows = new DrillthroughResultDTO(headers, List.of(new DrillthroughRowDTO()));
		// MDX kinds are registered under a null pivot and pivot kinds under "cube". The cell set
		// has two axes and one cell, so its description reads NbAxes: 2; NbCells: 1.
		host.setResult(null, IMDXQuery.class, new CellSetDTO(List.of(new AxisDTO(), new AxisDTO()), List.of(new CellDTO())));
		// One aggregate holding two measures is described as NbLocations: 1; NbAggregates: 2.
		host.setResult("cube", IGetAggregatesQuery.class, List.of(new AggregateDTO(Map.of("m", 1, "n", 2))));
		host.setResult("cube", IDrillthroughHeadersQuery.class, headers);
		host.setResult(null, IMDXDrillthroughHeadersQuery.class, headers);
		host.setResult("cube", IDrillthroughQuery.class, rows);
		host.setResult(null, IMDXDrillthroughQuery.class, rows);
		// This exact empty list is what the map query must return, checked later with assertSame.
		host.setResult("cube", IMapGetAggregatesQuery.class, List.of());
		return host;
	}

	private static AnnotationConfigApplicationContext start(QueriesService host) {
		// The supplier hands over the prebuilt instance, so the host the test later inspects is
		// the same object the context wraps.
		return MonitoringContext.start(Map.of(), c -> c.registerBean("queriesService", QueriesService.class, () -> host));
	}

	/** The service's JMX attributes of those names. */
	private static List<Object> jmx(String... attributes) throws Exception {
		// The values come back in the order requested, so expected lists compare by position. An
		// attribute that cannot be read would be left out and make the list shorter.
		return ManagementFactory.getPlatformMBeanServer().getAttributes(new ObjectName(QUERIES_SERVICE), attributes).asList().stream()
				.map(Attribute::getValue).toList();
	}

	@Test
	void theHostQueriesServiceIsReplacedAndEachQueryKindIsLoggedWithItsResultAndCounted() throws Exception {
		final QueriesService host = host();
		try (AnnotationConfigApplicationContext ctx = start(host); LogCapture log = LogCapture.of(MonitoredQueriesService.class)) {
			final IQueriesService service = ctx.getBean(IQueriesService.class);
			assertInstanceOf(MonitoredQueriesService.class, service);
			// Each of these six calls logs one start event and one stop event, in call order.
			service.execute(query(IMDXQuery.class, "SELECT FROM [cube]"));
			service.execute(query(IGetAggregatesQuery.class, "cube"));
			service.execute(query(IDrillthroughHeadersQuery.class, "cube"));
			service.execute(query(IMDXDrillthroughHeadersQuery.class, "DRILLTHROUGH SELECT FROM [cube]"));
			service.execute(query(IDrillthroughQuery.class, "cube"));
			service.execute(query(IMDXDrillthroughQuery.class, "DRILLTHROUGH SELECT FROM [cube]"));
			// map queries and metadata calls reach the host service, unlogged
			assertSame(List.of(), service.execute(query(IMapGetAggregatesQuery.class, "cube")));
			assertEquals(List.of("cube"), service.retrievePivotIds());

			// Each row pairs an Action prefix with a Result description, in the same order as the
			// execute calls above. For example, the aggregate row's counts trace back to the
			// single two-measure AggregateDTO in host().
			final String[][] expected = {
					{"MdxQuery [MDX: SELECT FROM [cube]", "CellSetDTO [NbAxes: 2; NbCells: 1]"},
					{"GetAggregatesQuery [Pivot: cube", "List<AggregateDTO> [NbLocations: 1; NbAggregates: 2]"},
					{"DrillThroughHeadersQuery [Pivot: cube", "DrillthroughHeaderDTO [NbHeaders: 2]"},
					{"MDXDrillThroughHeadersQuery [MDX: DRILLTHROUGH", "DrillthroughHeaderDTO [NbHeaders: 2]"},
					{"DrillThroughQuery [Pivot: cube", "DrillthroughResultDTO [NbHeaders: 2; NbRows: 1]"},
					{"MDXDrillThroughQuery [MDX: DRILLTHROUGH", "DrillthroughResultDTO [NbHeaders: 2; NbRows: 1]"}};
			final List<String> logged = log.events().stream().map(ILoggingEvent::getFormattedMessage).toList();
			// Six logged kinds times two events each gives 12; the map query and retrievePivotIds
			// add none.
			assertEquals(12, logged.size());
			for (int i = 0; i < expected.length; i++) {
				// Event 2i is the start of the i-th query and event 2i + 1 is its stop, so
				// reordering the calls breaks this pairing.
				assertTrue(logged.get(2 * i).startsWith("[QUERIES_SVC_REQUEST_START] Action: " + expected[i][0]), logged.get(2 * i));
				assertTrue(logged.get(2 * i + 1).startsWith("[QUERIES_SVC_REQUEST_STOP] Action: " + expected[i][0])
						&& logged.get(2 * i + 1).contains("Status: completed OK, CompletionTime: ")
						&& logged.get(2 * i + 1).contains("Result: " + expected[i][1]), logged.get(2 * i + 1));
			}
			// Both header kinds count as DtHeaders and both drillthrough kinds count as Dt, which
			// gives 2 each. MDX and aggregate queries count 1 each.
			assertEquals(List.of(true, 1L, 1L, 1L, 1L, 2L, 2L, 2L, 2L, 1L, 1L),
					jmx("Logging", "ProcessedMdxQueriesCount", "SuccessfulMdxQueriesCount", "ProcessedAggregateQueriesCount",
							"SuccessfulAggregateQueriesCount", "ProcessedDtHeadersQueriesCount", "SuccessfulDtHeadersQueriesCount",
							"ProcessedDtQueriesCount", "SuccessfulDtQueriesCount", "ProcessedDiscoveryQueriesCount", "SuccessfulDiscoveryQueriesCount"));
			// The host's own monitor shows the same count of 2, so the monitored service's
			// counters are kept in the host's statistics.
			assertEquals(2L, host.getMonitor().getStatistics().getSuccessfulDtQueriesCount());
		}
	}

	@Test
	void aFailureIsLoggedAndWrappedWithItsRootCauseAndWithLoggingOffNothingIsLoggedButCountsMove() throws Exception {
		final QueriesService host = host();
		try (AnnotationConfigApplicationContext ctx = start(host); LogCapture log = LogCapture.of(MonitoredQueriesService.class)) {
			final IQueriesService service = ctx.getBean(IQueriesService.class);
			// No result is registered for pivot "nope", so the host throws
			// IllegalArgumentException. The monitored service rethrows it wrapped in a
			// ServiceException that keeps it as the cause.
			final ServiceException e = assertThrows(ServiceException.class, () -> service.execute(query(IGetAggregatesQuery.class, "nope")));
			assertInstanceOf(IllegalArgumentException.class, e.getCause());
			assertTrue(e.getMessage().startsWith("Nothing for IGetAggregatesQuery on pivot nope"), e.getMessage());
			// One failure yields a WARN line, and a KO stop line naming both the wrapper and its
			// root cause.
			assertTrue(log.text().contains("WARN QUERIES_SVC_EXCEPTION ExceptionMsg: Nothing for IGetAggregatesQuery on pivot nope"), log.text());
			assertTrue(log.text().contains("Status: completed KO [(ServiceException) Nothing for IGetAggregatesQuery on pivot nope"), log.text());
			assertTrue(log.text().contains("caused by root cause: (IllegalArgumentException) Nothing for IGetAggregatesQuery on pivot nope]"));

			// The JMX operation takes a primitive boolean, hence the "boolean" signature; it
			// clears the flag on the host's monitor.
			ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(QUERIES_SERVICE), "setLogging", new Object[] {false},
					new String[] {"boolean"});
			assertFalse(host.getMonitor().isLogging());
			// Taking the count here makes the check below see only the events logged after logging
			// was switched off.
			final int before = log.events().size();
			service.execute(query(IMDXQuery.class, "SELECT FROM [cube]"));
			service.execute(query(IGetAggregatesQuery.class, "cube"));
			assertEquals(before, log.events().size());
			// The aggregate counters read processed 2 and successful 1: the earlier failure on
			// "nope" plus this success. MDX reads 1 and 1.
			assertEquals(List.of(1L, 1L, 2L, 1L),
					jmx("ProcessedMdxQueriesCount", "SuccessfulMdxQueriesCount", "ProcessedAggregateQueriesCount", "SuccessfulAggregateQueriesCount"));
		}
	}
}
