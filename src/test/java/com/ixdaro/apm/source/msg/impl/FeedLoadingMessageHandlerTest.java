/*
 * Checks the messageHandler bean that the monitoring context picks by the TYPE property. By
 * default it logs start and end lines per file with parsing counts, timing statistics when
 * printing is enabled, and each error to both a rejection logger and the default logger. With
 * "LOG" it writes one comma-separated audit row per parsed file to a logger and to an Ehcache
 * cache keyed by file name. Any other value makes context startup fail. parsed() fakes the host's
 * parsing info with a fixed start and 75 s elapsed.
 */
package com.ixdaro.apm.source.msg.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import com.ixdaro.apm.pivot.monitoring.jmx.impl.PrintDataLoadTimingEnabler;
import com.ixdaro.apm.utils.impl.TimingUtils;
import com.selsaren.msg.IMessageHandler;
import com.selsaren.msg.IPublicationInfo;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.IParsingInfo;
import com.selsaren.msg.csv.impl.ParsingException;
import com.selsaren.store.record.KeyConstraintViolationException;
import io.vallarel.observability.LogCapture;
import io.vallarel.observability.MonitoringContext;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FeedLoadingMessageHandlerTest {

	public static final String TYPE = "ixdaro.apm.feed.loading.message.handler.type";
	/**
	 * Building the instant in the system zone means the local digits of the audit rows' timestamps
	 * come out the same on any machine.
	 */
	static final Instant START = LocalDateTime.of(2024, 5, 1, 10, 0).atZone(ZoneId.systemDefault()).toInstant();

	/** What the host's CSV source reports for a file parsed in 75 s. */
	public static IParsingInfo parsed(long lines, long published, long skipped, Exception... exceptions) {
		return new IParsingInfo() {
			public Instant getCreationTime() { return START; }
			public Duration getElapsedTime() { return Duration.ofSeconds(75); }
			public long getLineCount() { return lines; }
			public long getPublishedObjectCount() { return published; }
			// Each exception passed in is reported as one parsing error.
			public List<Exception> getExceptions() { return Arrays.asList(exceptions); }
			public long getNumberSkippedLines() { return skipped; }
		};
	}

	@SuppressWarnings("unchecked")
	public static IMessageHandler<IFileInfo<Path>> handler(ConfigurableApplicationContext context) {
		return context.getBean("messageHandler", IMessageHandler.class);
	}

	@Test
	void defaultHandlerLogsEachFileItsTimingsAndErrors() {
		// Timing output is switched on for the whole JVM, so the finally block turns it off again
		// for other tests.
		PrintDataLoadTimingEnabler.getInstance().enablePrintDataLoadTiming();
		try (var context = MonitoringContext.start(Map.of(), c -> {});
				var log = LogCapture.of(FileInfoLogMessages.LOGGER_NAME);
				var rejections = LogCapture.of(FileInfoLogMessages.REJECTION_LOGGER_NAME)) {
			final IMessageHandler<IFileInfo<Path>> handler = handler(context);
			handler.onMessageStarted(() -> "a.csv");
			// The timer is keyed by the file name, so its "parse" row appears under "Timing
			// statistics for loading a.csv".
			TimingUtils.startTimer("a.csv", "parse");
			TimingUtils.stopTimer("a.csv", "parse");
			// 10 lines, 1 skipped, 6 published and 1 exception produce the counts checked below.
			// The expected 2 translation errors fit 10 − 1 − 6 − 1.
			handler.onMessagePublished(() -> "a.csv", parsed(10, 6, 1, new Exception()));
			final Exception lineCause = new IllegalArgumentException("not a number");
			final Exception other = new IllegalStateException("disk");
			// The key violation sits inside a RuntimeException, and the handler still finds it and
			// logs only its message, with no stack trace attached.
			handler.onError(() -> "b.csv", new RuntimeException(new KeyConstraintViolationException("duplicate key 7")));
			// For a parsing error, the logged text is this exception's message and the attached
			// throwable is its cause.
			handler.onError(() -> "b.csv", new ParsingException("line 3", lineCause));
			handler.onError(() -> "b.csv", other);
			// Publication info with no parsing details yields an end line without counts.
			handler.onMessagePublished(() -> "b.csv", new IPublicationInfo() {});

			final String text = log.text();
			assertTrue(text.startsWith("INFO [SOURCE_PROCESS_START] Start processing a part of the file a.csv\n"
					+ "INFO [SOURCE_PROCESS_END] Finished processing the file a.csv (10 line(s) parsed, 1 skipped line(s),"
					+ " 6 object(s) published, 1 parsing error(s), 2 translation error(s)).\n"
					+ "INFO Timing statistics for loading a.csv\n\nTimer "), text);
			assertTrue(text.contains("\nparse "), text);
			// b.csv logs a timing header with no rows, since no timer ran under its name.
			assertTrue(text.endsWith("INFO [SOURCE_PROCESS_END] Finished processing the file b.csv\n"
					+ "INFO Timing statistics for loading b.csv\n"), text);
			assertEquals("ERROR [SOURCE_PROCESS_EXCEPTION] Error during the processing of the file b.csv. duplicate key 7\n"
					+ "ERROR [SOURCE_PROCESS_EXCEPTION] Error during the processing of the file b.csv. line 3\n"
					+ "ERROR [SOURCE_PROCESS_EXCEPTION] Error during the processing of the file b.csv. ", rejections.text());
			// a key violation shows its message only; a line's error its cause; any other error itself
			final List<ILoggingEvent> errors = rejections.events();
			assertNull(errors.get(0).getThrowableProxy());
			assertEquals("not a number", errors.get(1).getThrowableProxy().getMessage());
			assertEquals("disk", errors.get(2).getThrowableProxy().getMessage());
			// the default logger gets each error too
			assertEquals(3, log.events().stream().filter(e -> e.getLoggerName().equals(FileInfoLogMessages.LOGGER_NAME)
					&& e.getLevel() == Level.ERROR && e.getFormattedMessage().contains("b.csv.")).count());
		} finally {
			PrintDataLoadTimingEnabler.getInstance().disablePrintDataLoadTiming();
		}
	}

	@Test
	void logHandlerKeepsOneAuditRowPerFileWithItsStatus() {
		try (var context = MonitoringContext.start(Map.of(TYPE, "LOG"), c -> {});
				var log = LogCapture.of("com.ixdaro.apm.loaded.feed")) {
			final IMessageHandler<IFileInfo<Path>> handler = handler(context);
			// ok.csv publishes or skips all 10 lines and reads LOADED. partial.csv leaves 2 lines
			// unaccounted and reads LOADED_WITH_ERRORS. bad.csv has a parsing exception and reads
			// FAILURE.
			handler.onMessagePublished(() -> "/in/ok.csv", parsed(10, 9, 1));
			handler.onMessagePublished(() -> "/in/partial.csv", parsed(10, 7, 1));
			handler.onMessagePublished(() -> "/in/bad.csv", parsed(10, 7, 0, new Exception()));
			// a publication without parsing info has no row
			handler.onMessagePublished(() -> "/in/other.csv", new IPublicationInfo() {});

			// The second timestamp is the first plus the 75 s elapsed time; the trailing numbers
			// repeat the line, skipped, published, error and translation counts.
			final String ok = "/in/ok.csv,20240501100000,20240501100115,LOADED,10,1,9,0,0";
			final String partial = "/in/partial.csv,20240501100000,20240501100115,LOADED_WITH_ERRORS,10,1,7,0,2";
			final String bad = "/in/bad.csv,20240501100000,20240501100115,FAILURE,10,0,7,1,2";
			assertEquals("INFO " + ok + "\nINFO " + partial + "\nINFO " + bad, log.text());
			// The cache holds exactly the row that was logged, keyed by the file name as reported.
			final Cache<String, String> cache = context.getBean(CacheManager.class)
					.getCache("FeedLoadingLogCache", String.class, String.class);
			assertEquals(List.of(ok, partial, bad),
					List.of(cache.get("/in/ok.csv"), cache.get("/in/partial.csv"), cache.get("/in/bad.csv")));
		}
	}

	@Test
	void anyOtherHandlerTypeStopsTheContextNamingIt() {
		final BeanCreationException e = assertThrows(BeanCreationException.class,
				() -> MonitoringContext.start(Map.of(TYPE, "log"), c -> {}));
		// getMostSpecificCause reaches through the nested bean-creation exceptions to the
		// handler's own error message.
		assertEquals("Unknown feed loading message handler type: log",
				NestedExceptionUtils.getMostSpecificCause(e).getMessage());
	}
}
