/*
 * Swaps any QueryWebSocketEndPoint bean for a MonitoredQueryWsEndpoint wrapping it, configured
 * from three properties; every other bean is returned as is.
 */
package com.ixdaro.apm.cfg.impl;

import com.ixdaro.apm.websocket.impl.MonitoredQueryWsEndpoint;
import com.selsaren.spring.websocket.impl.QueryWebSocketEndPoint;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 *
 * Wraps a {@link QueryWebSocketEndPoint} into a monitored endpoint.
 *
 */
public class WebSocketServicesConfigBeanPostProcessor implements BeanPostProcessor {

    /**
     * Defaults apply when the property is unset: basic logging on, detailed logging and memory
     * stats off.
     */
    @Value("${ixdaro.apm.enable.web.socket.logging:true}")
    private boolean enableWebSocketLogging;

    @Value("${ixdaro.apm.enable.web.socket.detailed.logging:false}")
    private boolean enableWebSocketDetailedLogging;

    @Value("${ixdaro.apm.enable.web.socket.log.memory.stats:false}")
    private boolean enableWebSocketLogMemoryStats;

    @Override
    public Object postProcessBeforeInitialization(final Object bean, final String beanName) throws BeansException {
        if (bean instanceof QueryWebSocketEndPoint) {
            // The returned wrapper, not the original endpoint, is what the container keeps under
            // this bean name, so the flags must be set here before returning.
            final MonitoredQueryWsEndpoint endpoint = new MonitoredQueryWsEndpoint((QueryWebSocketEndPoint) bean);
            endpoint.setLogging(enableWebSocketLogging);
            endpoint.setDetailedLogging(enableWebSocketDetailedLogging);
            endpoint.setLogMemoryStats(enableWebSocketLogMemoryStats);
            return endpoint;
        }
        return bean;
    }

}
