/*
 * Describes the result of a JSON drillthrough headers query for the monitoring report. The
 * description holds a header count, whatever processHeaders adds from each header's name, and a
 * closing bracket. A null result is described by the parent class instead.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IJsonQueriesActionMonitor;
import com.selsaren.pivot.json.JsonTabularHeader;

import java.util.List;
import java.util.Map;

/**
 * Monitors JSON drillthrough headers queries.
 */
public class JsonDrillthroughHeadersMonitor extends AJsonMdxQueryStatementMonitor<List<JsonTabularHeader>> implements IJsonQueriesActionMonitor {

	/**
	 * Same tag text as the non-JSON drillthrough headers monitors in this package.
	 */
	private static final String TAG = "DrillThroughHeadersQuery";

	public JsonDrillthroughHeadersMonitor(Map<String, String> context, String mdx, boolean reportMemoryStats, boolean reportDetails) {
		super(context, mdx, reportMemoryStats, reportDetails);
	}

	@Override
	protected void buildResultDesc(StringBuilder reportBuilder) {
		if(result != null) {
			reportBuilder//
					.append("DrillthroughResultDTO").append(' ')//
					.append('[').append("NbHeaders: ").append(result.size());
			processHeaders(reportBuilder, result, JsonTabularHeader::getName);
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
