package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IStreamingActionMonitor;
import com.quartetfs.biz.pivot.query.IMapGetAggregatesQuery;

/**
 * An implementation of {@link IStreamingActionMonitor} which can be used to monitor the different events
 * associated with streaming map aggregate queries.
 */
public class MapGetAggregatesQueryStreamingMonitor extends AMapQueryStreamMonitor implements IStreamingActionMonitor {

	/**
	 * Same tag as the other aggregates monitors, so map and non-map aggregate queries are grouped.
	 */
	protected static final String TAG = "GetAggregatesQuery";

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
	public MapGetAggregatesQueryStreamingMonitor(IMapGetAggregatesQuery query, String streamingAction, String streamId, boolean reportMemoryStats, boolean reportDetails) {
		// Coordinates go where other monitors pass locations. Measure selections are passed as
		// they are, unlike the map drillthrough monitor, which wraps a single measure.
		super(query.getPivotId(), query.getCoordinates(), query.getMeasureSelections(), query.getContextValues(), streamingAction, streamId, reportMemoryStats, reportDetails);
	}

	@Override
	protected String getQueryTag() {
		return TAG;
	}
}
