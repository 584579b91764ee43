package com.ixdaro.apm.cfg.impl;

import com.ixdaro.apm.pivot.monitoring.jmx.impl.PrintDataLoadTimingEnabler;
import com.ixdaro.apm.pivot.monitoring.jmx.impl.QueriesStatusMonitoringBean;
import com.ixdaro.apm.pivot.monitoring.jmx.impl.ThreadsStatusMonitoringBean;
import com.selsaren.chunk.impl.Chunks;
import com.quartetfs.fwk.monitoring.jmx.impl.JMXEnabler;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableMBeanExport;
import org.springframework.jmx.support.RegistrationPolicy;

/**
 * Main monitoring configuration class.<br>
 * Configures the monitored managers and JMX export.
 */
@Configuration
@EnableMBeanExport(registration = RegistrationPolicy.IGNORE_EXISTING)
public class MonitoringJmxConfig {

	// enable all statistics of the monitored managers at startup
	@Value("${ixdaro.apm.enable.all.apmanager.statistics:true}")
	private boolean enableAllManagerStatistics;


	// threads status
	@Value("${ixdaro.apm.jmx.thread.status.cache.timeout:60000}")
	private long threadStatusCacheTimeout;

	// queries status
	@Value("${ixdaro.apm.jmx.query.status.longrunning.threshold:60000}")
	private long queryStatusLongRunningThreshold;


	// ********************************************************************
	// *   Beans
	// ********************************************************************

	@Bean
	public Object threadStatusMxBean() {
		// The default timeout is 60000, passed through as configured.
		return new ThreadsStatusMonitoringBean(this.threadStatusCacheTimeout);
	}

	@Bean
	public Object queriesStatusMxBean() {
		// The default threshold is 60000, passed through as configured.
		return new QueriesStatusMonitoringBean(this.queryStatusLongRunningThreshold);
	}


	// ********************************************************************
	// *   Beans - monitoring JMX
	// ********************************************************************

	// Register the allocator as a managed resource
	@Bean
	public JMXEnabler jmxDirectChunkAllocator() {
		// Exposes the native memory allocator as "DirectChunkAllocator" under "Monitoring".
		// Statistics are switched on at startup unless the property is set to false.
		final JMXEnabler jmxEnabler = new JMXEnabler("DirectChunkAllocator", "Monitoring",
				Chunks.allocator().getNativeMemoryAllocator());
		jmxEnabler.setEnableAllStatisticsAtStartup(this.enableAllManagerStatistics);
		return jmxEnabler;
	}

	// Register the custom MBean to dynamically turn on/off data load timings stats recording
	@Bean
	public Object jmxPrintDataLoadTimingStatsMonitoring() {
		// This returns the shared singleton, so toggling the MBean affects the same instance used
		// elsewhere. With IGNORE_EXISTING, an MBean already registered under the same name is
		// skipped rather than failing the export.
		return PrintDataLoadTimingEnabler.getInstance();
	}
}
