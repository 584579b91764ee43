package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IStreamingActionMonitor;
import com.quartetfs.biz.pivot.query.IGetAggregatesQuery;

import java.util.Collection;

/**
 * An implementation of {@link IStreamingActionMonitor} which can be used to monitor the different events
 * associated with streaming aggregate queries.
 */
public class GetAggregatesQueryStreamingMonitor extends AQueryStreamMonitor implements IStreamingActionMonitor {

	/**
	 * Kept so the shared GetAggregatesQueryMonitor descriptor can list the measures.
	 */
	protected final Collection<String> measures;

	protected static final String TAG = "GetAggregatesQuery";

	/**
	 * Constructs a monitor for the specified query and associates it to the provided streamingAction and stream ID.
	 * The query is used only for reporting purposes here.
	 * @param query The query which contextValues will be reported
	 * @param streamingAction The type of operation corresponding to the functionality being monitoring
	 * @param streamId Optional identifier of the target stream
	 * @param reportMemoryStats Defines if memory statistics are to be included within the report text
	 * @param reportDetails Defines if extra information are to be included within the report text (depending on the type of statement:
	 *                      subquery(ies), locations, ...)
	 */
	public GetAggregatesQueryStreamingMonitor(IGetAggregatesQuery query, String streamingAction, String streamId, boolean reportMemoryStats, boolean reportDetails) {
		super(query.getPivotId(), query.getLocations(), query.getContextValues(), streamingAction, streamId, reportMemoryStats, reportDetails);
		this.measures = query.getMeasureSelections();
	}

	@Override
	protected void buildActionDesc(StringBuilder reportBuilder) {
		// Produces "<action> on Stream <id> for GetAggregatesQuery [...]". The " for " joins the
		// streaming prefix to the shared descriptor.
		reportBuilder.append(streamingAction);

		// Without a stream id the prefix is just the action name followed by " for ".
		if(streamId != null) {
			reportBuilder.append(" on Stream ").append(streamId);
		}

		reportBuilder.append(" for ");

		GetAggregatesQueryMonitor.buildActionDesc(reportBuilder, pivotId, locations, contextValues, measures, reportDetails);
	}

	@Override
	protected String getQueryTag() {
		return TAG;
	}

}
