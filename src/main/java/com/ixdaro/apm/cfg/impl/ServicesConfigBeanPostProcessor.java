/*
 * Replaces two kinds of container beans with monitoring wrappers as Spring creates them: any
 * QueriesService instance becomes a MonitoredQueriesService, and any IStreamingService becomes a
 * MonitoredStreamingService. Spring hands each bean to postProcessBeforeInitialization, which
 * picks a wrapper factory by type. Each factory copies three property-driven flags onto its
 * wrapper. The streaming factory also fetches the bean named streamPublisher from the application
 * context, so setApplicationContext must have run before any streaming bean is processed.
 */
package com.ixdaro.apm.cfg.impl;

import com.ixdaro.apm.pivot.webservices.core.impl.MonitoredQueriesService;
import com.ixdaro.apm.pivot.webservices.core.impl.MonitoredStreamingService;
import com.quartetfs.biz.pivot.webservices.IQueriesService;
import com.quartetfs.biz.pivot.webservices.impl.QueriesService;
import com.quartetfs.tech.streaming.IStreamPublisher;
import com.quartetfs.tech.streaming.IStreamingService;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Wraps a {@link QueriesService} and an {@link IStreamingService} into their monitored
 * counterparts.
 *
 */
public class ServicesConfigBeanPostProcessor implements BeanPostProcessor, ApplicationContextAware {

	/**
	 * The default after the colon applies when the property is unset, so plain call logging is on
	 * while detailed logging and memory stats below default to off.
	 */
	@Value("${ixdaro.apm.enable.queries.service.logging:true}")
	private boolean enableQueriesSvcLogging;

	@Value("${ixdaro.apm.enable.queries.service.detailed.logging:false}")
	private boolean enableQueriesSvcDetailedLogging;

	@Value("${ixdaro.apm.enable.queries.service.log.memory.stats:false}")
	private boolean enableQueriesSvcLogMemoryStats;

	@Value("${ixdaro.apm.enable.streaming.service.logging:true}")
	private boolean enableStreamingSvcLogging;

	@Value("${ixdaro.apm.enable.streaming.service.detailed.logging:false}")
	private boolean enableStreamingSvcDetailedLogging;

	@Value("${ixdaro.apm.enable.streaming.service.log.memory.stats:false}")
	public boolean enableStreamingSvcLogMemoryStats;

	protected ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		// The concrete-class test comes first, so a bean that is both a QueriesService and an
		// IStreamingService is wrapped only as a queries service; beans matching neither pass
		// through unchanged.
		if(bean instanceof QueriesService) {
			return queriesWebService((QueriesService)bean);
		}
		if (bean instanceof IStreamingService) {
			return streamingService((IStreamingService) bean);
		}
		return bean;
	}

	/**
	 * Method for creating queries service.
	 *
	 * @param queriesService the queries web service
	 * @return monitored instance of the queries service.
	 */
	protected IQueriesService queriesWebService(QueriesService queriesService) {
		final MonitoredQueriesService service = new MonitoredQueriesService(queriesService);
		service.setLogging(enableQueriesSvcLogging);
		service.setDetailedLogging(enableQueriesSvcDetailedLogging);
		service.setLogMemoryStats(enableQueriesSvcLogMemoryStats);
		return service;
	}

	/**
	 * Method for creating streaming service.
	 *
	 * @param streamingService the streaming web service
	 * @return monitored instance of the streaming service.
	 */
	protected IStreamingService streamingService(IStreamingService streamingService) {
		// Looked up on every wrap rather than injected; getBean throws if no bean named
		// streamPublisher of that type exists, which aborts creation of the streaming bean being
		// processed.
		final IStreamPublisher streamPublisher = this.context.getBean("streamPublisher", IStreamPublisher.class);
		final MonitoredStreamingService service = new MonitoredStreamingService(streamingService, streamPublisher);
		service.setLogging(enableStreamingSvcLogging);
		service.setDetailedLogging(enableStreamingSvcDetailedLogging);
		service.setLogMemoryStats(enableStreamingSvcLogMemoryStats);
		return service;
	}
}
