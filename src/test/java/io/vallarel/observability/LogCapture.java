/*
 * Attaches a started list appender to a named logback logger, so a test can read the events logged
 * there until close removes it.
 */
package io.vallarel.observability;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.stream.Collectors;

/** Collects what a logger (and its children) logs while open. */
public final class LogCapture implements AutoCloseable {

	private final Logger logger;
	private final ListAppender<ILoggingEvent> appender = new ListAppender<>();

	private LogCapture(String loggerName) {
		logger = (Logger) LoggerFactory.getLogger(loggerName);
		// The appender is started before it is attached, since a logback appender that is not
		// started drops the events it gets.
		appender.start();
		logger.addAppender(appender);
	}

	public static LogCapture of(String loggerName) {
		return new LogCapture(loggerName);
	}

	public static LogCapture of(Class<?> type) {
		return new LogCapture(type.getName());
	}

	public List<ILoggingEvent> events() {
		// A copy, so a list the caller holds does not change as more events arrive.
		return List.copyOf(appender.list);
	}

	/** Each event as "LEVEL markers message", one a line. */
	public String text() {
		return events().stream()
				.map(e -> e.getLevel() + " " + (e.getMarkerList() == null ? "" : e.getMarkerList() + " ") + e.getFormattedMessage())
				.collect(Collectors.joining("\n"));
	}

	@Override
	public void close() {
		// Detaching stops the gathering; events already gathered can still be read afterwards.
		logger.detachAppender(appender);
	}
}
