/*
 * Fixes the monitor contract's start and stop tags to the CSV export request start and stop
 * constant names, leaving implementers the remaining methods.
 */
package com.ixdaro.apm.pivot.monitoring;

public interface ICsvExportActionMonitor extends IActionMonitor {

	/** Enumeration of monitored Tags in Csv Export Service. */
	public static enum CsvExportTags {

		CSV_EXPORT_SVC_REQUEST_START,
		CSV_EXPORT_SVC_REQUEST_STOP,
		CSV_EXPORT_SVC_EXCEPTION,
		;
	}
	
	@Override
	public default String getStartTag() {
		return CsvExportTags.CSV_EXPORT_SVC_REQUEST_START.name();
	}

	@Override
	public default String getStopTag() {
		return CsvExportTags.CSV_EXPORT_SVC_REQUEST_STOP.name();
	}

}
