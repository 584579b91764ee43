package io.vallarel.observability;

import io.vallarel.observability.api.ObservabilityPlugin;
import io.vallarel.observability.private_.ApplicationMonitoringConfig;

import com.quartetfs.fwk.Registry;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.MapPropertySource;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Plays the host after a successful setup: builds the Spring context from the plug-in's additional sources. */
public final class MonitoringContext {

	private MonitoringContext() {
	}

	/**
	 * @param properties the host's properties
	 * @param hostBeans registers the host's beans (as bean definitions, so the post-processors see them)
	 */
	public static AnnotationConfigApplicationContext start(Map<String, Object> properties,
			Consumer<AnnotationConfigApplicationContext> hostBeans) {
		final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.getEnvironment().setActiveProfiles(ApplicationMonitoringConfig.MONITORING_PROFILE);
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("host", properties));
		// The host resolves placeholders for every bean, the post-processors included.
		context.registerBean(PropertySourcesPlaceholderConfigurer.class);
		hostBeans.accept(context);
		context.register(new ObservabilityPlugin().getAdditionalSources().toArray(Class<?>[]::new));
		context.refresh();
		return context;
	}

	/**
	 * Fills the host registry as the host does after a successful setup: its own defaults, then the
	 * plug-in's registry classes, read while the monitoring profile is active.
	 */
	public static void fillRegistry(Class<?>... hostDefaults) {
		final Set<Class<?>> classes = new LinkedHashSet<>(List.of(hostDefaults));
		System.setProperty("spring.profiles.active", ApplicationMonitoringConfig.MONITORING_PROFILE);
		try {
			new ObservabilityPlugin().updateRegistryClasses(classes);
		} finally {
			System.clearProperty("spring.profiles.active");
		}
		Registry.index(classes);
	}
}
