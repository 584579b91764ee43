/*
 * Declares JMX switches for three logging flags: plain logging, detailed logging and memory
 * statistics. Each flag is read as an attribute and changed through its own operation.
 */
package com.ixdaro.apm.pivot.monitoring.jmx;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;

/**
 * Interface for Logging JMX ManageResource
 *
 */
public interface ILogManagedResource extends IManagedRessource {

	@ManagedAttribute
	boolean isLogging();

	@ManagedOperation
	void setLogging(final boolean logging);

	@ManagedAttribute
	boolean isDetailedLogging();

	@ManagedOperation
	void setDetailedLogging(final boolean detailedLogging);

	@ManagedAttribute
	boolean isLogMemoryStats();

	@ManagedOperation
	void setLogMemoryStats(final boolean logMemoryStats);

}
