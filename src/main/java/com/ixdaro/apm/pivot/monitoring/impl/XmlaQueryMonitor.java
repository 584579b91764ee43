package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.logging.impl.LoggingUtils;
import com.ixdaro.tracing.impl.Tracing;
import com.quartetfs.biz.xmla.ICommand;
import com.quartetfs.biz.xmla.IDiscovery;
import com.quartetfs.biz.xmla.IExecute;
import com.quartetfs.biz.xmla.IMDDataSet;
import com.quartetfs.biz.xmla.IOlapInfo;
import com.quartetfs.biz.xmla.IRequest;
import com.quartetfs.biz.xmla.IResultSet;
import com.quartetfs.biz.xmla.XmlaConstants;
import com.quartetfs.biz.xmla.rowset.IRowset;
import com.quartetfs.fwk.Registry;
import com.quartetfs.fwk.security.ISecurityDetails;
import com.quartetfs.fwk.security.ISecurityFacade;
import com.quartetfs.pivot.mdx.result.IMdxCellIterator;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execution monitor for an XMLA request, reporting the request, a description of its result and HTTP metadata
 *
 */
public class XmlaQueryMonitor extends AActionResultMonitor<IResultSet> {


    /** Standard logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(XmlaQueryMonitor.class);

    /** Tag marking the start of an XMLA request */
    private static final String XMLA_REQUEST_START_TAG = "XMLASERVLET_REQ_START";

    /** Tag marking the completion of an XMLA request */
    private static final String XMLA_REQUEST_STOP_TAG = "XMLASERVLET_REQ_COMPLETED";

    /** String used in the XMLA result to identify the "slicer" axis */
    private static final String SLICER_AXIS_NAME = "SlicerAxis";


    /** Generic string used when a value is not available */
    private static final String N_A = "n/a";

    /** The servlet request of the XMLA request */
    protected final HttpServletRequest httpRequest;
    /** The XMLA request handed to the handler method */
    protected final IRequest request;

    // These fields are not final: they are set after construction
    /** The output stream that is filled with the response of the XMLA request */
    protected ByteArrayOutputStream outputStream = null;
    /** The HTTP response to the HTTP request */
    protected HttpServletResponse httpResponse = null;

    /** Cache of the HTTP request String */
    protected String httpRequestDesc = null;
    /** Cache of the HTTP response String */
    protected String httpResponseDesc = null;

    /**
     * The constructor
     * @param httpRequest the HTTP request from the <u>incoming</u> query
     * @param request the XMLA request from the <u>incoming</u> query
     * @param reportMemoryStats should memory information be collected and reported at creation and close time
     * @param reportDetails whether details should be reported
     */
    public XmlaQueryMonitor(final HttpServletRequest httpRequest, final IRequest request, final boolean reportMemoryStats, final boolean reportDetails) {
        super(reportMemoryStats, reportDetails);
        this.httpRequest = httpRequest;
        this.request = request;

    }

    /**
     * Set after construction. Until both the stream and the HTTP response are set, the result
     * falls back to the parent description.
     */
    public void setOutputStream(ByteArrayOutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * A response set after a report was already built still shows up later, because the response
     * description is only cached once the response is non-null.
     */
    public void setHttpResponse(HttpServletResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

    @Override
    public void generateReport(final StringBuilder reportBuilder) {
        // General information (action description and possible result description)
        super.generateReport(reportBuilder);

        // HTTP request metadata
        reportBuilder.append(", HTTPRequest: ");
        // The request description is built on first use and then cached, so later reports reuse
        // the first text.
        buildHttpRequestDesc(reportBuilder);

        // HTTP response metadata
        reportBuilder.append(", HTTPResponse: ");
        buildHttpResponseDesc(reportBuilder);
    }

    @Override
    protected void buildActionDesc(final StringBuilder reportBuilder) {
        if (this.request instanceof IDiscovery) {
            final String discoveryType = ((IDiscovery)this.request).getRequestType();
            reportBuilder.append("XMLA Discovery ").append("[").append(discoveryType).append("]");

        } else if (this.request instanceof IExecute) {
            final ICommand command = ((IExecute)this.request).getCommand();
            // Only Statement and Cancel commands write text. Any other command type leaves the
            // action description empty.
            if (command.getType() == XmlaConstants.CommandElement.Statement) {
                // Put the MDX back into a single line, to facilitate reading

                final String normalizedMdx = Tracing.normalizeSpace(command.getMdx());
                reportBuilder.append("XMLA Execute ").append("[").append("MDX: ").append(normalizedMdx).append("]");
            } else if (command.getType() == XmlaConstants.CommandElement.Cancel) {
                final ISecurityDetails securityDetails = Registry.create(ISecurityFacade.class).snapshotSecurityDetails();
                // Without security details, the cancel command adds nothing to the description.
                if (securityDetails != null) {
                    reportBuilder.append("XMLA Execute ").append("[").append("Cancelling user ").append(securityDetails.getUserName()).append(" running queries.").append("]");
                }
            }
        } else {
            // Other request types
            reportBuilder.append("XMLA");
        }
    }


    @Override
    protected void buildResultDesc(final StringBuilder reportBuilder) {

        // Specific case when the output stream has been given
        if (this.outputStream != null && this.httpResponse != null) {

            // Identify the response message based on the result object
            if (this.result != null) {
                if (this.result instanceof IRowset) {
                    reportBuilder.append("SOAP msg for RowSet");
                } else if (this.result instanceof IMDDataSet) {
                    reportBuilder.append("SOAP msg for MDDataSet");
                } else {
                    // Any other result type
                    reportBuilder.append("SOAP msg for ").append(this.result.getClass().getName());
                }

            }

            // No result and no exception
            else if (this.exception == null) {
                // No result and no exception is reported as an empty result, not as an error.
                reportBuilder.append("SOAP msg for EMPTY result");
            } else {
                // No result but an exception
                reportBuilder.append("SOAP msg for XMLA error");
            }

            // General information
            reportBuilder.append(" ").append("[").append("Size: ");
            // size() is the number of bytes written to the buffer so far.
            LoggingUtils.buildAdaptiveSizeDesc(reportBuilder, this.outputStream.size());
            reportBuilder.append("; ContentType: ").append(this.httpResponse.getContentType());

            if (this.reportDetails) {
                reportBuilder.append("; Encoding: ").append(this.httpResponse.getCharacterEncoding());
            }

            // Details depending on the result type...

            // Case of IRowSet: we print the size...
            if (this.result != null) {
                if (this.result instanceof IRowset) {
                    final IRowset rowSet = (IRowset) this.result;
                    reportBuilder.append("; RowCount: ").append(rowSet.getRowCount());
                    reportBuilder.append("; ColCount: ").append(rowSet.getDefinition().getColumns().size());
                }

                // Case of an IMDDataSet: we print some MDX cube cells/axes information
                else if (this.result instanceof IMDDataSet) {
                    final IMDDataSet mdDataSet = (IMDDataSet) this.result;
                    final IMdxCellIterator cellIterator = mdDataSet.getCellDataIterator();
                    long cellCount = 0L;
                    // Counting walks every cell, so the cost grows with the result size. An empty
                    // dataset reports 0.
                    while (cellIterator.hasNextCell()) {
                        cellIterator.nextCell();
                        cellCount++;
                    }
                    reportBuilder.append("; CellCount: ").append(cellCount);

                    // Collect axes and dimension info
                    final IOlapInfo olapInfo = mdDataSet.getOlapInfo();
                    final int axesCount = olapInfo.getAxesCount();

                    reportBuilder.append("; AxeCount: ").append(axesCount);

                    // Only count the hierarchies of the slicer axis, unless details are requested
                    for (int axisIdx = 0; axisIdx < axesCount; axisIdx++) {
                        final String axisName = olapInfo.getAxisName(axisIdx);
                        reportBuilder.append("; ").append(axisName).append(": ");
                        // Without details, the slicer axis is summed up by count, e.g. 3
                        // hierarchies print as "SlicerAxis: 3 other dimensions". Every other axis,
                        // and the slicer when details are on, lists each hierarchy name.
                        if (SLICER_AXIS_NAME.equals(axisName) && !this.reportDetails) {
                            reportBuilder.append(olapInfo.getHierarchiesCount(axisIdx)).append(" other dimensions");

                        } else {
                            // Gather hierarchy information
                            boolean firstHier = true;
                            for (int hierIdx = 0; hierIdx < olapInfo.getHierarchiesCount(axisIdx); hierIdx++) {
                                // The separator goes before every hierarchy but the first, giving
                                // "A * B * C".
                                if (firstHier) { firstHier = false; } else { reportBuilder.append(" * "); }
                                reportBuilder.append(olapInfo.getHierarchyUniqueName(axisIdx, hierIdx));
                            }
                        }
                    }
                }
            }

            // General information
            reportBuilder.append("]");
        }

        // No HTTP response or output stream given
        else {
            super.buildResultDesc(reportBuilder);
        }
    }

    /**
     * Build the HTTP request description for an XMLA request
     * @param reportBuilder builder that will be appended with the http request description
     */
    protected void buildHttpRequestDesc(final StringBuilder reportBuilder) {

        // Create the String lazily and cache it
        if (this.httpRequestDesc == null && this.httpRequest != null) {
            // Initial capacity is only a hint; the builder grows for long URLs or user agents.
            final StringBuilder descBuilder = new StringBuilder(300);
            // HTTP information
            descBuilder.append("[");

            if (this.reportDetails) {
                descBuilder.append("URL: ").append(this.httpRequest.getRequestURL());

                // A missing header prints n/a instead of "null".
                descBuilder.append("; UserAgent: ").append(StringUtils.defaultString(this.httpRequest.getHeader("User-Agent"), N_A));

                descBuilder.append("; RemoteEndPoint: ").append(this.httpRequest.getRemoteAddr()).append(":").append(this.httpRequest.getRemotePort());
                descBuilder.append("; ");
            }

            // Session cookie flags are always reported, even without details.
            descBuilder.append("CookieAuth: ").append(this.httpRequest.isRequestedSessionIdFromCookie());
            descBuilder.append("; CookieAuthValid: ").append(this.httpRequest.isRequestedSessionIdValid());
            descBuilder.append("; AcceptEncoding: ").append(StringUtils.defaultString(this.httpRequest.getHeader("Accept-Encoding"), N_A));

            descBuilder.append("]");

            this.httpRequestDesc = descBuilder.toString();
        }

        // With no HTTP request nothing is cached, and n/a is printed on every call.
        reportBuilder.append(this.httpRequestDesc == null ? N_A : this.httpRequestDesc);
    }

    /**
     * Build the HTTP response description for an XMLA request
     * @param reportBuilder builder that will be appended with the http response description
     */
    protected void buildHttpResponseDesc(final StringBuilder reportBuilder) {
        // Create the String lazily and cache it
        if (this.httpResponseDesc == null && this.httpResponse != null) {
            final StringBuilder descBuilder = new StringBuilder(20);
            // HTTP information
            descBuilder.append("[");

            if (this.reportDetails) {
                descBuilder.append("ContentType: ").append(this.httpResponse.getContentType());
                descBuilder.append("; CharEncoding: ").append(this.httpResponse.getCharacterEncoding());
                descBuilder.append("; BufferSize: ").append(this.httpResponse.getBufferSize()).append(" bytes");

                ServletOutputStream outputStream = null;
                try {
                    // The servlet API throws IllegalStateException here if getWriter was already
                    // used. The exception is swallowed and the stream class is simply omitted.
                    outputStream = this.httpResponse.getOutputStream();
                } catch (final Exception e) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Impossible to get the output stream from the HTTP Response", e);
                    }
                }

                if (outputStream != null) {
                    descBuilder.append("; OutputStream: ").append(outputStream.getClass().getName());
                }
            }

            descBuilder.append("]");

            this.httpResponseDesc = descBuilder.toString();
        }

        // Until a response is set this prints n/a, and the description is built on a later call
        // once the response is available.
        reportBuilder.append(StringUtils.defaultString(this.httpResponseDesc, N_A));
    }

    @Override
    public String getStartTag() {
        return XMLA_REQUEST_START_TAG;
    }

    @Override
    public String getStopTag() {
        return XMLA_REQUEST_STOP_TAG;
    }
}
