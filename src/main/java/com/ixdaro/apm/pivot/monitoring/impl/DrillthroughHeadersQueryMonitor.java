package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IQueriesActionMonitor;
import com.quartetfs.biz.pivot.dto.DrillthroughHeaderDTO;
import com.quartetfs.biz.pivot.query.IDrillthroughHeadersQuery;

import java.util.List;

/**
 * {@link IQueriesActionMonitor} monitoring the execution of an {@link IDrillthroughHeadersQuery}.
 */
public class DrillthroughHeadersQueryMonitor extends AQueryMonitor<List<DrillthroughHeaderDTO>> implements IQueriesActionMonitor {

	/**
	 * Same tag as the streaming drillthrough headers monitor, so both kinds of report carry one
	 * label.
	 */
	protected static final String TAG = "DrillThroughHeadersQuery";

	/**
	 * Constructs a monitor for the execution of the provided query on the provided pivot
	 *
	 * @param pivotId           The id of the targeted pivot
	 * @param query             The query to process
	 * @param reportMemoryStats Defines if memory statistics are to be included within the report text
	 * @param reportDetails     Defines if extra information are to be included within the report text (depending on the type of statement:
	 *                          subquery(ies), locations, ...)
	 */
	public DrillthroughHeadersQueryMonitor(String pivotId, IDrillthroughHeadersQuery query, boolean reportMemoryStats, boolean reportDetails) {
		super(pivotId, query.getLocations(), query.getContextValues(), reportMemoryStats, reportDetails);
	}

	@Override
	protected void buildResultDesc(StringBuilder reportBuilder) {
		// With no result yet, the parent's description is written instead of the header summary.
		if(result != null) {
			reportBuilder//
					.append(DrillthroughHeaderDTO.class.getSimpleName()).append(' ')//
					.append('[').append("NbHeaders: ").append(result.size());
			// Header names go inside the open bracket, so the closing ']' must be appended after
			// this call.
			processHeaders(reportBuilder, result, DrillthroughHeaderDTO::getName);

			reportBuilder.append(']');
		} else {
			super.buildResultDesc(reportBuilder);
		}

	}

	@Override
	protected String getQueryTag() {
		return TAG;
	}

}
