package com.ixdaro.apm.pivot.monitoring.jmx;

import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.export.naming.SelfNaming;

/**
 * Interface for Managed JMX Resources
 *
 */
@ManagedResource
public interface IManagedRessource extends SelfNaming {

}
