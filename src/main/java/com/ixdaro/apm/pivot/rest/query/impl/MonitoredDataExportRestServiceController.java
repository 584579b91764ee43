/*
 * Wraps another IDataExportRestService so that each export or download call is passed straight to
 * it, with optional start and finish log lines and the same error handling on every call. A single
 * logging flag decides which of two branches runs, and it can be switched at runtime through the
 * ILogManagedResource accessors. In either branch, an exception from the wrapped service is logged
 * as a warning with its root-cause message and stack, then rethrown wrapped in a ServiceException.
 */
package com.ixdaro.apm.pivot.rest.query.impl;

import com.ixdaro.apm.logging.impl.LoggingUtils;
import com.ixdaro.apm.pivot.monitoring.impl.AActionMonitor;
import com.ixdaro.apm.pivot.monitoring.jmx.ILogManagedResource;
import com.ixdaro.pivot.json.dataexport.JsonDataExportOrder;
import com.ixdaro.pivot.rest.dataexport.IDataExportRestService;
import com.selsaren.fwk.services.ServiceException;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Monitored decorator for {@link IDataExportRestService}s.
 */
@RestController
public class MonitoredDataExportRestServiceController implements IDataExportRestService, ILogManagedResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredDataExportRestServiceController.class);

    /**
     * The wrapped service that does the real export work, set once in the constructor.
     */
    private final IDataExportRestService delegate;
    /**
     * Logging is off by default, so calls get only exception logging until this flag is switched
     * on.
     */
    private boolean logging = false;
    private boolean detailedLogging = false;
    private boolean logMemoryStats = false;

    public MonitoredDataExportRestServiceController(IDataExportRestService dataExportService) {
        this.delegate = dataExportService;
    }

    @Override
    public void mdxExport(JsonDataExportOrder exportOrder) {
        // When logging is on, the finally block writes the finished line whether the delegate
        // returned or threw. Every start line is therefore paired with a finish line, and on
        // failure the exception warning comes before it.
        if (logging) {
            try {
                LOGGER.info("[REST_{}] CSV export is starting...", DataExportTags.DATA_EXPORT_SVC_REQUEST_START);
                delegate.mdxExport(exportOrder);
            } catch (Exception e) {
                logException(e);
                // The wrapper carries the same root-cause message that was just logged, so the
                // caller and the log agree.
                throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
            } finally {
                LOGGER.info("[REST_{}] CSV export finished", DataExportTags.DATA_EXPORT_SVC_REQUEST_STOP);
            }
        } else {
            try {
                delegate.mdxExport(exportOrder);
            } catch (Exception e) {
                logException(e);
                throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
            }
        }
    }

    @Override
    public StreamingResponseBody mdxDownload(JsonDataExportOrder exportOrder) {
        // This is definitely assigned before the return, because every catch block rethrows.
        StreamingResponseBody result;
        if (logging) {
            try {
                LOGGER.info("[REST_{}] export download is starting...", DataExportTags.DATA_EXPORT_SVC_REQUEST_START);
                // Only the creation of the StreamingResponseBody is covered here. Spring writes
                // the body after this method returns, so any failure while it streams bypasses
                // this logging and wrapping, and the finished line marks only the return of the
                // body.
                result = delegate.mdxDownload(exportOrder);
            } catch (Exception e) {
                logException(e);
                throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
            } finally {
                LOGGER.info("[REST_{}] export download finished", DataExportTags.DATA_EXPORT_SVC_REQUEST_STOP);
            }
        } else {
            try {
                result = delegate.mdxDownload(exportOrder);
            } catch (Exception e) {
                logException(e);
                throw ServiceException.wrap(e, LoggingUtils.getMessageWithRootCauseDetail(e));
            }
        }

        return result;
    }

    /**
     * Logs an exception.
     *
     * @param e The exception.
     */
    public static void logException(Exception e) {
        // The exception tag comes first, then the root-cause message, then the full stack after a
        // CRLF so the stack starts on its own line.
        LOGGER.warn(
                "{} ExceptionMsg: {}, ExceptionStack:\r\n{}",
                DataExportTags.DATA_EXPORT_SVC_EXCEPTION,
                LoggingUtils.getMessageWithRootCauseDetail(e),
                LoggingUtils.getExceptionStack(e)
        );
    }

    /**
     * An enumeration of the possible tags used in the
     * {@link MonitoredDataExportRestServiceController}.
     *
     */
    enum DataExportTags {
        /**
         * Tag signaling the beginning of a data export operation.
         */
        DATA_EXPORT_SVC_REQUEST_START,
        /**
         * Tag signaling the end of a data export operation.
         */
        DATA_EXPORT_SVC_REQUEST_STOP,
        /**
         * Tag signaling exceptions related to data export operation
         * via REST service.
         *
         */
        DATA_EXPORT_SVC_EXCEPTION,
    }

    @Override
    public boolean isLogging() {
        return logging;
    }

    @Override
    public void setLogging(boolean logging) {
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

    /**
     * The JMX name is built from the fixed key "DataExportRestService". Changing the key changes
     * the name under which these flags are exposed.
     */
    public ObjectName getObjectName() throws MalformedObjectNameException {
        return AActionMonitor.createServiceObjectName("DataExportRestService");
    }

}
