/*
 * Declares the JMX view of a cached monitoring bean: when its cache was last updated, and the
 * timeout it uses.
 */
package com.ixdaro.apm.pivot.monitoring.jmx;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;

/**
 * Interface for JMX Manage resources with caching capability
 *
 */
public interface ICacheMonitoringBean extends IManagedRessource {

	@ManagedAttribute
	public String getCacheLastUpdateTime();

	@ManagedAttribute
	public long getCacheTimeout();

	/**
	 * This is an operation rather than an attribute setter, so JMX clients invoke it to change the
	 * timeout, and the timeout attribute itself stays read-only.
	 */
	@ManagedOperation
	public void setCacheTimeout(final long cacheTimeout);
}
