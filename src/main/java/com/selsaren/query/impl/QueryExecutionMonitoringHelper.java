/*
 * Builds a readable text of an aggregates retrieval message, with one "Measures[...] at
 * Location[...], " entry per retrieval index, followed by the filter.
 */
package com.selsaren.query.impl;

import java.util.Arrays;
import java.util.stream.IntStream;

public class QueryExecutionMonitoringHelper {

	private QueryExecutionMonitoringHelper() {

	}

	public static String getQueryString(RetrieveAggregatesMessage message) {
		StringBuilder queryString = new StringBuilder();
		AggregatesRetrievalListTransporter retrievalsTransporter = message.retrievalsTransporter;
		IntStream.range(0, retrievalsTransporter.size()).forEach(
			i -> queryString.append(
				String.format(
					"Measures%s at Location[%s], ",
					Arrays.toString(retrievalsTransporter.measures.get(i)),
					retrievalsTransporter.locations.get(i)
				)
			)
		);
		// The filter follows the last entry's trailing separator; with no retrievals the result is
		// the filter text alone.
		queryString.append(retrievalsTransporter.filter);
		return queryString.toString();
	}
}
