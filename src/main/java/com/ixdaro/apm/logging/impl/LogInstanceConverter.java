package com.ixdaro.apm.logging.impl;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Logback converter to be able to display the instance (service) name in each log.
 */
public class LogInstanceConverter extends ClassicConverter {

    /**
     * Shared by every converter instance; it stays null until setServiceName is called.
     */
    public static String SERVICE_NAME;

    @Override
    public String convert(ILoggingEvent event) {
        return SERVICE_NAME;
    }

    public static void setServiceName(String serviceName) {
        LogInstanceConverter.SERVICE_NAME = serviceName;
    }

}
