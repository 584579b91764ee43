/*
 * Wraps any XmlaMonitorListener bean in a MonitoredXmlaListener as Spring initializes it, with
 * logging switched by a single property that defaults to true; other beans pass through untouched.
 */
package com.ixdaro.apm.cfg.impl;

import com.ixdaro.apm.pivot.xmla.impl.MonitoredXmlaListener;
import com.quartetfs.biz.pivot.monitoring.impl.XmlaMonitorListener;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 *
 * Wraps a {@link XmlaMonitorListener} into a {@link MonitoredXmlaListener}.
 *
 */
public class XmlaServletConfigBeanPostProcessor implements BeanPostProcessor, ApplicationContextAware {

    /**
     * An absent property means logging is on; setting it to false still wraps the listener but
     * turns the wrapper's logging off.
     */
    @Value("${ixdaro.apm.enable.xmla.servlet.logging:true}")
    private boolean enableXmlaServletLogging;

    protected ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof XmlaMonitorListener) {
            return monitoredXmlaListener((XmlaMonitorListener) bean);
        }
        return bean;
    }

    /**
     * Each call builds a fresh wrapper around the given listener and applies the current flag, so
     * calling it twice on one listener yields two separate wrappers.
     */
    public MonitoredXmlaListener monitoredXmlaListener(XmlaMonitorListener xmlaListener) {
        final MonitoredXmlaListener monitoredXmlaListener = new MonitoredXmlaListener(xmlaListener);
        monitoredXmlaListener.setLogging(enableXmlaServletLogging);
        return monitoredXmlaListener;
    }
}
