package com.ixdaro.apm.logging.impl;

import ch.qos.logback.classic.pattern.ThreadConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * Logback converter to be used only in asynchronous mode.
 * It relies on MDC properties to get the name of the thread that initiated the logging.
 */
public class LogThreadConverter extends ThreadConverter {

    /**
     * Same key that HealthEventMdcPropagator writes, so the MDC name set for an event wins here.
     */
    protected static final String THREAD_NAME_MDC_PROP = "thread_name";

    @Override
    public String convert(ILoggingEvent event) {
        var threadName = MDC.get(THREAD_NAME_MDC_PROP);
        // A null or empty MDC value falls back to the name of the thread that produced the logging
        // event.
        if (StringUtils.isNotEmpty(threadName)) {
            return threadName;
        }
        return super.convert(event);
    }
}
