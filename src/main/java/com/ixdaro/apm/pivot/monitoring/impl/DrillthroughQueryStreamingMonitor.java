package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IStreamingActionMonitor;
import com.quartetfs.biz.pivot.query.IDrillthroughQuery;

/**
 * An implementation of {@link IStreamingActionMonitor} which can be used to monitor the different events
 * associated with streaming drillthrough queries.
 */
public class DrillthroughQueryStreamingMonitor extends AQueryStreamMonitor implements IStreamingActionMonitor {

	/**
	 * Kept so the shared DrillthroughQueryMonitor descriptor can report the paging bounds.
	 */
	protected final int firstResultIdx;
	protected final int maxResults;

	protected static final String TAG = "DrillThroughQuery";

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
	public DrillthroughQueryStreamingMonitor(IDrillthroughQuery query, String streamingAction, String streamId, boolean reportMemoryStats, boolean reportDetails) {
		super(query.getPivotId(), query.getLocations(), query.getContextValues(), streamingAction, streamId, reportMemoryStats, reportDetails);

		firstResultIdx = query.getFirstResult();
		maxResults = query.getMaxResults();
	}

	@Override
	protected void buildActionDesc(StringBuilder reportBuilder) {
		// The streaming action and optional stream id come first, then " for " and the shared
		// drillthrough description.
		reportBuilder.append(streamingAction);

		// streamId is optional; without it only the action name precedes " for ".
		if(streamId != null) {
			reportBuilder.append(" on Stream ").append(streamId);
		}

		reportBuilder.append(" for ");

		// Reusing the static builder keeps streaming and non-streaming drillthrough reports in the
		// same layout.
		DrillthroughQueryMonitor.buildActionDesc(reportBuilder, pivotId, locations, contextValues, reportDetails, firstResultIdx, maxResults);
	}

	@Override
	protected String getQueryTag() {
		return TAG;
	}
}
