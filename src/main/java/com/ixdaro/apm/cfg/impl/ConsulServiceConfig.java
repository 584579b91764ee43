/*
 * Registers this process as a service with a Consul agent once, when Spring creates the
 * registerConsulService bean at startup. That bean method logs, delegates to doRegister and
 * catches any exception, so a failed registration is only logged and startup carries on.
 * doRegister skips everything when no Consul host is set. Otherwise it fills in a missing service
 * host from findHostIP and a missing instance id from host:port, then registers an HTTP health
 * check. Both of those fields are overwritten in place, so the resolved values persist on this
 * instance.
 */
package com.ixdaro.apm.cfg.impl;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.NewService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration provision for a Consul service.
 *
 */
@Configuration
public class ConsulServiceConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConsulServiceConfig.class);


	// Set from 'ixdaro.apm.consul.host' optional application property. Example:  10.1.2.3
	@Value("${ixdaro.apm.consul.host:#{null}}")
	private String consulHost;

	// Set from 'ixdaro.apm.consul.port' optional application property. Default: 8500
	@Value("${ixdaro.apm.consul.port:8500}")
	private Integer consulPort;

	// Set from 'ixdaro.apm.node.instance.name' optional application property. Example:  hostname:8080
	@Value("${ixdaro.apm.node.instance.name:#{null}}")
	private String instanceName;

	// Set from 'ixdaro.apm.node.host' optional application property. Example:  10.1.2.3
	@Value("${ixdaro.apm.node.host:#{null}}")
	private String serviceHost;

	// Set from 'ixdaro.apm.activepivot.service.name' optional application property. Default: activepivot
	@Value("${ixdaro.apm.activepivot.service.name:activepivot}")
	private String serviceName;

	// Set from 'ixdaro.apm.node.healthcheck.port' optional application property. Default: 8080
	@Value("${ixdaro.apm.node.healthcheck.port:8080}")
	private Integer servicePort;

	@Value("${ixdaro.apm.node.healthcheck.path:metrics}")
	private String serviceHealthCheckPath;

	@Value("${ixdaro.apm.node.healthcheck.interval:15s}")
	private String serviceHealthCheckInterval;

	@Value("${ixdaro.apm.node.healthcheck.timeout:30s}")
	private String serviceHealthCheckTimeout;

	@Value("${ixdaro.apm.node.healthcheck.deregister.time:1s}")
	private String serviceHealthCheckDeregisterTime;


	@Bean
	public Void registerConsulService() {
		try {
			// The host logged here may still be null, because the local address is only looked up
			// later, inside doRegister.
			LOGGER.info("About to register the service [{}] running on host[{}] and on port [{}] to Consul.",
					this.serviceName,
					this.serviceHost,
					this.servicePort);
			doRegister();
			LOGGER.info("Consul service registration has completed.");
		} catch (Exception ex) {
			LOGGER.error("Consul service registration has failed.", ex);
		}
		// The Void bean exists only for its startup side effect, and null is its only possible
		// value.
		return null;
	}


	protected void doRegister() throws UnknownHostException, SocketException {

		LOGGER.info("Consul service registration has started.");

		// A missing host returns normally, so the caller still logs that registration has
		// completed even though nothing was registered.
		if(consulHost == null) {
			LOGGER.warn("Consul host not define. If you don't wish to use a Consule service, remove " +
					getClass().getSimpleName() +
					" from your Spring configuration.");

				return;
		}

		ConsulClient client;

		try {
			client = new ConsulClient(consulHost, consulPort);
		} catch (Exception e) {
			// Any failure building the client is rethrown as UnknownHostException, with only the
			// host and port in the message.
			throw new UnknownHostException( "Consul host:" +  consulHost + " - Consul port:" + consulPort  );
		}

		if (serviceHost == null || serviceHost.length() == 0) {
			// The resolved address replaces the field, so the log line below and the service
			// address use the same value.
			this.serviceHost = findHostIP();
			LOGGER.warn("No serviceHost provided. Local IP address [{}] will be used.", serviceHost);
		}
		final String serviceHostAndPort = serviceHost + ":" + servicePort;


		if(instanceName == null) {
			instanceName = serviceHostAndPort;
		}

		final NewService service = new NewService();
		service.setId(instanceName);
		service.setName(this.serviceName);
		service.setAddress(this.serviceHost);
		service.setPort(this.servicePort);

		final NewService.Check serviceCheck = new NewService.Check();

		final String healthCheckUrl = String.format("http://%s/%s", serviceHostAndPort, this.serviceHealthCheckPath);
		serviceCheck.setHttp(healthCheckUrl);

		LOGGER.info("Consul Health Check URL: {}", healthCheckUrl);

		serviceCheck.setInterval(this.serviceHealthCheckInterval);
		serviceCheck.setTimeout(this.serviceHealthCheckTimeout);
		// These duration strings are passed to Consul unchanged, so with the defaults the check
		// runs every 15s, times out after 30s, and deregisters the service once it has been
		// critical for 1s.
		serviceCheck.setDeregisterCriticalServiceAfter(this.serviceHealthCheckDeregisterTime);
		service.setCheck(serviceCheck);

		client.agentServiceRegister(service);
	}

	/**
	 * Returns the first IPv4 address of the first interface, in enumeration order, that is neither
	 * virtual nor loopback. If there is none, it falls back to the address InetAddress resolves
	 * for the local host.
	 */
	protected static String findHostIP() throws SocketException, UnknownHostException {
		final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {
			final NetworkInterface i = interfaces.nextElement();
			if (!i.isVirtual() && !i.isLoopback()) {
				final Enumeration<InetAddress> inetAddresses = i.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					final InetAddress addr = inetAddresses.nextElement();
					if (addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		}
		return InetAddress.getLocalHost().getHostAddress();
	}

}
