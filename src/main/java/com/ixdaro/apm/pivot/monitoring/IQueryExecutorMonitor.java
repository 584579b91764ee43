/*
 * Fixes the monitor contract's start and stop tags to the query executor start and stop constant
 * names, leaving implementers the remaining methods.
 */
package com.ixdaro.apm.pivot.monitoring;

public interface IQueryExecutorMonitor extends IActionMonitor {

	/** Enumeration of monitored Tags of Query Executor. */
	public static enum QueryExecutorTags {

		QUERY_EXE_START,
		QUERY_EXE_STOP,
		QUERY_EXE_EXCEPTION,
		;
	}
	
	@Override
	public default String getStartTag() {
		return QueryExecutorTags.QUERY_EXE_START.name();
	}

	@Override
	public default String getStopTag() {
		return QueryExecutorTags.QUERY_EXE_STOP.name();
	}

}
