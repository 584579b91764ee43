package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IQueriesActionMonitor;
import com.quartetfs.biz.pivot.ILocation;
import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.dto.DrillthroughHeaderDTO;
import com.quartetfs.biz.pivot.dto.DrillthroughResultDTO;
import com.quartetfs.biz.pivot.dto.DrillthroughRowDTO;
import com.quartetfs.biz.pivot.query.IDrillthroughQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * {@link IQueriesActionMonitor} monitoring the execution of an {@link IDrillthroughQuery}.
 */
public class DrillthroughQueryMonitor extends AQueryMonitor<DrillthroughResultDTO> implements IQueriesActionMonitor {
	
	/**
	 * The paging bounds are ints read once at construction, so later changes to the query do not
	 * alter the report.
	 */
	protected final int firstResultIdx;

	private final int maxResults;
	
	protected static final String TAG = "DrillThroughQuery";

	/**
	 * Constructs a monitor for the execution of the provided query on the provided pivot
	 * @param pivotId The id of the targeted pivot
	 * @param query The query to process
	 * @param reportMemoryStats Defines if memory statistics are to be included within the report text
	 * @param reportDetails Defines if extra information are to be included within the report text (depending on the type of statement:
	 *                      subquery(ies), locations, ...)
	 */
	public DrillthroughQueryMonitor(String pivotId, IDrillthroughQuery query, boolean reportMemoryStats, boolean reportDetails) {
		super(pivotId, query.getLocations(), query.getContextValues(), reportMemoryStats, reportDetails);
		
		firstResultIdx = query.getFirstResult();
		maxResults = query.getMaxResults();
	}

	/**
	 * Builds the descriptor of the provided query
	 * @param reportBuilder The {@link StringBuilder} passed by the formatter to populate with the specific query description
	 * @param pivotId The identifier of the targeted pivot
	 * @param locations The list of coordinates/location targeted for the operation
	 * @param contextValues The list of context values
	 * @param reportDetails Defines if detailed information must be logged or not
	 * @param firstResultIdx The index of the first result the query must return
	 * @param maxResults The maximum number of results to be returned
	 */
	protected static void buildActionDesc(StringBuilder reportBuilder, String pivotId, Collection<ILocation> locations,
			List<? extends IContextValue> contextValues, boolean reportDetails, int firstResultIdx, int maxResults) {
		// Shared with DrillthroughQueryStreamingMonitor. Output reads like "DrillThroughQuery
		// [Pivot: p; NbLocations: 2; ...; FirstResultIdx: 0; MaxResults: 100]".
		reportBuilder//
				.append(TAG).append(' ')//
				.append('[')//
					.append("Pivot: ").append(pivotId)//
					.append("; NbLocations: ").append(locations.size());

		// The location count is always written; the full list only in detailed mode.
		if(reportDetails) {
			reportBuilder.append("; Locations: ").append(locations);
		}

		// Context values sit between the locations and the paging bounds.
		processContextValues(reportBuilder, contextValues);

			// The closing bracket must stay last, after the paging bounds.
			reportBuilder.append("; FirstResultIdx: ").append(firstResultIdx)//
					.append("; MaxResults: ").append(maxResults)//
				.append(']');
	}

	/**
	 * Builds the descriptor of this query
	 * @param reportBuilder The {@link StringBuilder} passed by the formatter to populate with the specific query description
	 */
	@Override
	protected void buildActionDesc(StringBuilder reportBuilder) {
		buildActionDesc(reportBuilder, pivotId, locations, contextValues, reportDetails, firstResultIdx, maxResults);
	}

	@Override
	protected void buildResultDesc(StringBuilder reportBuilder) {
		if(result != null) {
			// Null headers or rows count as empty, so the report shows 0 instead of failing.
			final List<DrillthroughHeaderDTO> headers = result.getHeaders() == null
					? Collections.emptyList()
					: result.getHeaders();
			final List<DrillthroughRowDTO> rows = result.getRows() == null
					? Collections.emptyList()
					: result.getRows();

			reportBuilder//
					.append(DrillthroughResultDTO.class.getSimpleName()).append(' ')//
					.append('[').append("NbHeaders: ").append(headers.size())//
					.append("; NbRows: ").append(rows.size());

			processHeaders(reportBuilder, headers, DrillthroughHeaderDTO::getName);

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
