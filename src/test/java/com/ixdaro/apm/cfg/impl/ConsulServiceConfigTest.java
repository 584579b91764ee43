/*
 * Tests the Consul registration done while the monitoring context starts, against a local
 * ConsulAgent. Each context is started from a property map and closed at once. The test then reads
 * the agent's service list over HTTP and checks the entries those starts left behind. The second
 * test checks that a missing host only logs a warning, and that a failed registration is logged as
 * an error without stopping the context.
 */
package com.ixdaro.apm.cfg.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.vallarel.observability.LogCapture;
import io.vallarel.observability.MonitoringContext;
import local.replacements.ConsulAgent;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

class ConsulServiceConfigTest {

	@Test
	void theContextRegistersTheNodeWithTheConsulAgent() throws Exception {
		// The agent is built with port 0 and its actual port is read back with getPort, so the
		// properties point at whatever port it listens on.
		try (ConsulAgent agent = new ConsulAgent(0)) {
			// A mutable copy, because the second start removes the instance name and changes the
			// health-check port.
			final Map<String, Object> properties = new HashMap<>(Map.of("ixdaro.apm.consul.host", "127.0.0.1",
					"ixdaro.apm.consul.port", agent.getPort(), "ixdaro.apm.node.host", "127.0.0.1",
					"ixdaro.apm.node.healthcheck.port", 9090, "ixdaro.apm.node.healthcheck.path", "health",
					"ixdaro.apm.activepivot.service.name", "cube", "ixdaro.apm.node.instance.name", "node-a"));
			// The registration outlives the close: both entries are still listed by the agent
			// further down.
			MonitoringContext.start(properties, c -> {}).close();
			// without an instance name the id is host:port
			properties.remove("ixdaro.apm.node.instance.name");
			properties.put("ixdaro.apm.node.healthcheck.port", 9091);
			MonitoringContext.start(properties, c -> {}).close();
			// The agent's /v1/agent/services answer is a JSON object keyed by service id, which is
			// why size() counts registrations.
			final String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
					URI.create("http://127.0.0.1:" + agent.getPort() + "/v1/agent/services")).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			final JsonNode services = new ObjectMapper().readTree(body);
			assertEquals(2, services.size());
			final JsonNode node = services.get("node-a");
			assertEquals("cube", node.get("Name").asText());
			assertEquals("127.0.0.1", node.get("Address").asText());
			assertEquals(9090, node.get("Port").asInt());
			final JsonNode check = node.get("Check");
			assertEquals("http://127.0.0.1:9090/health", check.get("HTTP").asText());
			assertEquals("15s", check.get("Interval").asText());
			assertEquals("30s", check.get("Timeout").asText());
			assertEquals("1s", check.get("DeregisterCriticalServiceAfter").asText());
			assertEquals(9091, services.get("127.0.0.1:9091").get("Port").asInt());
		}
	}

	@Test
	void noHostOnlyWarnsAndAnUnreachableAgentIsLoggedWhileTheContextStarts() throws Exception {
		try (LogCapture log = LogCapture.of(ConsulServiceConfig.class)) {
			// An empty map means no Consul host at all, which must produce only the warning.
			MonitoringContext.start(Map.of(), c -> {}).close();
			assertTrue(log.text().contains("WARN Consul host not define."), log.text());
			assertFalse(log.text().contains("ERROR"), log.text());
		}
		final int port;
		// Closing the agent at the end of this block leaves a known port that nothing answers on.
		try (ConsulAgent closed = new ConsulAgent(0)) {
			port = closed.getPort();
		}
		try (LogCapture log = LogCapture.of(ConsulServiceConfig.class);
				ConfigurableApplicationContext context = MonitoringContext.start(Map.of(
						"ixdaro.apm.consul.host", "127.0.0.1", "ixdaro.apm.consul.port", port, "ixdaro.apm.node.host", "127.0.0.1"), c -> {})) {
			// The failed registration is logged, but the context still comes up active.
			assertTrue(context.isActive());
			assertTrue(log.text().contains("ERROR Consul service registration has failed."), log.text());
		}
	}
}
