package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IStreamingActionMonitor;
import com.quartetfs.biz.pivot.query.IMapDrillthroughQuery;

import java.util.List;

/**
 * An implementation of {@link IStreamingActionMonitor} which can be used to monitor the different events
 * associated with streaming map drillthrough queries.
 */
public class MapDrillthroughQueryStreamingMonitor extends AMapQueryStreamMonitor implements IStreamingActionMonitor {

	/**
	 * Same tag as the other drillthrough monitors, so map and non-map drillthrough queries are
	 * grouped.
	 */
	protected static final String TAG = "DrillThroughQuery";

	/**
	 * Constructs a monitor for the specified query and associates it to the provided streamingAction and stream ID.
	 * The query is used only for reporting purposes here.
	 * @param query The query which contextValues will be reported
	 * @param streamingAction The type of operation corresponding to the functionality being monitoring
	 * @param streamId Optional identifier of the target stream
	 * @param reportMemoryStats Defines if memory statistics are to be included within the report text
	 * @param reportDetails Defines if extra information are to be included within the report text (depending on the type of statement:
	 *                      subquery, locations, ...)
	 */
	public MapDrillthroughQueryStreamingMonitor(IMapDrillthroughQuery query, String streamingAction, String streamId, boolean reportMemoryStats, boolean reportDetails) {
		// The query has a single measure, which is wrapped in a one-element list to match the
		// measure collection the base takes. List.of throws NullPointerException if that measure
		// is null.
		super(
				query.getPivotId(),
				query.getCoordinates(),
				List.of(query.getMeasure()),
				query.getContextValues(), streamingAction, streamId, reportMemoryStats, reportDetails);
	}

	@Override
	protected String getQueryTag() {
		return TAG;
	}

}
