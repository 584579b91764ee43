package com.ixdaro.apm.pivot.monitoring.impl;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract implementation of an Action Monitor dedicated to
 * MDX Queries received with a JSON Body (for instance by a REST service request).
 * <p>
 * They contain a MDX query and a context.
 *
 */
public abstract class AJsonMdxQueryMonitor<ResultT> extends AActionResultMonitor<ResultT> {

	protected final Map<String, String> context;
	protected final String mdx;

	protected AJsonMdxQueryMonitor(Map<String, String> context, String mdx, boolean reportMemoryStats, boolean reportDetails) {
		super(reportMemoryStats, reportDetails);
		this.context = context;
		// Whitespace is collapsed so that multi-line MDX logs on one line; a null query stays
		// null.
		this.mdx = StringUtils.normalizeSpace(mdx);
	}

	@Override
	protected void buildActionDesc(StringBuilder reportBuilder) {
		// Produces, for example, "tag [ MDX: SELECT ...; ContextValues: k=v]".
		reportBuilder
					.append(getQueryTag())
					.append(" ").append(START_SQUARE_BRACKET)
						.append(" MDX: ").append(mdx);

		processContextValues(reportBuilder, context);
		reportBuilder.append(END_SQUARE_BRACKET);
	}

	/**
	 * Returns the query tag of the overall query to be used as request description in the log: <code>query</code>.
	 * @return The query tag of the overall query.
	 */
	protected abstract String getQueryTag();

}
