package com.ixdaro.apm.cfg.impl;

import com.ixdaro.apm.pivot.rest.services.impl.DataLoadingRestServiceController;
import com.selsaren.server.cfg.ASpringVersionedRestServerConfig;

import org.ehcache.CacheManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Configuration of the REST services related to the Data loading handler.
 *
 */
@Import(DataLoadingRestServiceController.class)
@Configuration
public class MonitoredDataLoadingRestServicesConfig extends ASpringVersionedRestServerConfig {

	/** Namespace for the monitoring services */
	private static final String LEGACY_NAMESPACE = "/ixdaro/pivot/rest/v8";

	/**
	 * EhCache manager
	 * 
	 * Clients can get a cache instance from it
	 *
	 */
	@Autowired
	@Qualifier(MonitoredDataLoadingCacheConfig.APM_CACHE_MANAGER)
	protected CacheManager apmCacheManager;
	
	/**
	 * Every REST service configured through this class is exposed under the fixed prefix
	 * "/ixdaro/pivot/rest/v8", whatever the base class would otherwise supply.
	 */
	@Override
	public String getNamespacePrefix() {
		return LEGACY_NAMESPACE;
	}
	
}
