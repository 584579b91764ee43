/*
 * Builds a monitoring context with a host queries service and checks that the six monitoring
 * configurations load and that the service under the host's bean name becomes a
 * MonitoredQueriesService. It then builds a plain context with the same sources but no profile,
 * where the service stays the host's class and no bean comes from the plug-in's packages.
 */
package io.vallarel.observability.private_;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.apm.cfg.impl.ConsulServiceConfig;
import com.ixdaro.apm.cfg.impl.ExtraLoggingConfig;
import com.ixdaro.apm.cfg.impl.LoggingConfig;
import com.ixdaro.apm.cfg.impl.MonitoredDataLoadingConfig;
import com.ixdaro.apm.cfg.impl.MonitoringJmxConfig;
import com.ixdaro.apm.cfg.impl.QueryPerformanceEvaluatorConfig;
import com.ixdaro.apm.pivot.webservices.core.impl.MonitoredQueriesService;
import com.quartetfs.biz.pivot.webservices.impl.QueriesService;
import io.vallarel.observability.MonitoringContext;
import io.vallarel.observability.api.ObservabilityPlugin;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

class ApplicationMonitoringConfigTest {

	@Test
	void theContextLoadsTheSixConfigurationsOnlyUnderTheProfile() {
		try (AnnotationConfigApplicationContext context = MonitoringContext.start(Map.of(),
				c -> c.registerBean("queriesService", QueriesService.class, QueriesService::new))) {
			for (Class<?> configuration : List.of(MonitoringJmxConfig.class, LoggingConfig.class, ConsulServiceConfig.class,
					MonitoredDataLoadingConfig.class, QueryPerformanceEvaluatorConfig.class, ExtraLoggingConfig.class)) {
				// getBean throws when no such bean exists, so each lookup asserts presence.
				context.getBean(configuration);
			}
			// What the context gives under the host's name is the monitored service.
			assertInstanceOf(MonitoredQueriesService.class, context.getBean("queriesService"));
		}

		// the host without the profile
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			context.registerBean("queriesService", QueriesService.class, QueriesService::new);
			// The same sources as the monitoring context, but with no profile active and no
			// properties added.
			context.register(new ObservabilityPlugin().getAdditionalSources().toArray(Class<?>[]::new));
			context.refresh();
			assertEquals(QueriesService.class, context.getBean("queriesService").getClass());
			// No bean definition may resolve to a type from the plug-in's packages; the names are
			// printed if one does.
			assertTrue(Arrays.stream(context.getBeanDefinitionNames()).map(context::getType).noneMatch(type ->
					type.getName().startsWith("com.ixdaro.") || type.getName().startsWith("io.vallarel.observability.")),
					Arrays.toString(context.getBeanDefinitionNames()));
		}
	}
}
