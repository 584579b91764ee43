/*
 * Puts a health event's thread name, user name and trace ids into the SLF4J MDC, where the log
 * converters read them, and takes them out on close. The constructor clears these keys first so an
 * earlier event's values cannot linger; close clears them again and restores the thread name
 * captured at creation.
 */
package com.ixdaro.apm.logging.impl;

import com.ixdaro.health.monitor.impl.AAuthenticatedHealthEvent;
import com.ixdaro.health.monitor.impl.AHealthEvent;

import io.opentelemetry.api.trace.SpanContext;

import org.slf4j.MDC;

/**
 * Copies the thread name, user name and trace context of a health event into the MDC,
 * and restores the original thread name when closed.
 */
public class HealthEventMdcPropagator implements AutoCloseable{

    /**
     * Initialized before the constructor body runs, so it captures the caller's thread name before
     * cleanMdc removes it; may be null.
     */
    private final String originalThreadName = MDC.get(LogThreadConverter.THREAD_NAME_MDC_PROP);
    private static final String PARENT_ID_MDC_PROP = "parentId";
    private static final String TRACE_ID_MDC_PROP = "traceId";
    private static final String SPAN_ID_MDC_PROP = "spanId";

    public HealthEventMdcPropagator(AHealthEvent event){
        cleanMdc();
        MDC.put(LogThreadConverter.THREAD_NAME_MDC_PROP, event.getThreadName());
        if (event instanceof AAuthenticatedHealthEvent) {
            MDC.put(LogUserConverter.USER_NAME_MDC_PROP, ((AAuthenticatedHealthEvent) event).getUserName());
        }
        try {
            // A value of another type throws ClassCastException, which is swallowed, leaving only
            // the trace keys unset.
            SpanContext traceContext = (SpanContext) event.getEventProperties().get("traceContext");
            if (traceContext != null) {
                MDC.put(TRACE_ID_MDC_PROP, traceContext.getTraceId());
                MDC.put(SPAN_ID_MDC_PROP, traceContext.getSpanId());
            }
        } catch (Exception ignored){ }
    }

    @Override
    public void close() {
        cleanMdc();
        MDC.put(LogThreadConverter.THREAD_NAME_MDC_PROP,this.originalThreadName);
    }

    private void cleanMdc(){
        MDC.remove(LogUserConverter.USER_NAME_MDC_PROP);
        MDC.remove(LogThreadConverter.THREAD_NAME_MDC_PROP);
        MDC.remove(PARENT_ID_MDC_PROP);
        MDC.remove(TRACE_ID_MDC_PROP);
        MDC.remove(SPAN_ID_MDC_PROP);
    }
}
