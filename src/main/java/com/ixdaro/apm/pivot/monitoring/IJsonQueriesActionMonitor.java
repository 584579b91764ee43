/*
 * Fixes the monitor contract's start and stop tags to the JSON queries service request start and
 * stop constant names; name() gives each identifier exactly as declared.
 */
package com.ixdaro.apm.pivot.monitoring;

public interface IJsonQueriesActionMonitor extends IActionMonitor {

	/** Enumeration of monitored Tags in JSON Pivot Queries Service. */
	public static enum JsonQueriesServiceTags {

		JSON_QUERIES_SVC_REQUEST_START,
		JSON_QUERIES_SVC_REQUEST_STOP,
		JSON_QUERIES_SVC_EXCEPTION,
		;
	}
	
	@Override
	public default String getStartTag() {
		return JsonQueriesServiceTags.JSON_QUERIES_SVC_REQUEST_START.name();
	}

	@Override
	public default String getStopTag() {
		return JsonQueriesServiceTags.JSON_QUERIES_SVC_REQUEST_STOP.name();
	}

}
