/*
 * Wraps a delegate XMLA request listener, forwarding lifecycle callbacks to it while counting
 * discovery and MDX requests and optionally timing each request. A request begins in
 * beforeExecute, which raises the processed and successful counters and, when logging is on, keeps
 * a started query monitor in a thread-local. It ends in onExecuteError or afterMarshall, which
 * stop that monitor and clear the thread-local. Counters, logging flags and servlet init
 * parameters are exposed as managed attributes, while attribute, operation, statistics and child
 * queries go to the delegate.
 */
package com.ixdaro.apm.pivot.xmla.impl;

import com.ixdaro.apm.pivot.monitoring.impl.AActionMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.XmlaQueryMonitor;
import com.ixdaro.apm.pivot.monitoring.jmx.ILogManagedResource;
import com.quartetfs.biz.pivot.monitoring.impl.XmlaMonitorListener;
import com.quartetfs.biz.xmla.IDiscovery;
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

import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;

/**
 * XMLA listener collecting statistics and logging XMLA queries timings.
 * <p>
 * Logs the request, response and elapsed time before and after each query.
 * These logs can be turned on and off using the {@link #setLogging(boolean)} boolean.
 * <p>
 * Count valid and erroneous queries since the start of the servlet.
 */
public class MonitoredXmlaListener implements IXmlaRequestListener, ILogManagedResource, IMonitoredComponent {

	private static final Logger logger = LoggerFactory.getLogger(MonitoredXmlaListener.class);

	/** Thread specific monitor instance */
	private final ThreadLocal<XmlaQueryMonitor> currentThreadMonitor = new ThreadLocal<>();

	/** Delegate listener from Vallarel */
	private final XmlaMonitorListener delegate;

	/** Servlet config */
	private ServletConfig servletConfig;

	/** Log query? */
	private boolean logging = false;

	/** Log details of query? */
	private boolean detailedLogging = false;

	/** Log memory stats? */
	private boolean logMemoryStats = false;

	/* Statistics */
	private AtomicLong processedDiscoveryQueriesCount = new AtomicLong(0);
	private AtomicLong successfulDiscoveryQueriesCount = new AtomicLong(0);
	private AtomicLong processedMdxQueriesCount = new AtomicLong(0);
	private AtomicLong successfulMdxQueriesCount = new AtomicLong(0);

	/**
	 * The delegate receives every call forwarded below; init must run before the managed getters
	 * that read servletConfig.
	 */
	public MonitoredXmlaListener(XmlaMonitorListener xmlaListener) {
		this.delegate = xmlaListener;
	}

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		// Kept only for the managed attributes below, which read init parameters from it.
		this.servletConfig = servletConfig;
		delegate.init(servletConfig);
	}

	@Override
	public void beforeExecute(HttpServletRequest httpRequest, IRequest request, IServletProperties properties) {
		// Forward to the delegate
		delegate.beforeExecute(httpRequest, request, properties);

		// Increase counter for processed queries
		if (request instanceof IDiscovery) {
			// Success is counted up front and undone in onExecuteError, so successful equals
			// processed minus errors; for example 5 MDX requests with one error give 5 processed
			// and 4 successful.
			this.processedDiscoveryQueriesCount.incrementAndGet();
			this.successfulDiscoveryQueriesCount.incrementAndGet();
		} else {
			// Any request that is not a discovery is counted as MDX.
			this.processedMdxQueriesCount.incrementAndGet();
			this.successfulMdxQueriesCount.incrementAndGet();
		}

		// Start logging
		if (this.logging) {
			// The monitor exists only if logging was on when the request began; the memory-stats
			// and detail flags are read now, so changing them mid-request does not affect it.
			final XmlaQueryMonitor monitor =
					new XmlaQueryMonitor(
							httpRequest,
							request,
							logMemoryStats,
							detailedLogging);
			monitor.startAndLog(logger);
			// The ending callback reads the monitor back from this thread-local, so it relies on
			// running on the thread that began the request.
			this.currentThreadMonitor.set(monitor);
		}
	}

	@Override
	public void onExecuteError(HttpServletRequest httpRequest, IRequest request, IXmlaError xmlaError, IServletProperties properties) {
		// Forward to the delegate
		delegate.onExecuteError(httpRequest, request, xmlaError, properties);

		// Correct successful counter
		if (request instanceof IDiscovery) {
			// Undoes the increment made in beforeExecute for this kind of request.
			this.successfulDiscoveryQueriesCount.decrementAndGet();
		} else {
			this.successfulMdxQueriesCount.decrementAndGet();
		}


		// Stop logging
		if (this.logging) {
			final XmlaQueryMonitor monitor = this.currentThreadMonitor.get();
			// Null when logging was off as the request began and was switched on since.
			if (monitor != null) {
				// Attaches the error's underlying exception so the stop log can report it.
				monitor.setException(xmlaError.getUnderlyingException());
				monitor.stopAndLog(logger);
			}
		}
		// Removed even when logging was switched off meanwhile, so the pooled thread keeps no monitor.
		this.currentThreadMonitor.remove();
	}

	@Override
	public void afterExecute(HttpServletRequest httpRequest, IRequest request, IResultSet result, IServletProperties properties) {
		// Do nothing
	}

	@Override
	public void afterMarshall(final HttpServletRequest httpRequest, final IRequest request, final HttpServletResponse response, final IResultSet result, final ByteArrayOutputStream outputStream, final IServletProperties properties) {
		// Forward to the delegate
		delegate.afterMarshall(httpRequest, request, response, result, outputStream, properties);

		// Stop logging
		if (this.logging) {
			final XmlaQueryMonitor monitor = this.currentThreadMonitor.get();
			if (monitor != null) {
				// Result, output stream and response are handed over before stopping so the stop
				// log can describe the response.
				monitor.setResult(result);
				monitor.setOutputStream(outputStream);
				monitor.setHttpResponse(response);
				monitor.stopAndLog(logger);
			}
		}
		// Removed even when logging was switched off meanwhile, so the pooled thread keeps no monitor.
		this.currentThreadMonitor.remove();
	}

	@Override
	public ObjectName getObjectName() {
		// Built from the fixed "XMLAServlet" key, so every instance reports under the same name.
		return AActionMonitor.createServiceObjectName("XMLAServlet");
	}

	@ManagedAttribute
	public boolean isInMemoryCompression() {
		// Boolean.parseBoolean gives false for an absent parameter or any value other than "true"
		// ignoring case; servletConfig is set only in init, so calling these before init throws
		// NullPointerException.
		return Boolean.parseBoolean(this.servletConfig.getInitParameter("inMemoryCompression"));
	}

	@ManagedAttribute
	public boolean isBinaryEnabled() {
		return Boolean.parseBoolean(this.servletConfig.getInitParameter("binaryEnabled"));
	}

	@ManagedAttribute
	public boolean isCompressionEnabled() {
		return Boolean.parseBoolean(this.servletConfig.getInitParameter("compressionEnabled"));
	}

	@Override
	public boolean isLogging() {
		return logging;
	}

	@Override
	public void setLogging(boolean logging) {
		// Takes effect for requests that begin afterwards; a request already running ends safely
		// through the null check on the monitor.
		this.logging = logging;
	}

	@Override
	public boolean isDetailedLogging() {
		return detailedLogging;
	}

	@Override
	public void setDetailedLogging(boolean detailedLogging) {
		this.detailedLogging = detailedLogging;
	}

	@Override
	public boolean isLogMemoryStats() {
		return logMemoryStats;
	}

	@Override
	public void setLogMemoryStats(boolean logMemoryStats) {
		this.logMemoryStats = logMemoryStats;
	}

	@ManagedAttribute
	public long getProcessedQueriesTotalCount() {
		return this.processedDiscoveryQueriesCount.get() + this.processedMdxQueriesCount.get();
	}

	@ManagedAttribute
	public long getSuccessfulQueriesTotalCount() {
		// Equals the processed total minus errors reported through onExecuteError.
		return this.successfulDiscoveryQueriesCount.get() + this.successfulMdxQueriesCount.get();
	}

	@ManagedAttribute
	public long getProcessedDiscoveryQueriesCount() {
		return this.processedDiscoveryQueriesCount.get();
	}

	@ManagedAttribute
	public long getSuccessfulDiscoveryQueriesCount() {
		return this.successfulDiscoveryQueriesCount.get();
	}

	@ManagedAttribute
	public long getProcessedMdxQueriesCount() {
		return this.processedMdxQueriesCount.get();
	}

	@ManagedAttribute
	public long getSuccessfulMdxQueriesCount() {
		return this.successfulMdxQueriesCount.get();
	}

	// Delegate methods from active view

	@Override
	public List<IProperty> getAvailableAttributes() {
		// Attributes, operations, statistics and children come unchanged from the delegate, not
		// from this class's counters.
		return delegate.getAvailableAttributes();
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return delegate.getAvailableOperations();
	}

	@Override
	public IStatistics getStatistics() {
		return delegate.getStatistics();
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return delegate.getMonitoredChildren();
	}
}
