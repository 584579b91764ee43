/*
 * Spring configuration that loads only when the "application-monitoring" profile is active, and
 * then imports six monitoring configurations: JMX, logging, Consul service, data loading, query
 * performance evaluation and extra logging.
 */
package io.vallarel.observability.private_;

import com.ixdaro.apm.cfg.impl.ConsulServiceConfig;
import com.ixdaro.apm.cfg.impl.ExtraLoggingConfig;
import com.ixdaro.apm.cfg.impl.LoggingConfig;
import com.ixdaro.apm.cfg.impl.MonitoredDataLoadingConfig;
import com.ixdaro.apm.cfg.impl.MonitoringJmxConfig;
import com.ixdaro.apm.cfg.impl.QueryPerformanceEvaluatorConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;

@Configuration
@Import(value = {
		MonitoringJmxConfig.class
		, LoggingConfig.class
		, ConsulServiceConfig.class
		, MonitoredDataLoadingConfig.class
		, QueryPerformanceEvaluatorConfig.class
		, ExtraLoggingConfig.class
})
@Profile(ApplicationMonitoringConfig.MONITORING_PROFILE)
public class ApplicationMonitoringConfig {
	// ObservabilityPlugin repeats this literal when reading spring.profiles.active, so both must
	// change together.
	public static final String MONITORING_PROFILE = "application-monitoring";

}
