/*
 * Adds a result slot to the base action monitor, plus helpers that subclass descriptions call to
 * append context values, stream details, streaming statistics and headers to the report builder.
 * The result must be set before stop for the stop report to describe it.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.logging.impl.LoggingUtils;
import com.ixdaro.apm.pivot.webservices.core.impl.MonitoredStreamingResult;
import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.context.drillthrough.IDrillthroughProperties;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract implementation of an Action Monitor with Results.
 *
 */
public abstract class AActionResultMonitor<ResultT> extends AActionMonitor {
	
	/**
	 * Stays null until setResult is called; subclass result descriptions read it.
	 */
	protected ResultT result;

	protected AActionResultMonitor() {}

	protected AActionResultMonitor(boolean reportMemoryStats, boolean reportDetails) {
		super(reportMemoryStats, reportDetails);
	}
	
	/**
	 * Process and append Context Values description to report.
	 * Drillthrough Properties are skipped.
	 * @param reportBuilder The {@link StringBuilder} to use.
	 * @param contextValues The {@link IContextValue}.
	 */
	protected static void processContextValues(StringBuilder reportBuilder, List<? extends IContextValue> contextValues) {
		// The label is appended even for a null or empty list, which leaves it with no values
		// after it.
		reportBuilder.append("; ContextValues: ");
		if(contextValues != null && !contextValues.isEmpty()) {
			// Drillthrough properties are dropped, and each remaining value's text has its
			// whitespace runs collapsed before the values are joined with comma-space.
			reportBuilder.append(
					contextValues
							.stream()
							.filter(Predicate.not(IDrillthroughProperties.class::isInstance))
							.map(c -> StringUtils.normalizeSpace(c.toString()))
							.collect(Collectors.joining(VALUES_SEP))
					);
		}
	}

	protected void processContextValues(StringBuilder reportBuilder, Map<String, String> contextValues) {
		reportBuilder.append("; ContextValues: ");
		if(contextValues != null && !contextValues.isEmpty()) {
			// Each entry becomes key=value, and entries are joined with comma-space in the map's
			// iteration order.
			reportBuilder.append(
					contextValues
							.entrySet()
							.stream()
							.map(e -> e.getKey()+CONTEXT_VALUE_KEY_VAL_SEP+e.getValue())
							.collect(Collectors.joining(VALUES_SEP))
					);
		}
	}

	/**
	 * Produces, for example, "X on Stream 7 for ", or "X for " when the stream id is null, so the
	 * query tag appended next continues the sentence.
	 */
	protected static void processStreamInfo(StringBuilder reportBuilder, String streamingAction, String streamId) {
		reportBuilder.append(streamingAction);
		if(streamId != null) {
			reportBuilder.append(" on Stream ").append(streamId);
		}
		reportBuilder.append(" for ");
	}

	protected static void processStreamingResult(StringBuilder reportBuilder, MonitoredStreamingResult result) {
		// Expects a non-null result with a non-null cell set; the callers shown check both first.
		reportBuilder.append("Stream ").append(START_SQUARE_BRACKET)
						.append("CellCount: ").append(result.getCellSet().getCellCount());

		reportBuilder.append(VALUES_SEP).append("NumOfListeners: ").append(result.getNumOfListeners());
		reportBuilder.append(VALUES_SEP).append("TotalReplySize: ").append(LoggingUtils.getSizeDesc(result.getReplySize()));
		reportBuilder.append(END_SQUARE_BRACKET);
	}
	
	/**
	 * Method to set the result.
	 * @param result The result to set.
	 */
	public void setResult(ResultT result) {
		this.result = result;
	}
	
	/**
	 * Appends nothing unless details are reported; otherwise each header is mapped by the function
	 * and joined with '|', giving for example A|B, or "null" for a null list.
	 */
	protected <T> void processHeaders(StringBuilder reportBuilder, List<? extends T> headers, Function<? super T, String> function) {
		if(reportDetails) {
			reportBuilder.append("; Headers: ");
			if(headers == null) {
				reportBuilder.append("null");
			}else{
				reportBuilder
						.append(
								headers
										.stream()
										.map(function)
										.collect(Collectors.joining(HEADER_VALUES_SEP))
								);
			}
		}
	}

}
