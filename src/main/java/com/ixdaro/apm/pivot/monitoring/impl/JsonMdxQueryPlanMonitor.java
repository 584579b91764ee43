/*
 * Reports the plans returned by a JSON MDX query plan request, listing each plan's text together
 * with its position in the list. A null or empty list is described by the parent class instead.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IJsonQueriesActionMonitor;
import com.selsaren.pivot.json.queryplan.JsonQueryPlanData;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Monitors JSON MDX query plan requests.
 */
public class JsonMdxQueryPlanMonitor extends AJsonMdxQueryMonitor<List<JsonQueryPlanData>> implements IJsonQueriesActionMonitor {

	/**
	 * Shares the MdxQuery tag with the regular JSON MDX query monitor.
	 */
	private static final String TAG = "MdxQuery";

	public JsonMdxQueryPlanMonitor(Map<String, String> context, String mdx, boolean reportMemoryStats, boolean reportDetails) {
		super(context, mdx, reportMemoryStats, reportDetails);
	}

	@Override
	protected void buildResultDesc(StringBuilder reportBuilder) {
		if(result != null && !result.isEmpty()) {
			reportBuilder//
			.append(JsonQueryPlanData.class.getSimpleName()).append(' ')//
			.append('[');

			// Each label uses the list position returned by indexOf and the plan's string form.
			// For example, two distinct plans A and B print as "JsonQueryPlanData [plan_0[A],
			// plan_1[B]]".
			reportBuilder.append(result.stream()
					.map(plan -> "plan_"+result.indexOf(plan)+"["+plan+"]")
					.collect(Collectors.joining(", ")));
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
