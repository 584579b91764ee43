/*
 * Plugin that hooks observability into both the Spring source and core plugin registries under the
 * key "observability". init and clean add and remove one shared instance. Once registered, the
 * plugin contributes ApplicationMonitoringConfig as an extra Spring source and refuses a
 * community-licensed session in setup. Only when the monitoring profile is active does it add the
 * monitored component classes to the registry set and attach a Prometheus meter registry to
 * Micrometer's global registry.
 */
package io.vallarel.observability.api;

import com.ixdaro.apm.pivot.monitoring.impl.QueryExecutorMonitor;
import com.ixdaro.apm.health.impl.MonitoredHealthEventDispatcher;
import com.ixdaro.apm.health.impl.MonitoredLoggingGlobalHealthEventHandler;
import com.ixdaro.apm.messenger.impl.LogNettyMessenger;
import com.ixdaro.apm.pivot.query.aggregates.impl.MonitoredSynchronousAggregatesContinuousQueryEngine;
import com.ixdaro.apm.pivot.query.impl.MonitoredActivePivotQueryExecutor;
import com.ixdaro.apm.pivot.webservices.core.impl.MonitoredMdxStream;
import com.ixdaro.apm.pivot.webservices.core.impl.MonitoredQueriesExecutor;
import com.ixdaro.apm.tracing.impl.MonitoredPoolFactory;
import com.ixdaro.apm.websocket.impl.MonitoredWebsocketSessionFactory;
import com.selsaren.spring.websocket.impl.MonitoredStreamPublisher;

import io.vallarel.Session;
import io.vallarel.api.impl.EnterpriseOnlyFeatureException;
import io.vallarel.observability.private_.ApplicationMonitoringConfig;
import io.vallarel.plugins.CorePlugin;
import io.vallarel.plugins.CorePluginRegistry;
import io.vallarel.spring.plugins.SpringSourcePlugin;
import io.vallarel.spring.plugins.SpringSourcePluginRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.util.List;
import java.util.Set;

public class ObservabilityPlugin implements SpringSourcePlugin, CorePlugin {

	/**
	 * Single shared instance, so clean clears exactly the object that init registered.
	 */
	private static final ObservabilityPlugin INSTANCE = new ObservabilityPlugin();
	public static final String OBSERVABILITY_PLUGIN_KEY = "observability";
	private static final List<Class<?>> OBSERVABILITY_SOURCES = List.of(ApplicationMonitoringConfig.class);
	private static final Set<Class<?>> APM_REGISTRY_CLASSES = Set.of(QueryExecutorMonitor.class, MonitoredActivePivotQueryExecutor.class,
			MonitoredHealthEventDispatcher.class, MonitoredLoggingGlobalHealthEventHandler.class, LogNettyMessenger.class,
			MonitoredSynchronousAggregatesContinuousQueryEngine.class, MonitoredMdxStream.class, MonitoredPoolFactory.class,
			MonitoredStreamPublisher.class, MonitoredWebsocketSessionFactory.class, MonitoredQueriesExecutor.class);

	@Override
	public String getName() {
		return OBSERVABILITY_PLUGIN_KEY;
	}

	@Override
	public List<Class<?>> getAdditionalSources() {
		return OBSERVABILITY_SOURCES;
	}

	/**
	 * Registers the plugin in the Spring source and core plugin registries.
	 */
	public static void init() {
		SpringSourcePluginRegistry.register(INSTANCE);
		CorePluginRegistry.register(INSTANCE);
	}

	@Override
	public void setup(Session session) {
		// Setup fails by throwing for a community license, so the feature cannot start on such a
		// session.
		if(session.isCommunityLicense()) {
			throw new EnterpriseOnlyFeatureException();
		}
	}

	/**
	 * Removes the plugin from the Spring source and core plugin registries.
	 */
	public static void clean() {
		SpringSourcePluginRegistry.clear(INSTANCE);
		CorePluginRegistry.clear(INSTANCE);
	}

	@Override
	public void updateRegistryClasses(Set<Class<?>> registryClasses) {
		if(isMonitoringActive()) {
			// The caller's set is changed in place; classes already present are not added twice,
			// since it is a Set.
			registryClasses.addAll(APM_REGISTRY_CLASSES);
			// Each call with the profile active adds a further Prometheus registry to the global
			// Metrics composite, and nothing here, clean included, removes it.
			Metrics.addRegistry(new PrometheusMeterRegistry(PrometheusConfig.DEFAULT));
		}
	}

	private static boolean isMonitoringActive() {
		// containsKey guards the getProperty call against null; contains is a substring match, so
		// "dev,application-monitoring" turns monitoring on while "dev" does not.
		return System.getProperties().containsKey("spring.profiles.active") && System.getProperty("spring.profiles.active").contains("application-monitoring");
	}
}
