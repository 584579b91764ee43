package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IQueriesActionMonitor;
import com.quartetfs.biz.pivot.ILocation;
import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.dto.AggregateDTO;
import com.quartetfs.biz.pivot.query.IGetAggregatesQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * {@link IQueriesActionMonitor} monitoring the execution of an {@link IGetAggregatesQuery}.
 */
public class GetAggregatesQueryMonitor extends AQueryMonitor<List<AggregateDTO>> implements IQueriesActionMonitor {

	/**
	 * Measure selections as returned by the query; printed whole in the action description.
	 */
	protected final Collection<String> measures;

	protected static final String TAG = "GetAggregatesQuery";

	/**
	 * Captures the query's locations, context values and measure selections for the report; the
	 * pivot id is passed separately.
	 */
	public GetAggregatesQueryMonitor(String pivotId, IGetAggregatesQuery query, boolean reportMemoryStats, boolean reportDetails) {
		super(pivotId, query.getLocations(), query.getContextValues(), reportMemoryStats, reportDetails);
		this.measures = query.getMeasureSelections();
	}

	/**
	 * Builds the descriptor of the provided query
	 * @param reportBuilder The {@link StringBuilder} passed by the formatter to populate with the specific query description
	 * @param pivotId The identifier of the targeted pivot
	 * @param locations The list of coordinates/location targeted for the operation
	 * @param contextValues The list of context values
	 * @param measures The list of measure names to retrieve aggregates
	 * @param reportDetails Defines if detailed information must be logged or not
	 */
	protected static void buildActionDesc(StringBuilder reportBuilder, String pivotId, Collection<ILocation> locations, List<? extends IContextValue> contextValues, Collection<String> measures, boolean reportDetails) {
		// Shared with GetAggregatesQueryStreamingMonitor. Layout: "GetAggregatesQuery [Pivot: p;
		// Measures: [m1, m2]; NbLocations: 3; ContextValues: [...]]". In detailed mode the
		// locations are listed before ContextValues.
		reportBuilder//
				.append(TAG).append(' ')//
				.append('[')//
					.append("Pivot: ").append(pivotId)//
					.append("; Measures: ").append(measures)//
					.append("; NbLocations: ").append(locations.size());

		if(reportDetails) {
			reportBuilder.append("; Locations: ").append(locations);
		}

		// Context values are appended through their string form, not through processContextValues
		// as in the drillthrough descriptor.
		reportBuilder//
					.append("; ContextValues: ").append(contextValues)
				.append(']');
	}

	/**
	 * Builds the descriptor of this query
	 * @param reportBuilder The {@link StringBuilder} passed by the formatter to populate with the specific query description
	 */
	@Override
	protected void buildActionDesc(StringBuilder reportBuilder) {
		buildActionDesc(reportBuilder, pivotId, locations, contextValues, measures, reportDetails);
	}

	@Override
	protected void buildResultDesc(StringBuilder reportBuilder) {
		if(result != null) {
			// Sums the map sizes over all locations, and a null map adds nothing. For example, two
			// DTOs with 3 and 2 entries give NbLocations: 2 and NbAggregates: 5.
			long nbAggregates = 0L;
			for (AggregateDTO aggregateDto : result) {
				Map<String, Object> aggregates = aggregateDto.getAggregates();
				if (aggregates != null) {
					nbAggregates += aggregates.size();
				}
			}

			reportBuilder//
					.append("List<").append(AggregateDTO.class.getSimpleName()).append("> ")//
					.append('[')//
					.append("NbLocations: ").append(result.size())
					.append("; NbAggregates: ").append(nbAggregates)//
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
