package com.ixdaro.apm.pivot.monitoring.jmx.impl;

import com.ixdaro.apm.pivot.monitoring.impl.AActionMonitor;
import com.ixdaro.apm.pivot.monitoring.jmx.IManagedRessource;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;

/**
 * Provides an easy way to enable/disable the printing of start/end of data load without restarting the server
 *
 */
public final class PrintDataLoadTimingEnabler implements IManagedRessource {

	/** The single enabler for printing the data load timings */
	final private static PrintDataLoadTimingEnabler INSTANCE = new PrintDataLoadTimingEnabler();

	/** false if data load timing should not be printed */
	protected volatile boolean printDataLoadTiming = false;

	/**
	 * Avoid direct class instantiation
	 */
	private PrintDataLoadTimingEnabler() {}

	/**
	 * The private constructor blocks other instances, so every caller reads and flips the same
	 * flag.
	 */
	public static PrintDataLoadTimingEnabler getInstance() {
		return INSTANCE;
	}

	/**
	 * Named get rather than is, so JMX clients see the attribute as PrintDataLoadTiming.
	 */
	@ManagedAttribute
	public boolean getPrintDataLoadTiming() {
		return this.printDataLoadTiming;
	}

	@ManagedOperation
	public void enablePrintDataLoadTiming() {
		this.printDataLoadTiming = true;
	}

	@ManagedOperation
	public void disablePrintDataLoadTiming() {
		this.printDataLoadTiming = false;
	}

	@Override
	public ObjectName getObjectName() throws MalformedObjectNameException {
		// Fixed name, so only one MBean can be registered under it per MBean server.
		return AActionMonitor.createServiceObjectName("PrintDataLoadTimingEnabler");
	}


}
