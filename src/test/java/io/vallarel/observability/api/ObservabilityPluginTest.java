/*
 * Checks the plug-in's lifecycle and its registry classes. init puts the plug-in into both the
 * core and the Spring source plug-in registries, with ApplicationMonitoringConfig as its only
 * extra source, and setup refuses a plain Session. clean takes it out of both again. Registry
 * classes are added only when the monitoring profile is active, and once indexed they make the
 * registry give the monitored query executor and pool factory.
 */
package io.vallarel.observability.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.apm.pivot.query.impl.MonitoredActivePivotQueryExecutor;
import com.ixdaro.apm.tracing.impl.MonitoredPoolFactory;
import com.quartetfs.biz.pivot.IActivePivotQueryExecutor;
import com.quartetfs.fwk.Registry;
import com.selsaren.pool.IPoolFactory;
import io.vallarel.Session;
import io.vallarel.api.impl.EnterpriseOnlyFeatureException;
import io.vallarel.observability.private_.ApplicationMonitoringConfig;
import io.vallarel.plugins.CorePlugin;
import io.vallarel.plugins.CorePluginRegistry;
import io.vallarel.spring.plugins.SpringSourcePluginRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ObservabilityPluginTest {

	/**
	 * The second test sets the active-profile system property, and clearing it here keeps it from
	 * reaching other tests.
	 */
	@AfterEach
	void clearProfile() {
		System.clearProperty("spring.profiles.active");
	}

	@Test
	void startRegistersThePluginAndTheLicenceCheckRefusesACommunitySession() {
		ObservabilityPlugin.init();
		try {
			final CorePlugin plugin = CorePluginRegistry.getPlugins().stream()
					.filter(p -> "observability".equals(p.getName())).findFirst().orElseThrow();
			assertTrue(SpringSourcePluginRegistry.getPlugins().contains(plugin));
			assertEquals(List.of(ApplicationMonitoringConfig.class), ((ObservabilityPlugin) plugin).getAdditionalSources());
			// A plain Session makes setup throw the enterprise-only exception.
			assertThrows(EnterpriseOnlyFeatureException.class, () -> plugin.setup(new Session()));
		} finally {
			// In finally, so a failed assertion still leaves both registries without the plug-in.
			ObservabilityPlugin.clean();
		}
		assertTrue(CorePluginRegistry.getPlugins().stream().noneMatch(p -> "observability".equals(p.getName())));
		assertTrue(SpringSourcePluginRegistry.getPlugins().isEmpty());
	}

	@Test
	void registryClassesAreAddedOnlyUnderTheMonitoringProfile() {
		final Set<Class<?>> classes = new HashSet<>();
		new ObservabilityPlugin().updateRegistryClasses(classes);
		assertTrue(classes.isEmpty());

		// The monitoring profile is found even as one entry of a comma-separated list.
		System.setProperty("spring.profiles.active", "dev,application-monitoring");
		new ObservabilityPlugin().updateRegistryClasses(classes);
		// Exactly 11 classes are added; they go into a set, so a class is counted once.
		assertEquals(11, classes.size());
		Registry.index(classes);
		assertInstanceOf(MonitoredActivePivotQueryExecutor.class,
				Registry.getExtendedPluginValue(IActivePivotQueryExecutor.class, "BASE").create());
		assertInstanceOf(MonitoredPoolFactory.class, Registry.getExtendedPluginValue(IPoolFactory.class, "MONITORED_POOL").create());
	}
}
