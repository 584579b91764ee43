package com.ixdaro.apm.pivot.monitoring.impl;

import com.quartetfs.biz.pivot.ILocation;
import com.quartetfs.biz.pivot.context.IContextValue;

import java.util.Collection;
import java.util.List;

/**
 * Abstract implementation of an Action Monitor dedicated to
 * Queries with a list of {@link ILocation}.
 *
 */
public abstract class AQueryMonitor<ResultT> extends AActionResultMonitor<ResultT> {

	protected final String pivotId;
	protected final Collection<ILocation> locations;
	protected final List<? extends IContextValue> contextValues;

	protected AQueryMonitor(String pivotId,
			Collection<ILocation> locations,
			List<? extends IContextValue> contextValues,
			boolean reportMemoryStats,
			boolean reportDetails) {
		
		super(reportMemoryStats, reportDetails);
		this.pivotId = pivotId;
		this.locations = locations;
		this.contextValues = contextValues;
	}
	
	@Override
	protected void buildActionDesc(StringBuilder reportBuilder) {
		// locations must be non-null because its size is always printed. The full list is added
		// only in detailed mode.
		reportBuilder
						.append(getQueryTag()).append(" ").append(START_SQUARE_BRACKET)
							.append("Pivot: ").append(pivotId)
							.append("; NbLocations: ").append(locations.size());
		if(reportDetails) {
			reportBuilder.append("; Locations: ").append(locations);
		}

		processContextValues(reportBuilder, contextValues);
		reportBuilder.append(END_SQUARE_BRACKET);
	}
	
	/**
	 * Returns the query tag of the overall query to be used as request description in the log: <code>query</code>.
	 * @return The query tag of the overall query.
	 */
	protected abstract String getQueryTag();

}
