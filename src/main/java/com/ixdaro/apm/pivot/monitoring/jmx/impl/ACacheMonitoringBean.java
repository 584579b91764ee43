package com.ixdaro.apm.pivot.monitoring.jmx.impl;

import com.ixdaro.apm.pivot.monitoring.jmx.ICacheMonitoringBean;

import java.util.Date;

/**
 * Abstract Class for managing the cache status
 *
 */
public abstract class ACacheMonitoringBean implements ICacheMonitoringBean {

	/**
	 * Cache Timeout in millis
	 */
	protected volatile long cacheTimeout;

	/**
	 * Last Update time
	 */
	protected volatile long lastCacheTime;

	/**
	 * Constructor
	 */
	protected ACacheMonitoringBean(final long cacheTimeout) {
		this.cacheTimeout = cacheTimeout;
	}

	/**
	 * Update the cache Content
	 */
	protected abstract void update();

	@Override
	public String getCacheLastUpdateTime() {
		// lastCacheTime is 0 until the first update, so this reports the epoch, in the JVM's
		// default time zone.
		final Date date = new Date(this.lastCacheTime);
		return date.toString();
	}

	@Override
	public long getCacheTimeout() {
		return this.cacheTimeout;
	}

	@Override
	public void setCacheTimeout(final long cacheTimeout) {
		// Only stored here; AActiveCacheMonitoringBean also reschedules its task.
		this.cacheTimeout = cacheTimeout;
	}

}
