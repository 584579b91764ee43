package com.ixdaro.apm.logging.impl;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * <p>
 *     Logging using SLF4J is sort of limited in terms of logging levels as this abstraction wraps around
 *     the usage of technology and wants to avoid too much dependencies.
 * </p>
 * <p>
 *     However, VallarelSpring depends on SLF4J and Logback, that has logging levels the SLF4J misses. Thus, this
 *     util class is here to help write health events to the output with all expected logging levels.
 * </p>
 * <p>
 *     It basically turns the JUL levels (used in the health APIs) to Logback levels.
 * </p>
 */
public final class LogbackLoggerUtil {

    private static final Map<java.util.logging.Level, Level> JUL_TO_LOGBACK_LEVEL_MAPPING = new HashMap<>();

    static {
        // Several JUL levels share a Logback level: FINER and FINE both give DEBUG, and CONFIG and
        // INFO both give INFO.
        JUL_TO_LOGBACK_LEVEL_MAPPING.put(java.util.logging.Level.FINEST, Level.TRACE);
        JUL_TO_LOGBACK_LEVEL_MAPPING.put(java.util.logging.Level.FINER, Level.DEBUG);
        JUL_TO_LOGBACK_LEVEL_MAPPING.put(java.util.logging.Level.FINE, Level.DEBUG);
        JUL_TO_LOGBACK_LEVEL_MAPPING.put(java.util.logging.Level.CONFIG, Level.INFO);
        JUL_TO_LOGBACK_LEVEL_MAPPING.put(java.util.logging.Level.INFO, Level.INFO);
        JUL_TO_LOGBACK_LEVEL_MAPPING.put(java.util.logging.Level.WARNING, Level.WARN);
        JUL_TO_LOGBACK_LEVEL_MAPPING.put(java.util.logging.Level.SEVERE, Level.ERROR);
    }

    private LogbackLoggerUtil() {
    }

    /**
     * Logs a message using the JUL level whose equivalent (if exists, otherwise will do nothing) in Logback can log the message.
     *
     * @param logger  the SLF4J {@link Logger} instance to use
     * @param level   the {@link java.util.logging.Level} level of logging for the message
     * @param message the text of the log message
     */
    public static void log(Logger logger, java.util.logging.Level level, String message) {
        log(logger, level, message, null);
    }

    /**
     * Logs a message using the JUL level whose equivalent (if exists, otherwise will do nothing) in Logback can log the message.
     *
     * @param logger  the SLF4J {@link Logger} instance to use
     * @param level   the {@link java.util.logging.Level} level of logging for the message
     * @param message the text of the log message
     * @param cause   the {@link Throwable} to log along with the message
     */
    public static void log(Logger logger, java.util.logging.Level level, String message, Throwable cause) {
        // The logger must be a Logback logger, otherwise this cast throws ClassCastException.
        ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;
        // Levels outside the map, such as ALL, OFF or a null level, give null and nothing is
        // logged.
        Level logbackLevel = JUL_TO_LOGBACK_LEVEL_MAPPING.get(level);
        // callAppenders writes to the appenders without a level check, so the logger's effective
        // level is tested here. For example, FINER maps to DEBUG and is dropped when the logger is
        // at INFO.
        if (logbackLevel != null && logbackLevel.isGreaterOrEqual(logbackLogger.getEffectiveLevel())) {
            // FQCN marks the logger frame for caller lookup. The null argument array means the
            // message is used as given, with no placeholder substitution.
            logbackLogger.callAppenders(new LoggingEvent(
                    ch.qos.logback.classic.Logger.FQCN,
                    logbackLogger,
                    logbackLevel,
                    message,
                    cause,
                    null
            ));
        }
    }

}
