/*
 * Swaps JSON query service and data export REST service beans for monitoring wrappers before
 * Spring initialises them. Whatever postProcessBeforeInitialization returns takes the original
 * bean's place under the same name. Every other bean passes through unchanged. The JSON wrapper's
 * logging switches come from three properties injected into this post-processor.
 */
package com.ixdaro.apm.cfg.impl;

import com.ixdaro.apm.pivot.rest.query.impl.MonitoredDataExportRestServiceController;
import com.ixdaro.apm.pivot.rest.query.impl.MonitoredJsonQueryService;
import com.ixdaro.pivot.rest.dataexport.IDataExportRestService;
import com.selsaren.pivot.rest.query.IJsonQueryService;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * A bean post processor to customize the default REST services.
 *
 */
public class RestServicesConfigBeanPostProcessor implements BeanPostProcessor, ApplicationContextAware {

	/**  Set from 'ixdaro.apm.enable.json.queries.service.logging' application property. */
	@Value("${ixdaro.apm.enable.json.queries.service.logging:true}")
	private boolean enableJsonQueriesSvcLogging;


	/**  Set from 'ixdaro.apm.enable.json.queries.service.detailed.logging' application property. */
	@Value("${ixdaro.apm.enable.json.queries.service.detailed.logging:false}")
	private boolean enableJsonQueriesSvcDetailedLogging;


	/**  Set from 'ixdaro.apm.enable.json.queries.service.log.memory.stats' application property. */
	@Value("${ixdaro.apm.enable.json.queries.service.log.memory.stats:false}")
	private boolean enableJsonQueriesSvcLogMemoryStats;


	/** Spring application context */
	protected ApplicationContext context;


	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
		this.context = applicationContext;
	}

	public Object postProcessBeforeInitialization(final Object bean, final String beanName)
			throws BeansException {
		// The JSON query check comes first, so a bean implementing both interfaces gets only the
		// JSON wrapper.
		if (bean instanceof IJsonQueryService) {
			return this.jsonQueryService((IJsonQueryService) bean);
		} else if (bean instanceof IDataExportRestService) {
			return this.dataExportRestService((IDataExportRestService) bean);
		} else {
			return bean;
		}
	}

	/**
	 * The wrapper receives the original service plus the three flags. By default logging is on,
	 * while detailed logging and memory statistics are off.
	 */
	protected MonitoredJsonQueryService jsonQueryService(final IJsonQueryService jsonQueryService) {
		final MonitoredJsonQueryService service = new MonitoredJsonQueryService(jsonQueryService);
		service.setLogging(this.enableJsonQueriesSvcLogging);
		service.setDetailedLogging(this.enableJsonQueriesSvcDetailedLogging);
		service.setLogMemoryStats(this.enableJsonQueriesSvcLogMemoryStats);
		return service;
	}

	/**
	 * Hook to wrap the current data export REST service
	 * @param dataExportRestService instance to monitor
	 * @return the monitored service
	 */
	public IDataExportRestService dataExportRestService(final IDataExportRestService dataExportRestService) {
		// The original bean is handed to the wrapper, and the wrapper is what the context
		// registers under that bean's name.
		return new MonitoredDataExportRestServiceController(dataExportRestService);

	}

}
