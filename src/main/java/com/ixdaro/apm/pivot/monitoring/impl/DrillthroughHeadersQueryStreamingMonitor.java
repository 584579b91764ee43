package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IStreamingActionMonitor;
import com.quartetfs.biz.pivot.query.IDrillthroughHeadersQuery;

/**
 * An implementation of {@link IStreamingActionMonitor} which can be used to monitor the different events
 * associated with streaming drillthrough headers queries.
 */
public class DrillthroughHeadersQueryStreamingMonitor extends AQueryStreamMonitor implements IStreamingActionMonitor {

	/**
	 * Same tag as the non-streaming drillthrough headers monitor, so both are grouped under one
	 * label.
	 */
	protected static final String TAG = "DrillThroughHeadersQuery";

	/**
	 * Constructs a monitor for the specified query and associates it to the provided streamingAction and stream ID.
	 * The query is used only for reporting purposes here.
	 *
	 * @param query             The query which contextValues will be reported
	 * @param streamingAction   The type of streaming action corresponding to the
	 *                          associated functionality (ex: aggregate streaming)
	 * @param streamId          Optional identifier of the stream
	 * @param reportMemoryStats Defines if memory statistics are to be included within the report text
	 * @param reportDetails     Defines if extra information are to be included within the report text (depending on the type of statement:
	 *                          subquery(ies), locations, ...)
	 */
	public DrillthroughHeadersQueryStreamingMonitor(IDrillthroughHeadersQuery query, String streamingAction, String streamId, boolean reportMemoryStats, boolean reportDetails) {
		// The pivot id is read from the query itself, whereas the non-streaming monitor receives
		// it as a separate argument.
		super(query.getPivotId(), query.getLocations(), query.getContextValues(), streamingAction, streamId, reportMemoryStats, reportDetails);
	}

	@Override
	protected void buildResultDesc(StringBuilder reportBuilder) {
		// Both the result and its cell set must be present; otherwise the parent's description is
		// used and no listener count or reply size is written.
		if(result != null && result.getCellSet() != null) {
			reportBuilder//
					.append("Stream").append(' ')//
					.append('[').append("CellCount: ").append(result.getCellSet().getCellCount())//
					.append(", NumOfListeners: ").append(result.getNumOfListeners())
					.append(", TotalReplySize: ").append(result.getReplySize())
					.append(']');
		} else {
			super.buildResultDesc(reportBuilder);
		}
	}

	@Override
	protected String getQueryTag() {
		return TAG;
	}
}
