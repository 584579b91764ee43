package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.logging.impl.LoggingUtils;
import com.ixdaro.apm.pivot.monitoring.IActionMonitor;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import net.logstash.logback.marker.LogstashMarker;
import net.logstash.logback.marker.Markers;

import org.slf4j.Logger;

/**
 * Abstract implementation of an Action Monitor.
 *
 */
public abstract class AActionMonitor implements IActionMonitor {

	public static final String MONITORING_TYPE = "Monitoring";
	/**
	 * Matches the type key at the end of SERVICE_OBJECT_NAME_FORMAT.
	 */
	public static final String MONITORING_NODE = "type=" + MONITORING_TYPE;
	public static final String LINE_SEPARATOR = System.lineSeparator();
	/**
	 * Nanoseconds per millisecond, so 2_500_000_000 ns from System.nanoTime divides to 2500 ms.
	 */
	public static final long ONE_MILLISEC_INTO_NANOSEC = 1_000_000;
	/**
	 * Initial capacity only; the builder grows past it for long reports.
	 */
	private static final int DEFAULT_STRING_BUILDER_SIZE = 1_000;
	
	/** Status description ({@link String}). */
	private static final String STATUS_NOT_STARTED = "not started";
	private static final String STATUS_IN_PROGRESS = "in progress";
	private static final String STATUS_COMPLETED_OK = "completed OK";
	/**
	 * Filled with the exception's simple class name and its message, e.g. completed KO
	 * [(IllegalStateException) bad state].
	 */
	private static final String STATUS_COMPLETED_KO_FORMAT = "completed KO [(%s) %s]";

	protected static final String VALUES_SEP = ", ";
	protected static final String HEADER_VALUES_SEP = "|";
	protected static final String CONTEXT_VALUE_KEY_VAL_SEP = "=";
	protected static final String START_SQUARE_BRACKET = "[";
	protected static final String END_SQUARE_BRACKET = "]";
	
	public static final String SERVICE_OBJECT_NAME_FORMAT = "com.ixdaro:node1=%s,type=Monitoring";
	
	/** Whether memory statistics (start/end snapshots) should be logged. */
	protected final boolean reportMemoryStats;
	/** Whether detailed statistics (coordinates, locations...) should be logged. */
	protected final boolean reportDetails;
	/** Marker appended to log message at the start of the action*/
	protected LogstashMarker startLogMarker;
	/** Marker appended to log message at the end of the action*/
	protected LogstashMarker stopLogMarker;
	

	/** Exception thrown by the action. */
	protected Throwable exception = null;

	/** Whether the action has started. */
	protected boolean actionStarted = false;
	/** Whether the execution of the action has completed. */
	protected boolean actionCompleted = false;

	/** Execution start time. */
	private long startTime = -1;
	/** Execution completion time. */
	private long completionTime = -1;

	/** Memory Management Statistics snapshot at action start time. */
	private MemoryMonitoringUtils.MemoryManagementStats memoryManagementStartStats = null;
	/** Memory Management Statistics snapshot at action completion time. */
	private MemoryMonitoringUtils.MemoryManagementStats memoryManagementStopStats = null;

	protected AActionMonitor() {
		this(false, false);
	}

	protected AActionMonitor(boolean reportMemoryStats, boolean reportDetails) {
		this.reportMemoryStats = reportMemoryStats;
		this.reportDetails = reportDetails;

		// The event_type is fixed here from the tag getters. These run before subclass fields are
		// assigned, so the getters must not read subclass state.
		this.startLogMarker = Markers.append("event_type", getStartTag());
		this.stopLogMarker = Markers.append("event_type", getStopTag());
	}

	/**
	 * Start the execution of the action. A report will be build to describe the action.
	 * @return The action description report.
	 */
	@Override
	public String start() {
		
		// A second call returns this text without rebuilding the report or resetting the start
		// time.
		if(actionStarted) {
			return "Action already started a while ago!";
		}

		// Set before the report is built, so the report shows "in progress" and query_status is
		// put on the start marker.
		actionStarted = true;

		// Start the StringBuilder
		final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
		reportBuilder.append(START_SQUARE_BRACKET).append(getStartTag()).append(END_SQUARE_BRACKET).append(" ");

		// Snapshot Memory Management Statistics.
		if(reportMemoryStats) {
			// Taken before the report is built so the start snapshot appears in it.
			memoryManagementStartStats = MemoryMonitoringUtils.snapshotMemoryManagementInfo();
		}

		// Build the query description
		this.generateReport(reportBuilder);

		final String report = reportBuilder.toString();

		// Snapshot the start time.
		this.startTime = System.nanoTime();
		
		return report;
	}
	
	@Override
	public void startAndLog(Logger logger) {
		final String report = start();
		// The constructor always sets a marker; the plain branch only matters if a subclass clears
		// the field.
		if(this.startLogMarker != null) {
			logger.info(this.startLogMarker, report);
		} else {
			logger.info(report);
		}
	}

	/**
	 * Complete the monitoring of the action, a report will be build to describe the action.
	 * @return The action description report.
	 */
	@Override
	public String stop() {
		// A second call keeps the first completion time and returns this text instead of a report.
		// stop() does not require start(); without it the report still shows "not started".
		if(actionCompleted) {
			return "Action already completed a while ago!";
		}
		
		// Snapshot the end time.
		final long endTime = System.nanoTime();

		// Snapshot Memory Management Statistics.
		if(reportMemoryStats) {
			memoryManagementStopStats = MemoryMonitoringUtils.snapshotMemoryManagementInfo();
		}
		
		this.actionCompleted = true;
		// Integer division truncates to whole milliseconds: 2_499_999_999 ns gives 2499 ms, and
		// anything under 1_000_000 ns gives 0.
		this.completionTime = (endTime-this.startTime)/ONE_MILLISEC_INTO_NANOSEC;

		// Start the StringBuilder
		final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
		// The report must be built here, before stopAndLog logs. Building it is what adds
		// query_status and query_completion_time to the stop marker.
		reportBuilder.append(START_SQUARE_BRACKET).append(getStopTag()).append(END_SQUARE_BRACKET).append(" ");

		// Build the action description
		this.generateReport(reportBuilder);

		return reportBuilder.toString();
	}
	
	@Override
	public void stopAndLog(Logger logger) {
		final String report = stop();
		if(this.stopLogMarker != null) {
			logger.info(this.stopLogMarker, report);
		} else {
			logger.info(report);
		}
	}

	/**
	 * Populates a given {@link StringBuilder} with the action performance statistics.
	 * @param reportBuilder {@link StringBuilder} into which the report will be added.
	 */
	@Override
	public void generateReport(StringBuilder reportBuilder) {

		// Each call appends to the start or stop marker again. Calling it repeatedly, including
		// through toString, adds duplicate query_status entries.
		reportBuilder.append("Action: ");
		buildActionDesc(reportBuilder);

		if(!actionStarted) {
			reportBuilder.append(VALUES_SEP).append("Status: ").append(STATUS_NOT_STARTED);
			reportBuilder.append(VALUES_SEP).append("CompletionTime: n/a");
			reportBuilder.append(VALUES_SEP).append("Result: n/a");
		}else if(!actionCompleted) {
			reportBuilder.append(VALUES_SEP).append("Status: ").append(STATUS_IN_PROGRESS);
			reportBuilder.append(VALUES_SEP).append("CompletionTime: n/a");
			reportBuilder.append(VALUES_SEP).append("Result: n/a");
			// Reached from start(), so query_status ends up on the marker that startAndLog uses.
			this.addStartMarker("query_status", STATUS_IN_PROGRESS);
		}else { // Success or Failure ?
			if(exception == null) {
				reportBuilder.append(VALUES_SEP).append("Status: ").append(STATUS_COMPLETED_OK);
				this.addStopMarker("query_status", STATUS_COMPLETED_OK);
			}else {
				// Extract status
				final String status = String.format(
						STATUS_COMPLETED_KO_FORMAT,
						exception.getClass().getSimpleName(),
						exception.getCause() == null ? exception.getMessage() : LoggingUtils.getMessageWithRootCauseDetail(exception));
				// When there is a cause, the text comes from the root cause detail instead of the
				// top-level message.
				reportBuilder.append(VALUES_SEP).append("Status: ").append(status);
				this.addStopMarker("query_status", status);
			}

			// Extract the Completion Time
			reportBuilder.append(VALUES_SEP).append("CompletionTime: ");
			LoggingUtils.buildAdaptiveTimeDesc(reportBuilder, completionTime);
			// Goes on the marker as a raw millisecond number, unlike the adaptive text in the
			// report.
			this.addStopMarker("query_completion_time", completionTime);
						
			reportBuilder.append(VALUES_SEP).append("Result: ");
			buildResultDesc(reportBuilder);
		}
		
		// The memory section is always appended. Its stats stay null unless reportMemoryStats is
		// set. Once stopped, it shows the stop snapshot and its change since the start.
		reportBuilder.append(VALUES_SEP);
		MemoryMonitoringUtils.appendMemoryManagementInfo(reportBuilder,
				memoryManagementStopStats == null ? memoryManagementStartStats : memoryManagementStopStats,
				memoryManagementStopStats == null ? null : memoryManagementStartStats);
	}

	/**
	 * Default toString() method, calling {@link #generateReport(StringBuilder)}.
	 * @return a String description of the action.
	 */
	@Override
	public String toString() {
		final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
		this.generateReport(reportBuilder);
		return reportBuilder.toString();
	}

	/**
	 * Method to set an exception that occurred during the execution.
	 * @param e The exception to register.
	 */
	public void setException(Throwable e) {
		// Must be set before stop() for the completion report and stop marker to show the KO
		// status. If set afterwards, it only shows in later reports.
		this.exception = e;
	}

	/**
	 * Method called by {@link #generateReport(StringBuilder)} to add details on the action description specific to the implementation.
	 * @param reportBuilder {@link StringBuilder} into which the description will be added.
	 */
	protected void buildActionDesc(StringBuilder reportBuilder) {
		reportBuilder.append("n/a");
	}

	/**
	 * Method called by {@link #generateReport(StringBuilder)} to add details on the action result.
	 * @param reportBuilder {@link StringBuilder} into which the description will be added.
	 */
	protected void buildResultDesc(StringBuilder reportBuilder) {
		reportBuilder.append("n/a");
	}
	
	/**
	 * Add a marker to the logs recorded at the start of the action.
	 * @param key Key associated to the marker.
	 * @param value Value associated to the marker.
	 */
	public void addStartMarker(String key, Object value) {
		// Chains onto the existing marker. Entries added after startAndLog has logged do not reach
		// that log line.
		this.startLogMarker = this.startLogMarker==null?Markers.append(key, value):this.startLogMarker.and(Markers.append(key, value));
	}
	
	/**
	 * Add a marker to the logs recorded at the end of the action.
	 * @param key Key associated to the marker.
	 * @param value Value associated to the marker.
	 */
	public void addStopMarker(String key, Object value) {
		this.stopLogMarker = this.stopLogMarker==null?Markers.append(key, value):this.stopLogMarker.and(Markers.append(key, value));
	}
	
	/**
	 * Add a marker to the logs recorded.
	 * @param key Key associated to the marker.
	 * @param value Value associated to the marker.
	 */
	public void addGeneralMarker(String key, Object value) {
		// Call before start() to have the entry on both the start and stop log lines.
		this.addStartMarker(key, value);
		this.addStopMarker(key, value);
	}


	// ### Getters & Setters

	public boolean isActionStarted() {
		return actionStarted;
	}

	public boolean isActionCompleted() {
		return actionCompleted;
	}

	public boolean isActionWithException() {
		return exception != null;
	}

	public long getCompletionTime() {
		// In milliseconds; -1 until stop() has run.
		return completionTime;
	}
	
	/**
	 * Creates an {@link ObjectName} for a service.
	 * @param serviceName The name of the service.
	 * @return The newly created {@link ObjectName}.
	 */
	public static ObjectName createServiceObjectName(String serviceName) {
		try {
			// For service name Queries this gives com.ixdaro:node1=Queries,type=Monitoring. A
			// name containing ',' or '=' makes the ObjectName malformed.
			return new ObjectName(String.format(SERVICE_OBJECT_NAME_FORMAT, serviceName));
		} catch (MalformedObjectNameException e) {
			// Wrapped so that callers need not handle the checked exception.
			throw new IxdaRoRuntimeException(e);
		}
	}

}
