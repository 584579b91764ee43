package com.ixdaro.apm.cfg.impl;

import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.expiry.ExpiryPolicy;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration class dedicated to the cache managed by EhCache
 *
 */
@Configuration
public class MonitoredDataLoadingCacheConfig {

	/** APM cache manager name */
	static final String APM_CACHE_MANAGER = "APMCacheManager";

	/** Name of the feed loading logging cache. */
	public static final String FEED_LOADING_LOG_CACHE = "FeedLoadingLogCache";

	/** Estimated number of files loaded in one cube. */
	private static final long ESTIMATED_NUMBER_LOADED_FILES = 100_000_000L;

	/** Maximum number of entries in the feed loading cache. */
	@Value("${ixdaro.apm.feed.loading.cache.loaded.files.num.entries:" + ESTIMATED_NUMBER_LOADED_FILES + "}")
	private long feedLoadingCacheLoadedFileNumEntries;

	/**
	 * Instantiate a {@link CacheManager}
	 *
	 * @return the instantiate CacheManager.
	 */
	@Bean(name = APM_CACHE_MANAGER, destroyMethod = "close")
	public CacheManager basicCacheManager() {
		
		// The heap pool counts entries, not bytes; the default allows 100,000,000 of them. With
		// NO_EXPIRY an entry leaves only when removed or evicted by that size limit. build(true)
		// initializes the manager, so the cache is usable as soon as the bean is injected. Spring
		// closes it on shutdown.
		final CacheConfiguration<String, String> feedLoadingLogCacheConfiguration = CacheConfigurationBuilder
				.newCacheConfigurationBuilder(String.class, String.class, 
						ResourcePoolsBuilder.heap(this.feedLoadingCacheLoadedFileNumEntries))
				.withExpiry(ExpiryPolicy.NO_EXPIRY)
				.build();

		// Instantiate a CacheManagerBuilder using chained API.
		final CacheManagerBuilder<CacheManager> cacheManagerBuilder = CacheManagerBuilder.newCacheManagerBuilder()
				.withCache(FEED_LOADING_LOG_CACHE, feedLoadingLogCacheConfiguration
		);
		// Return a CacheManager instance that will be init.
		return cacheManagerBuilder.build(true);
	}
	
}
