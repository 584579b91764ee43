package com.ixdaro.apm.cfg.impl;

import com.ixdaro.apm.source.msg.impl.FileInfoLogMessageHandler;
import com.ixdaro.apm.source.msg.impl.LogExternalFeedLoadingHandler;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.IMessageHandler;
import com.selsaren.msg.csv.IFileInfo;

import java.nio.file.Path;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Main configuration class dedicated to the Data loading handler.
 * 
 * Configures logging handlers to monitor data loading events
 *
 */

@Import({ MonitoredDataLoadingCacheConfig.class, MonitoredDataLoadingRestServicesConfig.class })
@Configuration
public class MonitoredDataLoadingConfig {

	// Handler types are compared with equals, so matching is case-sensitive. "default" or "log"
	// fall through to the unknown-type error.
	private static final String DEFAULT_FEED_LOADING_MESSAGE_HANDLER_TYPE = "DEFAULT";

	private static final String LOG_FEED_LOADING_MESSAGE_HANDLER_TYPE = "LOG";

	/** Feed loading type naming the type of handler */
	@Value("${ixdaro.apm.feed.loading.message.handler.type:" + DEFAULT_FEED_LOADING_MESSAGE_HANDLER_TYPE + "}")
	private String feedLoadingMessageHandlerType;

	/** URL to call when using a remote log webhook */
	@Value("${ixdaro.apm.feed.loading.message.handler.webhook.url:}")
	private String feedLoadingMessageHandlerWebhookUrl;

	/**
	 * Default number of times the handler should try to connect to the server
	 */
	private static final int DEFAULT_LOADING_MESSAGE_HANDLER_WEBHOOK_NUMBER_TIMES_SENT = Integer.MAX_VALUE;

	/**
	 * Number of times the handler should try to connect to the server
	 */
	@Value("${ixdaro.apm.feed.loading.message.handler.webhook.num.retries:"
			+ DEFAULT_LOADING_MESSAGE_HANDLER_WEBHOOK_NUMBER_TIMES_SENT + "}")
	private int feedLoadingMessageHandlerWebhookNumberRetries;

	/**
	 * Default time in ms the handler should wait before trying to connect to the
	 * server webhook again
	 */
	private static final int DEFAULT_LOADING_MESSAGE_HANDLER_WEBHOOK_TIME_TO_WAIT_MS = 3000;

	/**
	 * Time in ms the handler should wait before trying to connect to the server
	 * webhook again
	 */
	@Value("${ixdaro.apm.feed.loading.message.handler.webhook.time.to.wait:"
			+ DEFAULT_LOADING_MESSAGE_HANDLER_WEBHOOK_TIME_TO_WAIT_MS + "}")
	private int feedLoadingMessageHandlerWebhookTimeToWait;

	/**
	 * APM cache {@link CacheManager}
	 * 
	 * Provides the feed loading log cache.
	 */
	@Autowired
	@Qualifier(MonitoredDataLoadingCacheConfig.APM_CACHE_MANAGER)
	protected CacheManager apmCacheManager;

	/**
	 * Bean to treat data loading messages.
	 *
	 * @return a {@link FileInfoLogMessageHandler} if
	 *         'ixdaro.apm.feed.loading.message.handler.type' property is
	 *         'DEFAULT', a {@link LogExternalFeedLoadingHandler} if it is 'LOG'
	 */
	@Bean
	public IMessageHandler<IFileInfo<Path>> messageHandler() {
		// The DEFAULT handler never touches the cache manager.
		if (DEFAULT_FEED_LOADING_MESSAGE_HANDLER_TYPE.equals(this.feedLoadingMessageHandlerType)) {
			// Return the default feed loading handler that only log messages
			return new FileInfoLogMessageHandler<>();
		} else {
			// The key and value classes must be the String types the cache was built with; Ehcache
			// rejects a mismatched type request.
			@SuppressWarnings("unchecked")
			final Cache<String, String> cache = apmCacheManager.getCache(MonitoredDataLoadingCacheConfig.FEED_LOADING_LOG_CACHE,
					String.class, String.class);
			if (LOG_FEED_LOADING_MESSAGE_HANDLER_TYPE.equals(this.feedLoadingMessageHandlerType)) {
				return new LogExternalFeedLoadingHandler<>(cache);
			} else {
				// Any other type fails creation of this bean and therefore startup of the context.
				// This differs from Consul registration, which only logs its failures.
				throw new IxdaRoRuntimeException(
						"Unknown feed loading message handler type: " + this.feedLoadingMessageHandlerType);
				}
		}
	}

}
