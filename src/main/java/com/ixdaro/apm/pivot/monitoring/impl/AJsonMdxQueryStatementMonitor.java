package com.ixdaro.apm.pivot.monitoring.impl;

import com.quartetfs.pivot.mdx.MdxException;
import com.quartetfs.pivot.mdx.parser.impl.MdxParsingUtils;
import com.quartetfs.pivot.mdx.statement.IDrillthroughStatement;

import java.util.Map;

/**
 * Abstract implementation of an Action Monitor dedicated to
 * MDX Queries received with a JSON Body (for instance by a REST service request).
 * <p>
 * They contain a MDX query, a parsed drillthrough statement and a context.
 *
 */
public abstract class AJsonMdxQueryStatementMonitor<ResultT> extends AJsonMdxQueryMonitor<ResultT> {

	protected IDrillthroughStatement drillthroughStatement;

	protected AJsonMdxQueryStatementMonitor(Map<String, String> context, String mdx, boolean reportMemoryStats, boolean reportDetails) {
		super(context, mdx, reportMemoryStats, reportDetails);
		try {
			// Parses the raw mdx argument, not the whitespace-normalized field.
			this.drillthroughStatement = (IDrillthroughStatement) MdxParsingUtils.parseMDX(mdx);
		} catch (MdxException e) {
			// MDX that cannot be parsed only drops the statement from the report; construction
			// still succeeds.
			this.drillthroughStatement = null;
		}
	}

	@Override
	protected void buildActionDesc(StringBuilder reportBuilder) {
		// Repeats the parent's layout instead of calling super, because the statement must go
		// before the closing bracket that super appends.
		reportBuilder
					.append(getQueryTag())
					.append(" ").append(START_SQUARE_BRACKET)
						.append(" MDX: ").append(mdx);

		processContextValues(reportBuilder, context);

		if(drillthroughStatement != null) {
			reportBuilder.append("; ").append(drillthroughStatement);
		}
		reportBuilder
			.append(END_SQUARE_BRACKET);
	}

}
