package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.webservices.core.impl.MonitoredStreamingResult;
import com.quartetfs.biz.pivot.ILocation;
import com.quartetfs.biz.pivot.context.IContextValue;

import java.util.Collection;
import java.util.List;

/**
 * Abstract implementation of an Action Monitor dedicated to
 * Queries with a set of {@link ILocation} holding
 * a Streaming Request for the mdx subquery.
 * <p>
 * They return a {@link MonitoredStreamingResult} CellSet.
 *
 */
public abstract class AQueryStreamMonitor extends AQueryMonitor<MonitoredStreamingResult> {

	protected final String streamingAction;
	protected final String streamId;

	protected AQueryStreamMonitor(String pivotId,
			Collection<ILocation> locations,
			List<? extends IContextValue> contextValues,
			String streamingAction,
			String streamId,
			boolean reportMemoryStats,
			boolean reportDetails) {
		
		super(pivotId, locations, contextValues, reportMemoryStats, reportDetails);
		this.streamingAction = streamingAction;
		this.streamId = streamId;
	}
	
	@Override
	protected void buildActionDesc(StringBuilder reportBuilder) {
		
		// Written before super's description, so the line reads "X on Stream 7 for tag [Pivot:
		// ...".
		processStreamInfo(reportBuilder, streamingAction, streamId);
		super.buildActionDesc(reportBuilder);
	}
	
	@Override
	protected void buildResultDesc(StringBuilder reportBuilder) {
		// If the result or its cell set is missing, the report falls back to n/a.
		if(result != null && result.getCellSet() != null) {
			processStreamingResult(reportBuilder, result);
		}else{
			super.buildResultDesc(reportBuilder);
		}
	}

}
