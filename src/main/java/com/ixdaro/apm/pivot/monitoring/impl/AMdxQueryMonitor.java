/*
 * Stores a query's MDX text and context values for subclasses; unless a subclass overrides the
 * action description, the base default n/a is used.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.query.IStringQuery;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract implementation of an Action Monitor dedicated to
 * MDX Queries.
 *
 */
public abstract class AMdxQueryMonitor<ResultT> extends AActionResultMonitor<ResultT> {

	protected final String mdx;
	protected final List<? extends IContextValue> contextValues;

	protected AMdxQueryMonitor(IStringQuery<?> query, List<? extends IContextValue> contextValues, boolean reportMemoryStats, boolean reportDetails) {
		super(reportMemoryStats, reportDetails);
		// Collapses whitespace runs and trims, so multi-line MDX logs on one line.
		this.mdx = StringUtils.normalizeSpace(query.getContent());
		this.contextValues = contextValues;
	}


}
