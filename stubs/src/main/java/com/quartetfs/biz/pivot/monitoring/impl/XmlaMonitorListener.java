// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.monitoring.impl;

import com.quartetfs.biz.xmla.IRequest;
import com.quartetfs.biz.xmla.IResultSet;
import com.quartetfs.biz.xmla.IServletProperties;
import com.quartetfs.biz.xmla.IXmlaError;
import com.quartetfs.biz.xmla.IXmlaRequestListener;
import com.quartetfs.fwk.IProperty;
import com.quartetfs.fwk.monitoring.IMonitoredComponent;
import com.quartetfs.fwk.monitoring.IOperationInfo;
import com.quartetfs.fwk.monitoring.IStatistics;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class XmlaMonitorListener implements IXmlaRequestListener, IMonitoredComponent {
    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong responses = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    /** The listener's own counts: requests begun, responses marshalled, errors. */
    public record Statistics(long requests, long responses, long errors) implements IStatistics {
    }

    public void init(ServletConfig config) throws ServletException {
    }

    public void beforeExecute(HttpServletRequest httpRequest, IRequest request, IServletProperties properties) {
        requests.incrementAndGet();
    }

    public void onExecuteError(HttpServletRequest httpRequest, IRequest request, IXmlaError error, IServletProperties properties) {
        errors.incrementAndGet();
    }

    public void afterExecute(HttpServletRequest httpRequest, IRequest request, IResultSet result, IServletProperties properties) {
    }

    public void afterMarshall(HttpServletRequest httpRequest, IRequest request, HttpServletResponse response,
            IResultSet result, ByteArrayOutputStream outputStream, IServletProperties properties) {
        responses.incrementAndGet();
    }

    public List<IProperty> getAvailableAttributes() {
        return List.of();
    }

    public List<IOperationInfo> getAvailableOperations() {
        return List.of();
    }

    public IStatistics getStatistics() {
        return new Statistics(requests.get(), responses.get(), errors.get());
    }

    public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
        return Map.of();
    }
}
