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

public class XmlaMonitorListener implements IXmlaRequestListener, IMonitoredComponent {
    public void init(ServletConfig config) throws ServletException {
    }

    public void beforeExecute(HttpServletRequest httpRequest, IRequest request, IServletProperties properties) {
    }

    public void onExecuteError(HttpServletRequest httpRequest, IRequest request, IXmlaError error, IServletProperties properties) {
    }

    public void afterExecute(HttpServletRequest httpRequest, IRequest request, IResultSet result, IServletProperties properties) {
    }

    public void afterMarshall(HttpServletRequest httpRequest, IRequest request, HttpServletResponse response,
            IResultSet result, ByteArrayOutputStream outputStream, IServletProperties properties) {
    }

    public List<IProperty> getAvailableAttributes() {
        return List.of();
    }

    public List<IOperationInfo> getAvailableOperations() {
        return List.of();
    }

    public IStatistics getStatistics() {
        return null;
    }

    public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
        return Map.of();
    }
}
