/*
 * Fixes the monitor contract's start and stop tags to the queries service request start and stop
 * constant names, leaving implementers the remaining methods.
 */
package com.ixdaro.apm.pivot.monitoring;

public interface IQueriesActionMonitor extends IActionMonitor {

	/** Enumeration of monitored Tags in queries service. */
	public static enum QueriesServiceTags {

		QUERIES_SVC_REQUEST_START,
		QUERIES_SVC_REQUEST_STOP,
		QUERIES_SVC_EXCEPTION,
		;
	}
	
	@Override
	public default String getStartTag() {
		return QueriesServiceTags.QUERIES_SVC_REQUEST_START.name();
	}

	@Override
	public default String getStopTag() {
		return QueriesServiceTags.QUERIES_SVC_REQUEST_STOP.name();
	}

}
