/*
 * Extends the queries monitor contract but overrides its start and stop tag defaults, so streaming
 * monitors report the streaming service request start and stop constant names instead.
 */
package com.ixdaro.apm.pivot.monitoring;

public interface IStreamingActionMonitor extends IQueriesActionMonitor {

	/** Enumeration of monitored Tags in streaming service. */
	public static enum StreamingServiceTags {

		STREAMING_SVC_REQUEST_START,
		STREAMING_SVC_REQUEST_STOP,
		STREAMING_SVC_EXCEPTION,
		;
	}
	
	@Override
	public default String getStartTag() {
		return StreamingServiceTags.STREAMING_SVC_REQUEST_START.name();
	}

	@Override
	public default String getStopTag() {
		return StreamingServiceTags.STREAMING_SVC_REQUEST_STOP.name();
	}

}
