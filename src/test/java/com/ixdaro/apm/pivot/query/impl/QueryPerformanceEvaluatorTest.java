/*
 * Tests the slow-query evaluator, which keeps a window of past completion times for each query id
 * and logs a run to the slow-query logger when the run takes longer than a threshold derived from
 * the past average. The evaluator can also seed that window from stop events stored in
 * Elasticsearch. The integration tests run queries through the monitored executor and then poll,
 * because records and log lines appear only after run returns. The unit test calls the threshold
 * and window methods directly.
 */
package com.ixdaro.apm.pivot.query.impl;

import static com.ixdaro.apm.pivot.query.impl.MonitoredActivePivotQueryExecutorTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.apm.pivot.monitoring.impl.QueryExecutorMonitor;
import com.ixdaro.apm.pivot.query.impl.MonitoredActivePivotQueryExecutorTest.Mdx;
import com.sun.net.httpserver.HttpServer;
import io.vallarel.observability.LogCapture;
import io.vallarel.observability.MonitoringContext;
import local.replacements.ElasticsearchSearchReplacement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

class QueryPerformanceEvaluatorTest {

	private static final String SLOW_LOGGER = "com.ixdaro.apm.query.slow";

	/**
	 * Polls up to 400 times at 50 ms, about 20 seconds in all, then checks once more, so a timeout
	 * fails with the condition still false.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Reads the evaluator bean's window for the query's id, which is computed from the query
	 * content with the monitor's own id function. A query that was never recorded has no entry and
	 * yields an empty list. The copy keeps later appends from changing what the caller compares.
	 */
	private static List<Duration> records(AnnotationConfigApplicationContext context, Mdx query) {
		final Queue<Duration> records = context.getBean(AQueryPerformanceEvaluator.class).queryPerformanceRecords
				.get(QueryExecutorMonitor.calculateQueryId(query.getContent()));
		return records == null ? List.of() : List.copyOf(records);
	}

	@Test
	void afterMinSampleSizeRunsASlowRunIsLoggedAndAFastRunRecorded() throws Exception {
		final Mdx query = new Mdx("SELECT FROM [Slow]");
		try (AnnotationConfigApplicationContext context = MonitoringContext.start(
				Map.of("ixdaro.apm.query.performance.evaluation.min.sample.size", "2"), ctx -> { });
				LogCapture slow = LogCapture.of(SLOW_LOGGER)) {
			// The executor's static evaluator must be this context's bean, or runs would record
			// into a different map than the one records reads.
			assertSame(context.getBean(AQueryPerformanceEvaluator.class), MonitoredActivePivotQueryExecutor.evaluatorInstance);
			run(query, () -> "fast");
			run(query, () -> "fast");
			// With a minimum sample size of 2, these two runs only fill the window, and the slow
			// logger stays empty.
			await(() -> records(context, query).size() == 2);
			assertTrue(slow.events().isEmpty());

			// Past average under 200 ms: the threshold is 200 × (1 + 1 / (1 + log10 200)) = 260 ms.
			run(query, () -> {
				Thread.sleep(300);
				return "slow";
			});
			await(() -> !slow.events().isEmpty());
			// pastAvg=0 shows that the fast runs averaged under 1 ms, so the 200 ms floor sets the
			// threshold at 260 and the 300 ms run exceeds it.
			assertTrue(slow.text().matches("INFO \\[QUERY_PERFORMANCE] Slow query detected: queryId=\\[\\w{15}], "
					+ "query=\\[SELECT FROM \\[Slow]], completionTime=\\d+, pastAvg=0, threshold=260"), slow.text());
			run(query, () -> "fast");
			// Four runs leave three records: as the test name says, the slow run is logged while
			// the fast run after it is recorded.
			await(() -> records(context, query).size() == 3);
		}
	}

	@Test
	void thresholdGrowsSlowerThanTheAverageAndIsFlooredAt200Ms() {
		final QueryPerformanceEvaluator evaluator = new QueryPerformanceEvaluator(null, 1, 3, 2);
		final Queue<Duration> past = new ArrayDeque<>(List.of(Duration.ofMillis(900), Duration.ofMillis(1100)));
		// The expected values fit avg × (1 + 2 / (1 + log10 avg)), with the average raised to at
		// least 200. 900 and 1100 average 1000, giving 1000 × 1.5 = 1500. 10000 gives 10000 × 1.4
		// = 14000. 50 and an empty window both use 200, giving 200 × 1.606 = 321.
		assertEquals(1500, evaluator.getThreshold(past));
		assertEquals(14000, evaluator.getThreshold(new ArrayDeque<>(List.of(Duration.ofMillis(10000)))));
		assertEquals(321, evaluator.getThreshold(new ArrayDeque<>(List.of(Duration.ofMillis(50)))));
		assertEquals(321, evaluator.getThreshold(new ArrayDeque<>()));

		// The sample window keeps the newest max sample size times.
		evaluator.recordPerformance(past, 1200);
		evaluator.recordPerformance(past, 1300);
		// Adding 1200 and 1300 to a window of two would make four entries, so the oldest, 900, is
		// dropped to keep three.
		assertEquals(List.of(Duration.ofMillis(1100), Duration.ofMillis(1200), Duration.ofMillis(1300)), List.copyOf(past));
	}

	@Test
	void pastTimesAreLoadedFromElasticsearchOldestFirstAndJudgeTheFirstRun(@TempDir Path dir) throws Exception {
		final Mdx query = new Mdx("SELECT FROM [Past]");
		final String id = QueryExecutorMonitor.calculateQueryId(query.getContent());
		// Six JSON lines, with single quotes swapped for double quotes. Four are stop events for
		// this query, written out of time order. The other two, a start event and another query's
		// stop event, must not be loaded.
		final Path documents = Files.write(dir.resolve("events.jsonl"), Stream.of(
				"{'@timestamp':'2026-01-01T10:03:00.000Z','event_type':'QUERY_EXE_STOP','query_id':'" + id + "','query_completion_time':30}",
				"{'@timestamp':'2026-01-01T10:00:00.000Z','event_type':'QUERY_EXE_STOP','query_id':'" + id + "','query_completion_time':5000}",
				"{'@timestamp':'2026-01-01T10:01:00.000Z','event_type':'QUERY_EXE_STOP','query_id':'" + id + "','query_completion_time':10}",
				"{'@timestamp':'2026-01-01T10:04:00.000Z','event_type':'QUERY_EXE_START','query_id':'" + id + "'}",
				"{'@timestamp':'2026-01-01T10:05:00.000Z','event_type':'QUERY_EXE_STOP','query_id':'other','query_completion_time':7}",
				"{'@timestamp':'2026-01-01T10:02:00.000Z','event_type':'QUERY_EXE_STOP','query_id':'" + id + "','query_completion_time':20}")
				.map(line -> line.replace('\'', '"')).toList());
		// Port 0 lets the system pick a free port, which is read back below to build the URL. The
		// server is stopped in finally even if the context fails to start.
		final HttpServer elasticsearch = ElasticsearchSearchReplacement.start(0, documents);
		try (AnnotationConfigApplicationContext context = MonitoringContext.start(Map.of(
				"ixdaro.apm.query.performance.evaluation.elasticsearch.urls", "http://127.0.0.1:" + elasticsearch.getAddress().getPort(),
				"ixdaro.apm.query.performance.evaluation.min.sample.size", "3",
				"ixdaro.apm.query.performance.evaluation.max.sample.size", "3"), ctx -> { });
				LogCapture slow = LogCapture.of(SLOW_LOGGER)) {
			run(query, () -> {
				Thread.sleep(300);
				return "slow";
			});
			await(() -> !slow.events().isEmpty());
			// Only the newest three of the four stop times fit the window of three, so the 5000
			// from 10:00 is left out and pastAvg is (10 + 20 + 30) / 3 = 20. That average is under
			// 200, so the threshold is again 260.
			assertTrue(slow.text().contains("pastAvg=20, threshold=260"), slow.text());
			// The window is ordered by timestamp, oldest first, not by file order, and the slow
			// run is not added to it.
			assertEquals(List.of(Duration.ofMillis(10), Duration.ofMillis(20), Duration.ofMillis(30)), records(context, query));
		} finally {
			elasticsearch.stop(0);
		}
	}
}
