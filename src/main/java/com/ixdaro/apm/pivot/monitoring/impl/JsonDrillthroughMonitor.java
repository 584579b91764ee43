/*
 * Summarizes a JSON drillthrough result in the monitoring report as header and row counts, plus
 * the header names passed through processHeaders. Only the result-description step and the tag are
 * specialized here, and the tag matches the non-JSON drillthrough query monitors.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IJsonQueriesActionMonitor;
import com.selsaren.pivot.json.JsonTabularData;
import com.selsaren.pivot.json.JsonTabularHeader;
import com.selsaren.pivot.json.drillthrough.JsonDrillthroughData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Monitors JSON drillthrough queries.
 */
public class JsonDrillthroughMonitor extends AJsonMdxQueryMonitor<JsonDrillthroughData> implements IJsonQueriesActionMonitor {

	private static final String TAG = "DrillThroughQuery";

	public JsonDrillthroughMonitor(Map<String, String> context, String mdx, boolean reportMemoryStats, boolean reportDetails) {
		super(context, mdx, reportMemoryStats, reportDetails);
	}

	@Override
	protected void buildResultDesc(StringBuilder reportBuilder) {
		// Both the outer data and its tabular payload must be present; if either is null, the
		// parent's description is used instead.
		if(result != null && result.getResult() != null) {
			final JsonTabularData tabularData = result.getResult();
			// Null headers or rows become empty lists so their counts print 0. For example, three
			// headers and null rows give "DrillthroughData [NbHeaders: 3; NbRows: 0", followed by
			// the header names and the closing bracket.
			final List<JsonTabularHeader> headers = tabularData.getHeaders() == null
					? Collections.emptyList()
					: tabularData.getHeaders();
			final List<Object[]> rows = tabularData.getRows() == null
					? Collections.emptyList()
					: tabularData.getRows();

			reportBuilder//
					.append("DrillthroughData").append(' ')//
					.append('[').append("NbHeaders: ").append(headers.size())//
					.append("; NbRows: ").append(rows.size());

			processHeaders(reportBuilder, headers, JsonTabularHeader::getName);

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
