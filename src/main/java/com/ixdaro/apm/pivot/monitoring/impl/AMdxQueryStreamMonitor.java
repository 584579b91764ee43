package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.webservices.core.impl.MonitoredStreamingResult;
import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.query.IStringQuery;

import java.util.List;

/**
 * Abstract implementation of an Action Monitor dedicated to MDX Queries
 * holding a Streaming Request for the mdx subquery.
 * <p>
 * They return a {@link MonitoredStreamingResult} CellSet.
 *
 */
public abstract class AMdxQueryStreamMonitor extends AMdxQueryMonitor<MonitoredStreamingResult> {

	protected final String streamingAction;
	protected final String streamId;

	protected AMdxQueryStreamMonitor(IStringQuery<?> query, List<? extends IContextValue> contextValues,
			String streamingAction,
			String streamId,
			boolean reportMemoryStats,
			boolean reportDetails) {
		
		super(query, contextValues, reportMemoryStats, reportDetails);
		this.streamingAction = streamingAction;
		this.streamId = streamId;
	}
	
	@Override
	protected void buildResultDesc(StringBuilder reportBuilder) {
		// Both checks are needed because processStreamingResult reads the cell count from the cell
		// set. Otherwise the report shows n/a.
		if(result != null && result.getCellSet() != null) {
			processStreamingResult(reportBuilder, result);
		}else{
			super.buildResultDesc(reportBuilder);
		}
	}
	
}
