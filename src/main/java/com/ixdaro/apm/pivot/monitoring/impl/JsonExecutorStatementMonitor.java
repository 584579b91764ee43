/*
 * Wraps a JSON execute statement in the monitor that matches the statement's concrete class, and
 * forwards the result and the action and result descriptions to that delegate. The constructor
 * records the statement's simple class name and builds the delegate once. generateReport prefixes
 * the report with that name before the inherited report logic runs. Because construction either
 * yields a delegate or throws, the forwarding methods always have a delegate to call.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IJsonQueriesActionMonitor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.pivot.rest.query.IExecuteStatement;
import com.selsaren.pivot.rest.query.impl.AJsonQueryService;

import java.util.Map;

/**
 * Monitors a JSON execute statement by delegating to a monitor chosen from the statement type.
 */
public class JsonExecutorStatementMonitor<ResultT> extends AActionMonitor implements IJsonQueriesActionMonitor {

	/**
	 * Simple class name of the statement, printed as the "Type: " prefix by generateReport.
	 */
	protected final String underlyingType;
	protected final AActionResultMonitor<ResultT> underlyingMonitor;

	public JsonExecutorStatementMonitor(Map<String, String> context, IExecuteStatement<?> executeStatement, boolean reportMemoryStats, boolean reportDetails) {
		super(reportMemoryStats, reportDetails);

		this.underlyingType = executeStatement.getClass().getSimpleName();
		// createMonitor throws for unknown statement types, so an unsupported statement makes this
		// constructor fail rather than leave the monitor without a delegate.
		this.underlyingMonitor = createMonitor(context, executeStatement, reportMemoryStats, reportDetails);
	}

	public void setResult(ResultT result) {
		underlyingMonitor.setResult(result);
	}

	@Override
	public void generateReport(StringBuilder reportBuilder) {
		reportBuilder.append("Type: ").append(underlyingType).append(", ");
		super.generateReport(reportBuilder);
	}

	@Override
	protected void buildActionDesc(StringBuilder reportBuilder) {
		underlyingMonitor.buildActionDesc(reportBuilder);
	}

	@Override
	protected void buildResultDesc(StringBuilder reportBuilder) {
		underlyingMonitor.buildResultDesc(reportBuilder);
	}

	/**
	 * Chooses the delegate through instanceof checks in order. The unchecked cast means the
	 * caller's ResultT must match the chosen monitor's result type, for example
	 * List<JsonTabularHeader> for a drillthrough headers executor. A mismatch is not caught here.
	 */
	@SuppressWarnings("unchecked")
	protected AActionResultMonitor<ResultT> createMonitor(Map<String, String> context, IExecuteStatement<?> executeStatement, boolean logMemoryStats, boolean detailedLogging) {
		if(executeStatement instanceof AJsonQueryService.JsonSelectExecutor) {
			return (AActionResultMonitor<ResultT>) new JsonMdxQueryMonitor(context, executeStatement.getMdx(), logMemoryStats, detailedLogging);
		} else if(executeStatement instanceof AJsonQueryService.JsonSelectPlanExecutor) {
			return (AActionResultMonitor<ResultT>) new JsonMdxQueryPlanMonitor(context, executeStatement.getMdx(), logMemoryStats, detailedLogging);
		} else if(executeStatement instanceof AJsonQueryService.JsonDrillthroughExecutor) {
			return (AActionResultMonitor<ResultT>) new JsonDrillthroughMonitor(context, executeStatement.getMdx(), logMemoryStats, detailedLogging);
		} else if(executeStatement instanceof AJsonQueryService.JsonDrillthroughHeadersExecutor) {
			return (AActionResultMonitor<ResultT>) new JsonDrillthroughHeadersMonitor(context, executeStatement.getMdx(), logMemoryStats, detailedLogging);
		} else {
			throw new IxdaRoRuntimeException("Unexpected type of execute statement: " + executeStatement.getClass().getSimpleName());
		}
	}
}
