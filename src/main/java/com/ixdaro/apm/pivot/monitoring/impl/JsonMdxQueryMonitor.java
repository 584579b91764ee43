/*
 * Summarizes a JSON MDX query result in the monitoring report, choosing the layout from the
 * result's runtime class. Cell set data is reported as axis and cell counts. Drillthrough data is
 * reported as header and row counts plus header names passed through processHeaders. A null result
 * falls back to the parent's description, and any other result class makes the report step throw.
 */
package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IJsonQueriesActionMonitor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.jackson.impl.JsonTypedObject;
import com.selsaren.pivot.json.JsonTabularData;
import com.selsaren.pivot.json.JsonTabularHeader;
import com.selsaren.pivot.json.cellset.AxisData;
import com.selsaren.pivot.json.cellset.CellData;
import com.selsaren.pivot.json.cellset.JsonCellSetData;
import com.selsaren.pivot.json.drillthrough.JsonDrillthroughData;

import java.util.List;
import java.util.Map;

/**
 * {@link IJsonQueriesActionMonitor} monitoring JSON MDX queries whose result is either a
 * {@link JsonCellSetData} or a {@link JsonDrillthroughData}.
 */
public class JsonMdxQueryMonitor extends AJsonMdxQueryMonitor<JsonTypedObject> implements IJsonQueriesActionMonitor {

	private static final String TAG = "MdxQuery";

	public JsonMdxQueryMonitor(Map<String, String> context, String mdx, boolean reportMemoryStats, boolean reportDetails) {
		super(context, mdx, reportMemoryStats, reportDetails);
	}

	@Override
	protected void buildResultDesc(StringBuilder reportBuilder) {
		if(result != null) {
			// Null axes or cells count as 0. For example, two axes and null cells give "CellSetDTO
			// [NbAxes: 2; NbCells: 0]".
			if(result instanceof JsonCellSetData) {
				final JsonCellSetData cellSetData = (JsonCellSetData) result;

				final List<AxisData> axes = cellSetData.getAxes();
				final List<CellData> cells = cellSetData.getCells();

				reportBuilder//
						.append("CellSetDTO").append(' ')//
						.append('[').append("NbAxes: ").append(axes == null ? 0 : axes.size())//
						.append("; NbCells: ").append(cells == null ? 0 : cells.size())//
						.append(']');
			} else if(result instanceof JsonDrillthroughData) {
				final JsonTabularData tabularData = ((JsonDrillthroughData) result).getResult();

				// Null tabular data, like null headers or rows, is reported as 0.
				final List<JsonTabularHeader> headers = tabularData == null ? null : tabularData.getHeaders();
				final List<Object[]> rows = tabularData == null ? null : tabularData.getRows();

				reportBuilder//
						.append("DrillthroughResultDTO").append(' ')//
						.append('[').append("NbHeaders: ").append(headers == null ? 0 : headers.size())//
						.append("; NbRows: ").append(rows == null ? 0 : rows.size());

				// Headers can still be null here when the tabular data or its header list is
				// absent, and that value is passed to processHeaders as is.
				processHeaders(reportBuilder, headers, JsonTabularHeader::getName);

				reportBuilder.append(']');
			} else {
				// Any other result type is treated as an error, so the report for such a query
				// fails instead of printing a description.
				throw new IxdaRoRuntimeException("Unexpected result type: " + result.getClass().getSimpleName()
						+ ". Expecting result to be of type: " + JsonCellSetData.class.getSimpleName() + " or " + JsonDrillthroughData.class.getSimpleName());
			}
		} else {
			super.buildResultDesc(reportBuilder);
		}

	}

	@Override
	protected String getQueryTag() {
		return TAG;
	}
}
