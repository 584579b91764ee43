/*
 * Wraps a streaming service, forwarding each streaming call to a delegate while counting stream
 * creations and updates per query family (MDX, get-aggregates, drillthrough) in LongAdder counters
 * exposed as JMX managed attributes. When logging is on, createStream, updateStreamQuery,
 * getCurrentView and pushCurrentView build a monitor matching the query type, start it and run the
 * delegated call, recording any exception on the monitor. The monitor is then either handed to the
 * stream, when that stream implements IMonitoredStream, or stopped by the method itself in a
 * finally block. Failures are logged as warnings and rethrown as StreamingServiceException, with
 * other exceptions wrapped in one. Processed counters are bumped before the delegated call and
 * successful ones only after it returns.
 */
package com.ixdaro.apm.pivot.webservices.core.impl;

import com.ixdaro.apm.logging.impl.LoggingUtils;
import com.ixdaro.apm.pivot.monitoring.IStreamingActionMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.AActionMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.AActionResultMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.DrillthroughHeadersQueryStreamingMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.DrillthroughQueryStreamingMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.GetAggregatesQueryStreamingMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.MapDrillthroughQueryStreamingMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.MapGetAggregatesQueryStreamingMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.MdxDrillthroughHeadersQueryStreamingMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.MdxDrillthroughQueryStreamingMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.MdxQueryStreamingMonitor;
import com.ixdaro.apm.pivot.monitoring.jmx.ILogManagedResource;
import com.ixdaro.apm.pivot.webservices.core.IMonitoredStream;
import com.quartetfs.biz.pivot.query.IDrillthroughHeadersQuery;
import com.quartetfs.biz.pivot.query.IDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IGetAggregatesQuery;
import com.quartetfs.biz.pivot.query.IMDXDrillthroughHeadersQuery;
import com.quartetfs.biz.pivot.query.IMDXDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.biz.pivot.query.IMapDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IMapGetAggregatesQuery;
import com.quartetfs.fwk.IAgent;
import com.quartetfs.fwk.query.IQuery;
import com.quartetfs.tech.streaming.IAxisRanges;
import com.quartetfs.tech.streaming.IRangeProperty;
import com.quartetfs.tech.streaming.IStream;
import com.quartetfs.tech.streaming.IStreamEvent;
import com.quartetfs.tech.streaming.IStreamProperties;
import com.quartetfs.tech.streaming.IStreamPublisher;
import com.quartetfs.tech.streaming.IStreamingService;
import com.quartetfs.tech.streaming.StreamingServiceException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;

/**
 * Instrumented implementation of an {@link IStreamingService}. Can be used to record information
 * about the processings done by an underlying {@link IStreamingService}.
 */
public class MonitoredStreamingService implements IStreamingService, ILogManagedResource {

	/**
	 * Used by logException and passed to every monitor's startAndLog and stopAndLog, so all
	 * monitoring output goes to this class's logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredStreamingService.class);

	/**
	 * Receives every streaming call. The stream lookups in passMonitorToStream, getCurrentView and
	 * pushCurrentView also read its getStreams map.
	 */
	private final IStreamingService delegate;
	private final IStreamPublisher streamPublisher;
	/**
	 * Gates monitor creation in the four instrumented methods. When false, those methods still
	 * count calls and wrap exceptions but build no monitor.
	 */
	private boolean logging = false;
	/**
	 * Passed by value into each new monitor, so a change reaches only monitors created after it,
	 * as does logMemoryStats below.
	 */
	private boolean detailedLogging = false;
	private boolean logMemoryStats = false;

	/**
	 * Created per instance, so two wrappers never share counts. Its LongAdder counters let
	 * concurrent calls increment without locking.
	 */
	private final MonitoredStreamingServiceStatistics statistics;

	public MonitoredStreamingService(
			IStreamingService streamingService,
			IStreamPublisher streamPublisher) {
		this.delegate = streamingService;
		this.streamPublisher = streamPublisher;
		this.statistics = new MonitoredStreamingServiceStatistics();
	}

	/**
	 * Writes one WARN entry tagged with the streaming-service exception tag: the message with
	 * root-cause detail, a line separator, then the full stack. Every catch block in the
	 * instrumented methods calls it before rethrowing.
	 */
	public static void logException(Exception e) {
		LOGGER.warn("{} ExceptionMsg: {}, ExceptionStack:\r{}{}",
				IStreamingActionMonitor.StreamingServiceTags.STREAMING_SVC_EXCEPTION,
				LoggingUtils.getMessageWithRootCauseDetail(e),
				AActionMonitor.LINE_SEPARATOR,
				LoggingUtils.getExceptionStack(e));
	}

	/**
	 * Chooses the monitor class from the query's runtime type and either returns a monitor or
	 * throws IllegalArgumentException. streamId may be null, which is what createStream passes,
	 * since its stream does not exist yet.
	 */
	public static AActionResultMonitor<MonitoredStreamingResult> createQueryMonitor(
			IQuery<?> query,
			String streamingAction,
			String streamId,
			boolean logMemoryStats,
			boolean detailedLogging) {
		AActionResultMonitor<MonitoredStreamingResult> monitor = null;

		// Checks run in order and the first matching interface wins. Example: an
		// IMapGetAggregatesQuery fails the IMDXQuery and IGetAggregatesQuery checks and gets a
		// MapGetAggregatesQueryStreamingMonitor.
		if (query instanceof IMDXQuery) {
			monitor = new MdxQueryStreamingMonitor(
					(IMDXQuery) query,
					streamingAction,
					streamId,
					logMemoryStats,
					detailedLogging);
		} else if (query instanceof IGetAggregatesQuery) {
			monitor = new GetAggregatesQueryStreamingMonitor(
					(IGetAggregatesQuery) query,
					streamingAction,
					streamId,
					logMemoryStats,
					detailedLogging);
		} else if (query instanceof IMapGetAggregatesQuery) {
			monitor = new MapGetAggregatesQueryStreamingMonitor(
					(IMapGetAggregatesQuery) query,
					streamingAction,
					streamId,
					logMemoryStats,
					detailedLogging);
		} else if (query instanceof IDrillthroughQuery) {
			monitor = new DrillthroughQueryStreamingMonitor(
					(IDrillthroughQuery) query,
					streamingAction,
					streamId,
					logMemoryStats,
					detailedLogging);
		} else if (query instanceof IMDXDrillthroughQuery) {
			monitor = new MdxDrillthroughQueryStreamingMonitor(
					(IMDXDrillthroughQuery) query,
					streamingAction,
					streamId,
					logMemoryStats,
					detailedLogging);
		} else if (query instanceof IMapDrillthroughQuery) {
			monitor = new MapDrillthroughQueryStreamingMonitor(
					(IMapDrillthroughQuery) query,
					streamingAction,
					streamId,
					logMemoryStats,
					detailedLogging);
		} else if (query instanceof IDrillthroughHeadersQuery) {
			monitor = new DrillthroughHeadersQueryStreamingMonitor(
					(IDrillthroughHeadersQuery) query,
					streamingAction,
					streamId,
					logMemoryStats,
					detailedLogging);
		} else if (query instanceof IMDXDrillthroughHeadersQuery) {
			monitor = new MdxDrillthroughHeadersQueryStreamingMonitor(
					(IMDXDrillthroughHeadersQuery) query,
					streamingAction,
					streamId,
					logMemoryStats,
					detailedLogging);
		} else {
			// Always throws, so this method never reaches the return with a null monitor.
			onIllegalQueryType(query);
		}

		return monitor;
	}

	/**
	 * Shared by createQueryMonitor and the statistics recorders. It dereferences query to put its
	 * simple class name in the message.
	 */
	private static void onIllegalQueryType(IQuery<?> query) {
		throw new IllegalArgumentException(
				"Unexpected query type: " + query.getClass().getSimpleName());
	}

	/**
	 * Looks up the stream registered under streamId and, if it implements IMonitoredStream, gives
	 * it the monitor to stop later. It returns false for an unknown id or a plain stream, in which
	 * case the caller must stop the monitor itself.
	 */
	private boolean passMonitorToStream(AActionResultMonitor<MonitoredStreamingResult> monitor, String streamId) {
		IStream<?> stream = delegate.getStreams().get(streamId);
		if (stream instanceof IMonitoredStream) {
			((IMonitoredStream) stream).setMonitor(monitor);
			return true;
		}
		return false;
	}

	@Override
	public <R> void createStream(IQuery<R> query, IStreamProperties streamProperties) {
		// Counted as processed before anything else. This call throws IllegalArgumentException for
		// a query outside the three families, so such a query never reaches the delegate.
		statistics.recordStreamCreation(query);

		AActionResultMonitor<MonitoredStreamingResult> monitor = null;
		boolean passedMonitorToStream = false;
		if (this.logging) {
			monitor = createQueryMonitor(
					query,
					"createStream",
					null,
					this.logMemoryStats,
					this.detailedLogging);
		}

		if (this.logging && monitor != null) {
			// Started before the delegate call so the monitor's timing covers the stream creation.
			monitor.startAndLog(LOGGER);
			try {
				delegate.createStream(query, streamProperties);
				// The hand-off comes after the delegate returns because the id from
				// streamProperties names a stream that exists only once creation succeeds. If
				// creation throws, the flag stays false and the finally block stops the monitor.
				passedMonitorToStream = passMonitorToStream(monitor, streamProperties.getStreamId());
				// Success is counted only after both the delegate call and the hand-off return.
				statistics.recordSuccessfulStreamCreation(query);
			} catch (StreamingServiceException e) {
				MonitoredStreamingService.logException(e);
				// The exception is attached to the monitor before the finally block stops it.
				monitor.setException(e);
				throw e;
			} catch (final Exception e) {
				MonitoredStreamingService.logException(e);
				final StreamingServiceException ex = new StreamingServiceException(
						"Error during createStream",
						e);
				monitor.setException(ex);
				throw ex;
			} finally {
				// A stream that took the monitor is left to stop it; otherwise it is stopped here
				// on both success and failure.
				if (!passedMonitorToStream) {
					monitor.stopAndLog(LOGGER);
				}
			}
		} else {
			// Without logging, the same counting, logging and exception wrapping happen, just with
			// no monitor.
			try {
				delegate.createStream(query, streamProperties);
				statistics.recordSuccessfulStreamCreation(query);
			} catch (StreamingServiceException e) {
				MonitoredStreamingService.logException(e);
				throw e;
			} catch (final Exception e) {
				MonitoredStreamingService.logException(e);
				throw new StreamingServiceException(
						"Error during createStream",
						e);
			}
		}
	}

	@Override
	public Map<String, IStream<?>> getStreams() {
		return delegate.getStreams();
	}

	@Override
	public <R> void updateStreamQuery(String streamId, String queryId, IQuery<R> query) {
		// Counted as a processed update before delegation; a query of unknown type throws
		// IllegalArgumentException here.
		statistics.recordStreamUpdate(query);

		AActionResultMonitor<MonitoredStreamingResult> monitor = null;
		if (this.logging) {
			monitor = createQueryMonitor(
					query,
					"updateStreamQuery",
					streamId,
					this.logMemoryStats,
					this.detailedLogging);
		}

		if (this.logging && monitor != null) {
			monitor.startAndLog(LOGGER);
			// Unlike createStream, the hand-off happens before the delegate call because the
			// stream already exists under streamId. An unknown id yields false, and the monitor is
			// then stopped in finally.
			final boolean passedMonitorToStream = passMonitorToStream(monitor, streamId);
			try {
				delegate.updateStreamQuery(streamId, queryId, query);
				statistics.recordSuccessfulStreamUpdate(query);
			} catch (StreamingServiceException e) {
				MonitoredStreamingService.logException(e);
				monitor.setException(e);
				throw e;
			} catch (final Exception e) {
				MonitoredStreamingService.logException(e);
				final StreamingServiceException ex = new StreamingServiceException(
						String.format("Error during updateStreamQuery for stream %s", streamId),
						e);
				monitor.setException(ex);
				throw ex;
			} finally {
				if (!passedMonitorToStream) {
					monitor.stopAndLog(LOGGER);
				}
			}
		} else {
			try {
				delegate.updateStreamQuery(streamId, queryId, query);
				statistics.recordSuccessfulStreamUpdate(query);
			} catch (StreamingServiceException e) {
				MonitoredStreamingService.logException(e);
				throw e;
			} catch (final Exception e) {
				MonitoredStreamingService.logException(e);
				throw new StreamingServiceException(
						String.format("Error during updateStreamQuery for stream %s", streamId),
						e);
			}
		}
	}

	@Override
	public void updateStreamRanges(String streamId, String queryId, IAxisRanges<IRangeProperty> ranges) {
		// Forwarded with no counting, monitoring or exception wrapping.
		delegate.updateStreamRanges(streamId, queryId, ranges);
	}

	@Override
	public List<IStreamEvent> getCurrentView(String streamId) throws StreamingServiceException {
		// The query comes from the registered stream, not from the caller. An unknown id leaves
		// query null, so nothing is counted as processed and no monitor is built.
		IStream<?> stream = delegate.getStreams().get(streamId);
		IQuery<?> query = null;
		if( stream != null ) {
			query = stream.getQuery();
			statistics.recordStreamUpdate(query);
		}

		AActionResultMonitor<MonitoredStreamingResult> monitor = null;
		// The null check keeps createQueryMonitor from being given a missing query.
		if (this.logging && query != null) {
			monitor = createQueryMonitor(
					query,
					"getCurrentView",
					streamId,
					this.logMemoryStats,
					this.detailedLogging);
		}

		if (this.logging && monitor != null) {
			monitor.startAndLog(LOGGER);
			final boolean passedMonitorToStream = passMonitorToStream(monitor, streamId);
			try {
				final List<IStreamEvent> streamEvents = delegate.getCurrentView(streamId);
				// Counted in the same update counters that updateStreamQuery and pushCurrentView
				// use.
				statistics.recordSuccessfulStreamUpdate(query);
				return streamEvents;
			} catch (StreamingServiceException e) {
				MonitoredStreamingService.logException(e);
				monitor.setException(e);
				throw e;
			} catch (Exception e) {
				MonitoredStreamingService.logException(e);
				final StreamingServiceException ex = new StreamingServiceException(
						String.format("Error during getCurrentView for stream %s", streamId),
						e);
				monitor.setException(ex);
				throw ex;
			} finally {
				if (!passedMonitorToStream) {
					monitor.stopAndLog(LOGGER);
				}
			}
		} else {
			try {
				final List<IStreamEvent> streamEvents = delegate.getCurrentView(streamId);
				statistics.recordSuccessfulStreamUpdate(query);
				return streamEvents;
			} catch (StreamingServiceException e) {
				MonitoredStreamingService.logException(e);
				throw e;
			} catch (Exception e) {
				MonitoredStreamingService.logException(e);
				throw new StreamingServiceException(
						String.format("Error during getCurrentView for stream %s", streamId),
						e);
			}
		}
	}

	@Override
	public void pushCurrentView(String streamId) throws StreamingServiceException {

		// Reads the map through this class's getStreams, which returns the delegate's map, so the
		// lookup matches the one in getCurrentView.
		IStream<?> stream = getStreams().get(streamId);
		IQuery<?> query = null;
		if( stream != null ) {
			query = stream.getQuery();
			statistics.recordStreamUpdate(query);
		}

		AActionResultMonitor<MonitoredStreamingResult> monitor = null;
		if (this.logging && query != null) {
			monitor = createQueryMonitor(
					query,
					"pushCurrentView",
					streamId,
					this.logMemoryStats,
					this.detailedLogging);
		}

		if (this.logging && monitor != null) {
			monitor.startAndLog(LOGGER);
			// Same hand-off as getCurrentView: a monitored stream keeps the monitor and the
			// finally block leaves it running.
			final boolean passedMonitorToStream = passMonitorToStream(monitor, streamId);
			try {
				delegate.pushCurrentView(streamId);
				statistics.recordSuccessfulStreamUpdate(query);
			} catch (StreamingServiceException e) {
				MonitoredStreamingService.logException(e);
				monitor.setException(e);
				throw e;
			} catch (Exception e) {
				MonitoredStreamingService.logException(e);
				final StreamingServiceException ex = new StreamingServiceException(
						String.format("Error during pushCurrentView for stream %s", streamId),
						e);
				monitor.setException(ex);
				throw ex;
			} finally {
				if (!passedMonitorToStream) {
					monitor.stopAndLog(LOGGER);
				}
			}
		} else {
			try {
				delegate.pushCurrentView(streamId);
				statistics.recordSuccessfulStreamUpdate(query);
			} catch (StreamingServiceException e) {
				MonitoredStreamingService.logException(e);
				throw e;
			} catch (Exception e) {
				MonitoredStreamingService.logException(e);
				throw new StreamingServiceException(
						String.format("Error during pushCurrentView for stream %s", streamId),
						e);
			}
		}
	}

	/**
	 * Builds the JMX object name for this service from the fixed key StreamingService; it does not
	 * consult the delegate.
	 */
	public ObjectName getObjectName() {
		return AActionMonitor.createServiceObjectName("StreamingService");
	}

	@Override
	public void pauseStream(String streamId) {
		delegate.pauseStream(streamId);
	}

	@Override
	public void resumeStream(String streamId) {
		delegate.resumeStream(streamId);
	}

	@Override
	public void disposeStream(String streamId) {
		delegate.disposeStream(streamId);
	}

	@Override
	public void setMaxResultSize(int maxResultSize) {
		delegate.setMaxResultSize(maxResultSize);
	}

	/**
	 * Forwarded directly; this path is neither counted nor monitored.
	 */
	@Override
	public IAgent.State getState(String streamId) {
		return delegate.getState(streamId);
	}

	@Override
	public boolean isLogging() {
		return this.logging;
	}

	/**
	 * Takes effect on the next instrumented call. A call already running keeps the branch it chose
	 * when it read the flag.
	 */
	@Override
	public void setLogging(boolean logging) {
		this.logging = logging;
	}

	@Override
	public boolean isDetailedLogging() {
		return this.detailedLogging;
	}

	@Override
	public void setDetailedLogging(boolean detailedLogging) {
		this.detailedLogging = detailedLogging;
	}

	@Override
	public boolean isLogMemoryStats() {
		return this.logMemoryStats;
	}

	/**
	 * Read at the start of each instrumented call and passed to the monitor it creates.
	 */
	@Override
	public void setLogMemoryStats(boolean logMemoryStats) {
		this.logMemoryStats = logMemoryStats;
	}

	/**
	 * Spring exposes this as a read-only JMX attribute; the value is the sum of all six processed
	 * counters.
	 */
	@ManagedAttribute
	public long getProcessedStreamEventsTotalCount() {
		return statistics.getProcessedStreamEventsTotalCount();
	}

	/**
	 * Sum of the six successful counters. The gap to the processed total counts calls that failed
	 * or are still running.
	 */
	@ManagedAttribute
	public long getSuccessfulStreamEventsTotalCount() {
		return statistics.getSuccessfulStreamEventsTotalCount();
	}

	/**
	 * Reads a single counter, filled only by queries that pass isMdxQuery in the statistics class.
	 */
	@ManagedAttribute
	public long getProcessedMdxStreamCreationsCount() {
		return statistics.getProcessedMdxStreamCreationsCount();
	}

	@ManagedAttribute
	public long getSuccessfulMdxStreamCreationsCount() {
		return statistics.getSuccessfulMdxStreamCreationsCount();
	}

	@ManagedAttribute
	public long getProcessedMdxStreamUpdatesCount() {
		return statistics.getProcessedMdxStreamUpdatesCount();
	}

	@ManagedAttribute
	public long getSuccessfulMdxStreamUpdatesCount() {
		return statistics.getSuccessfulMdxStreamUpdatesCount();
	}

	/**
	 * Covers both plain and map get-aggregates queries.
	 */
	@ManagedAttribute
	public long getProcessedAggregateStreamCreationsCount() {
		return statistics.getProcessedAggregateStreamCreationsCount();
	}

	@ManagedAttribute
	public long getSuccessfulAggregateStreamCreationsCount() {
		return statistics.getSuccessfulAggregateStreamCreationsCount();
	}

	@ManagedAttribute
	public long getProcessedAggregateStreamUpdatesCount() {
		return statistics.getProcessedAggregateStreamUpdatesCount();
	}

	@ManagedAttribute
	public long getSuccessfulAggregateStreamUpdatesCount() {
		return statistics.getSuccessfulAggregateStreamUpdatesCount();
	}

	/**
	 * Covers all five drillthrough and drillthrough-headers query types.
	 */
	@ManagedAttribute
	public long getProcessedDtStreamCreationsCount() {
		return statistics.getProcessedDtStreamCreationsCount();
	}

	@ManagedAttribute
	public long getSuccessfulDtStreamCreationsCount() {
		return statistics.getSuccessfulDtStreamCreationsCount();
	}

	@ManagedAttribute
	public long getProcessedDtStreamUpdatesCount() {
		return statistics.getProcessedDtStreamUpdatesCount();
	}

	@ManagedAttribute
	public long getSuccessfulDtStreamUpdatesCount() {
		return statistics.getSuccessfulDtStreamUpdatesCount();
	}

	/**
	 * Counters of the stream creations and updates, per query type.
	 */
	protected static class MonitoredStreamingServiceStatistics {

		// MDX queries
		private final LongAdder processedMdxStreamCreationsCount = new LongAdder();
		/**
		 * Each family keeps four counters, processed and successful, for creations and for
		 * updates; processed ones grow before the delegate call and successful ones after it
		 * returns.
		 */
		private final LongAdder successfulMdxStreamCreationsCount = new LongAdder();
		private final LongAdder processedMdxStreamUpdatesCount = new LongAdder();
		private final LongAdder successfulMdxStreamUpdatesCount = new LongAdder();

		// GetAggregatesQuery & MapGetAggregatesQuery
		private final LongAdder processedAggregateStreamCreationsCount = new LongAdder();
		/**
		 * Both IGetAggregatesQuery and IMapGetAggregatesQuery increment this family's counters.
		 */
		private final LongAdder successfulAggregateStreamCreationsCount = new LongAdder();
		private final LongAdder processedAggregateStreamUpdatesCount = new LongAdder();
		private final LongAdder successfulAggregateStreamUpdatesCount = new LongAdder();

		// Drillthrough queries
		private final LongAdder processedDtStreamCreationsCount = new LongAdder();
		private final LongAdder successfulDtStreamCreationsCount = new LongAdder();
		private final LongAdder processedDtStreamUpdatesCount = new LongAdder();
		private final LongAdder successfulDtStreamUpdatesCount = new LongAdder();

		/**
		 * Every recorder makes the same three checks in order (MDX, aggregates, drillthrough) and
		 * the first match wins. Anything else throws IllegalArgumentException, which stops the
		 * caller before it delegates.
		 */
		protected void recordStreamCreation(IQuery<?> query) {
			if (isMdxQuery(query)) {
				processedMdxStreamCreationsCount.increment();
			} else if (isGetAggregateQuery(query)) {
				processedAggregateStreamCreationsCount.increment();
			} else if (isDrillthroughQuery(query)) {
				processedDtStreamCreationsCount.increment();
			} else {
				onIllegalQueryType(query);
			}
		}

		/**
		 * Called by createStream only after the delegate returned, so a failed creation raises the
		 * processed count alone.
		 */
		protected void recordSuccessfulStreamCreation(IQuery<?> query) {
			if (isMdxQuery(query)) {
				successfulMdxStreamCreationsCount.increment();
			} else if (isGetAggregateQuery(query)) {
				successfulAggregateStreamCreationsCount.increment();
			} else if (isDrillthroughQuery(query)) {
				successfulDtStreamCreationsCount.increment();
			} else {
				onIllegalQueryType(query);
			}
		}

		/**
		 * Shared by updateStreamQuery, getCurrentView and pushCurrentView, so these three
		 * operations feed one set of update counters per family.
		 */
		protected void recordStreamUpdate(IQuery<?> query) {
			if (isMdxQuery(query)) {
				processedMdxStreamUpdatesCount.increment();
			} else if (isGetAggregateQuery(query)) {
				processedAggregateStreamUpdatesCount.increment();
			} else if (isDrillthroughQuery(query)) {
				processedDtStreamUpdatesCount.increment();
			} else {
				onIllegalQueryType(query);
			}
		}

		protected void recordSuccessfulStreamUpdate(IQuery<?> query) {
			if (isMdxQuery(query)) {
				successfulMdxStreamUpdatesCount.increment();
			} else if (isGetAggregateQuery(query)) {
				successfulAggregateStreamUpdatesCount.increment();
			} else if (isDrillthroughQuery(query)) {
				successfulDtStreamUpdatesCount.increment();
			} else {
				onIllegalQueryType(query);
			}
		}

		private static boolean isMdxQuery(IQuery<?> query) {
			return query instanceof IMDXQuery;
		}

		/**
		 * Groups plain and map get-aggregates queries into one family.
		 */
		private static boolean isGetAggregateQuery(IQuery<?> query) {
			return query instanceof IGetAggregatesQuery || query instanceof IMapGetAggregatesQuery;
		}

		/**
		 * Five interfaces, including both headers queries, make up the drillthrough family.
		 */
		private static boolean isDrillthroughQuery(IQuery<?> query) {
			return query instanceof IDrillthroughQuery
					|| query instanceof IMDXDrillthroughQuery
					|| query instanceof IMapDrillthroughQuery
					|| query instanceof IDrillthroughHeadersQuery
					|| query instanceof IMDXDrillthroughHeadersQuery;
		}

		/**
		 * Reads each adder separately, so under concurrent increments the total is not a snapshot
		 * of one instant. Example: 3 MDX creations, 2 aggregate updates and 1 drillthrough
		 * creation give 3 + 2 + 1 = 6.
		 */
		protected long getProcessedStreamEventsTotalCount() {
			return processedMdxStreamCreationsCount.longValue()
					+ processedMdxStreamUpdatesCount.longValue()
					+ processedAggregateStreamCreationsCount.longValue()
					+ processedAggregateStreamUpdatesCount.longValue()
					+ processedDtStreamCreationsCount.longValue()
					+ processedDtStreamUpdatesCount.longValue();
		}

		/**
		 * Same summation over the successful counters, read one adder at a time.
		 */
		protected long getSuccessfulStreamEventsTotalCount() {
			return successfulMdxStreamCreationsCount.longValue()
					+ successfulMdxStreamUpdatesCount.longValue()
					+ successfulAggregateStreamCreationsCount.longValue()
					+ successfulAggregateStreamUpdatesCount.longValue()
					+ successfulDtStreamCreationsCount.longValue()
					+ successfulDtStreamUpdatesCount.longValue();
		}

		protected long getProcessedMdxStreamCreationsCount() {
			return processedMdxStreamCreationsCount.longValue();
		}

		protected long getSuccessfulMdxStreamCreationsCount() {
			return successfulMdxStreamCreationsCount.longValue();
		}

		protected long getProcessedMdxStreamUpdatesCount() {
			return processedMdxStreamUpdatesCount.longValue();
		}

		protected long getSuccessfulMdxStreamUpdatesCount() {
			return successfulMdxStreamUpdatesCount.longValue();
		}

		protected long getProcessedAggregateStreamCreationsCount() {
			return processedAggregateStreamCreationsCount.longValue();
		}

		protected long getSuccessfulAggregateStreamCreationsCount() {
			return successfulAggregateStreamCreationsCount.longValue();
		}

		protected long getProcessedAggregateStreamUpdatesCount() {
			return processedAggregateStreamUpdatesCount.longValue();
		}

		protected long getSuccessfulAggregateStreamUpdatesCount() {
			return successfulAggregateStreamUpdatesCount.longValue();
		}

		protected long getProcessedDtStreamCreationsCount() {
			return processedDtStreamCreationsCount.longValue();
		}

		protected long getSuccessfulDtStreamCreationsCount() {
			return successfulDtStreamCreationsCount.longValue();
		}

		/**
		 * Counts drillthrough-family updates arriving through any of the three update paths.
		 */
		protected long getProcessedDtStreamUpdatesCount() {
			return processedDtStreamUpdatesCount.longValue();
		}

		protected long getSuccessfulDtStreamUpdatesCount() {
			return successfulDtStreamUpdatesCount.longValue();
		}
	}

}
