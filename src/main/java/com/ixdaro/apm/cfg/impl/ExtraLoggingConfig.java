package com.ixdaro.apm.cfg.impl;

import java.io.File;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.EnableMBeanExport;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.jmx.support.RegistrationPolicy;

/**
 * A configuration provision to enable JMX bean exposure and to allow extra logging
 * of configurations.
 *
 * @see "org.springframework.jmx.export.annotation.ManagedResource"
 */
@Configuration
@EnableMBeanExport(registration = RegistrationPolicy.IGNORE_EXISTING)
public class ExtraLoggingConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExtraLoggingConfig.class);

	/** Regular expression used to hide sensitive configuration properties. */
	private static final String HIDE_PATTERN = ".*(password|key).*";

	/** Set from the 'ixdaro.apm.config.hide.properties.pattern' application optional property. */
	@Value("${ixdaro.apm.config.hide.properties.pattern:.*(password|key).*}")
	private String hidePropertiesPatternString;

	/**
	 * This key indicates a potentially sensitive property value that should be hidden
	 * from logs.
	 */
	private static final String PASSWORD_KEY = "password";
	/**
	 * The value that replaces a potentially sensitive property value.
	 */
	private static final String HIDE_VALUE = "******";

	@Autowired
	private Environment env;

	// log all map-based property sources of the environment
	@Bean
	public Void logEnvProperties() {

		// The pattern must match the whole key, ignoring case. With the default, "db.password",
		// "DB_PASSWORD" and "apiKey" are all masked.
		final Pattern hidePropertiesPattern = Pattern.compile(hidePropertiesPatternString, Pattern.CASE_INSENSITIVE);

		// This cast requires the injected Environment to be an AbstractEnvironment; any other
		// implementation throws ClassCastException here.
		for (final PropertySource<?> propertySource : ((AbstractEnvironment) env).getPropertySources()) {

			// Only map-backed sources are listed. Values from other property source types never
			// reach the log.
			if (propertySource instanceof MapPropertySource) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> map = ((MapPropertySource) propertySource).getSource();
				LOGGER.info("\t\t********BEGIN************ resource type:[{}]", propertySource.getName());
				for (final Map.Entry<String, Object> entry : map.entrySet()) {
					// Only the value is masked; the key is always logged in clear.
					LOGGER.info("\t\t\t{}={}", entry.getKey(), hideSensitiveProps(hidePropertiesPattern, entry.getKey(), entry.getValue()));
				}
				LOGGER.info("\t\t*********END************* resource type:[{}]", propertySource.getName());
			}
		}

		return null;
	}

	/**
	 * Return {@link #HIDE_VALUE} instead of the original value
	 * if the key matches the given pattern
	 *
	 * @param hidePropertiesPattern The pattern used to hide sensitive properties.
	 * @param key The property key
	 * @param value The original property value
	 * @return The value to display
	 */
	private Object hideSensitiveProps(final Pattern hidePropertiesPattern, final String key, final Object value){
		return (hidePropertiesPattern.matcher(key).matches()) ? HIDE_VALUE : value;
	}

	/**
	 * DependsOn makes the classpath dump run after the environment dump, so the two BEGIN/END
	 * blocks come out in that order.
	 */
	@Bean
	@DependsOn("logEnvProperties")
	public Void logClassLoader() {

		LOGGER.info("\t\t********BEGIN************ Classloader");
		final String pathSeparator = Pattern.quote(File.pathSeparator);
		// Pattern.quote makes the separator (':' on Unix, ';' on Windows) split literally rather
		// than as a regex.
		final String[] paths = System.getProperty("java.class.path").split(pathSeparator);
		for (final String path : paths) {
			LOGGER.info(path);
		}
		LOGGER.info("\t\t*********END************* Classloader");

		return null;
	}
}
