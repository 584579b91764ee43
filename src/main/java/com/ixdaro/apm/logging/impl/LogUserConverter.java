package com.ixdaro.apm.logging.impl;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Logback converter to be used only in asynchronous mode, to display the user name of the current action.
 * It relies on MDC properties to get the name of the user when it is not available in the classic way.
 *
 * @see MDC
 */
public class LogUserConverter extends ClassicConverter {

    public static final String USER_NAME_MDC_PROP = "user_name";
    public static final String NO_USER_DEFAULT = "NO_USER";

    @Override
    public String convert(ILoggingEvent event) {
        // Read on the thread that runs the converter; when that thread holds no authentication,
        // the MDC value is used instead.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        String user;
        if (auth == null) {
            // This is the calling thread's MDC, the one HealthEventMdcPropagator fills.
            user = MDC.get(USER_NAME_MDC_PROP);
            // Null and empty both give NO_USER_DEFAULT, so the output is never blank for a missing
            // user.
            if (StringUtils.isEmpty(user)) {
                user = NO_USER_DEFAULT;
            }
        } else {
            user = auth.getName();
        }

        return user;
    }
}
