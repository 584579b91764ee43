/*
 * Hands the node instance name to LogInstanceConverter and declares four bean post-processors that
 * customise the REST, core, WebSocket and XMLA services. The name is pushed into a static setter,
 * so it is shared by every user of that converter in the JVM.
 */
package com.ixdaro.apm.cfg.impl;

import com.ixdaro.apm.logging.impl.LogInstanceConverter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration of logging.
 * 
 */
@Configuration
public class LoggingConfig {
	
	/**
	 * Spring resolves the property and calls this setter while configuring the class, using
	 * "activepivot" when the property is unset.
	 */
	@Value("${ixdaro.apm.node.instance.name:activepivot}")
	public void setServiceName(String newServiceName) {
		LogInstanceConverter.setServiceName(newServiceName);
	}
	
	@Bean
	public RestServicesConfigBeanPostProcessor restServicesConfigBeanPostProcessor() {
		return new RestServicesConfigBeanPostProcessor();
	}

	@Bean
	public ServicesConfigBeanPostProcessor servicesConfigBeanPostProcessor() {
		return new ServicesConfigBeanPostProcessor();
	}
	
	@Bean
	public WebSocketServicesConfigBeanPostProcessor webSocketServicesConfigBeanPostProcessor() {
		return new WebSocketServicesConfigBeanPostProcessor();
	}
    
    @Bean
	public XmlaServletConfigBeanPostProcessor xmlaServletConfigBeanPostProcessor() {
		return new XmlaServletConfigBeanPostProcessor();
	}
    
}
