/*
 * Fixes the monitor contract's start and stop tags to the web socket request start and stop
 * constant names, leaving implementers the remaining methods.
 */
package com.ixdaro.apm.pivot.monitoring;

public interface IWebSocketActionMonitor extends IActionMonitor {

	/** Enumeration of monitored Tags in web socket service. */
	public static enum WebSocketTags {

		WEB_SOCKET_REQUEST_START,
		WEB_SOCKET_REQUEST_STOP,
		WEB_SOCKET_EXCEPTION,
		;
	}
	
	@Override
	public default String getStartTag() {
		return WebSocketTags.WEB_SOCKET_REQUEST_START.name();
	}

	@Override
	public default String getStopTag() {
		return WebSocketTags.WEB_SOCKET_REQUEST_STOP.name();
	}

}
