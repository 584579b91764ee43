/*
 * Exposes query counts over JMX by reading them from the shared QueryMonitoringHelper instance on
 * each attribute access, so no counts are stored here. The only local state is the long-running
 * threshold. It is handed to the helper whenever the long-running count is read, and it can be
 * changed at runtime through an operation, so a change takes effect on the next read.
 */
package com.ixdaro.apm.pivot.monitoring.jmx.impl;

import com.ixdaro.apm.pivot.monitoring.impl.AActionMonitor;
import com.ixdaro.apm.pivot.monitoring.jmx.IManagedRessource;
import com.ixdaro.apm.pivot.query.impl.QueryMonitoringHelper;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;

/**
 * Exposes through JMX the running, long-running and executed query counts
 *
 */
public class QueriesStatusMonitoringBean implements IManagedRessource  {

	/** The duration above which a running query is counted as long-running */
	protected long longRunningQueryThreshold;

	public QueriesStatusMonitoringBean(final long longRunningQueryThreshold) {
		this.longRunningQueryThreshold = longRunningQueryThreshold;
	}

	@ManagedAttribute
	public long getLongRunningQueryThreshold() {
		return this.longRunningQueryThreshold;
	}

	@ManagedAttribute
	public long getRunningQueryCount() {
		return QueryMonitoringHelper.getInstance().getRunningQueryCount();
	}

	@ManagedAttribute
	public long getLongRunningQueryCount() {
		return QueryMonitoringHelper.getInstance().getLongRunningQueryCount(this.longRunningQueryThreshold);
	}

	@ManagedAttribute
	public long getQueryCount() {
		return QueryMonitoringHelper.getInstance().getQueryExecutedCount();
	}

	@ManagedOperation
	public void setLongRunningQueryThreshold(final long longRunningQueryThreshold) {
		// The value is not validated, so zero, negative or very large thresholds are stored as
		// given.
		this.longRunningQueryThreshold = longRunningQueryThreshold;
	}

	@Override
	public ObjectName getObjectName() throws MalformedObjectNameException {
		// The bean is registered under the service name that AActionMonitor builds from the
		// "QueriesStatus" key.
		return AActionMonitor.createServiceObjectName("QueriesStatus");
	}


}
