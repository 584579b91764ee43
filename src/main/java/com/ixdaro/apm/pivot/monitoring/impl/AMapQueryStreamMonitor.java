package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.webservices.core.impl.MonitoredStreamingResult;
import com.quartetfs.biz.pivot.context.IContextValue;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Abstract implementation of an Action Monitor dedicated to Map Queries
 * holding a Streaming Request for the mdx subquery.
 * <p>
 * They return a {@link MonitoredStreamingResult} CellSet. 
 *
 */
public abstract class AMapQueryStreamMonitor extends AActionResultMonitor<MonitoredStreamingResult> {

	protected final String pivotId;
	private final Collection<Map<String, String>> coordinates;
	protected final List<? extends IContextValue> contextValues;
	protected final Collection<String> measureSelections;
	protected final String streamingAction;
	protected final String streamId;

	protected AMapQueryStreamMonitor(String pivotId,
			Collection<Map<String, String>> coordinates,
			Collection<String> measures,
			List<? extends IContextValue> contextValues,
			String streamingAction,
			String streamId,
			boolean reportMemoryStats,
			boolean reportDetails) {
		
		super(reportMemoryStats, reportDetails);
		this.pivotId = pivotId;
		this.coordinates = coordinates;
		this.measureSelections = measures;
		this.contextValues = contextValues;
		this.streamingAction = streamingAction;
		this.streamId = streamId;
	}
	
	@Override
	protected void buildActionDesc(StringBuilder reportBuilder) {
		// The stream prefix comes first, e.g. "X on Stream 7 for ".
		processStreamInfo(reportBuilder, streamingAction, streamId);
		// Then the query tag. Null coordinates count as 0.
		reportBuilder
						.append(getQueryTag()).append(' ').append(START_SQUARE_BRACKET)
							.append("Pivot: ").append(pivotId)
							.append("; NbCoordinates: ").append(coordinates == null ? 0 : coordinates.size());

		if(reportDetails) {
			reportBuilder.append("; Coordinates: ");
			// Coordinates are listed only in detailed mode; a null collection prints null.
			if(coordinates == null) {
				reportBuilder.append("null");
			}else{
				reportBuilder
								.append(
										coordinates
												.stream()
												.map(Object::toString)
												.collect(Collectors.joining(VALUES_SEP))
										);
			}
		}
		
		// Printed through the collection's toString, so a null collection prints null.
		reportBuilder.append("; MeasureSelections: ").append(measureSelections);

		processContextValues(reportBuilder, contextValues);
		reportBuilder.append(END_SQUARE_BRACKET);
	}
	
	@Override
	protected void buildResultDesc(StringBuilder reportBuilder) {
		// Without a result or a cell set, the base class prints n/a.
		if(result != null && result.getCellSet() != null) {
			processStreamingResult(reportBuilder, result);
		}else{
			super.buildResultDesc(reportBuilder);
		}
	}

	/**
	 * Returns the query tag of the overall query to be used as request description in the log: <code>query</code>.
	 * @return The query tag of the overall query.
	 */
	protected abstract String getQueryTag();

}
