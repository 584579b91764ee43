/*
 * Starts the monitoring context with a few properties and checks the property dump
 * ExtraLoggingConfig logs. Values whose names look like passwords or keys are masked as ******,
 * other values are printed, and the class path block follows the properties block.
 */
package com.ixdaro.apm.cfg.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vallarel.observability.LogCapture;
import io.vallarel.observability.MonitoringContext;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Map;

class ExtraLoggingConfigTest {

	@Test
	void theContextLogsThePropertiesWithSensitiveValuesMaskedThenTheClassPath() {
		try (LogCapture log = LogCapture.of(ExtraLoggingConfig.class)) {
			// The three secret-like names differ in case and form, and all three must be masked,
			// while db.user is printed as is.
			MonitoringContext.start(Map.of("db.password", "secret-1", "DB_PASSWORD", "secret-2", "apiKey", "secret-3",
					"db.user", "alice"), c -> {}).close();
			final String text = log.text();
			assertTrue(text.contains("BEGIN************ resource type:[host]"), text);
			assertTrue(text.contains("\tdb.password=******\n"), text);
			assertTrue(text.contains("\tDB_PASSWORD=******\n"), text);
			assertTrue(text.contains("\tapiKey=******\n"), text);
			assertTrue(text.contains("\tdb.user=alice\n"), text);
			assertFalse(text.contains("secret-"), text);
			final int classPath = text.indexOf("BEGIN************ Classloader");
			assertTrue(classPath > text.indexOf("END************* resource type:[host]"), text);
			// The first class path entry must appear as its own INFO line after the Classloader
			// header.
			assertTrue(text.indexOf("INFO " + System.getProperty("java.class.path").split(File.pathSeparator)[0] + "\n") > classPath, text);
		}
	}
}
