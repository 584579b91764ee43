// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.xmla;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.ByteArrayOutputStream;

public interface IXmlaRequestListener {
    void init(ServletConfig config) throws ServletException;

    void beforeExecute(HttpServletRequest httpRequest, IRequest request, IServletProperties properties);

    void onExecuteError(HttpServletRequest httpRequest, IRequest request, IXmlaError error, IServletProperties properties);

    void afterExecute(HttpServletRequest httpRequest, IRequest request, IResultSet result, IServletProperties properties);

    void afterMarshall(HttpServletRequest httpRequest, IRequest request, HttpServletResponse response,
            IResultSet result, ByteArrayOutputStream outputStream, IServletProperties properties);
}
