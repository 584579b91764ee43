/*
 * An MDX stream, registered as the "MDX" plugin value of IStream, that adds monitoring and
 * structured logging around the base stream's behaviour. It keeps a whitespace-normalized copy of
 * the query and an id computed from it, recomputes both whenever the query changes, and tags every
 * publish and state-transition log line with them. A monitor supplied through setMonitor receives
 * either the result of the next view update (cell set, last publish size, listener count) or the
 * published failure, and is then stopped, logged and cleared, so each monitor reports one outcome.
 * The publisher must be a MonitoredStreamPublisher, because publish sizes and listener counts are
 * read from it.
 */
package com.ixdaro.apm.pivot.webservices.core.impl;

import com.ixdaro.apm.logging.impl.LoggingUtils;
import com.ixdaro.apm.pivot.monitoring.impl.AActionResultMonitor;
import com.ixdaro.apm.pivot.monitoring.impl.QueryExecutorMonitor;
import com.ixdaro.apm.pivot.webservices.core.IMonitoredStream;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.spring.websocket.impl.MonitoredStreamPublisher;
import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.biz.pivot.streaming.ICellEvent;
import com.quartetfs.biz.pivot.streaming.ICellSetEvent;
import com.quartetfs.biz.pivot.streaming.impl.MdxStream;
import com.quartetfs.fwk.AgentException;
import com.quartetfs.fwk.IAgent;
import com.quartetfs.fwk.QuartetExtendedPluginValue;
import com.quartetfs.fwk.query.IQuery;
import com.quartetfs.pivot.mdx.result.impl.MdxCellSet;
import com.quartetfs.tech.streaming.IFailureEvent;
import com.quartetfs.tech.streaming.IStream;
import com.quartetfs.tech.streaming.IStreamEvent;
import com.quartetfs.tech.streaming.IStreamProperties;
import com.quartetfs.tech.streaming.IStreamPublisher;
import com.quartetfs.tech.streaming.impl.FailureEvent;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;

import net.logstash.logback.argument.StructuredArguments;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@QuartetExtendedPluginValue(intf = IStream.class, key = "MDX")
public class MonitoredMdxStream extends MdxStream implements IMonitoredStream {

  /**
   * Instance logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredMdxStream.class);

  /**
   * Values for the event_type structured argument: PUBLISHED goes on every publish log line, the
   * other three on the log line of the matching state transition.
   */
  private static final String EVENT_MDX_STREAM_PUBLISHED = "MDX_STREAM_PUBLISHED";
  private static final String EVENT_MDX_STREAM_STARTED   = "MDX_STREAM_STARTED";
  private static final String EVENT_MDX_STREAM_PAUSED    = "MDX_STREAM_PAUSED";
  private static final String EVENT_MDX_STREAM_STOPPED   = "MDX_STREAM_STOPPED";

  /**
   * The current monitor
   */
  protected transient AActionResultMonitor<MonitoredStreamingResult> monitor = null;

  /**
   * Normalized query String.
   */
  protected String apmQueryString;

  /**
   * Identifier of the query (for logs)
   */
  protected String apmQueryId;

  /**
   * Constructor
   *
   * @param mdxQuery
   * @param properties
   * @param publisher
   */
  public MonitoredMdxStream(IMDXQuery mdxQuery, IStreamProperties properties, IStreamPublisher publisher) {
    super(mdxQuery, properties, publisher);

    // Checked after the base constructor has stored the publisher; the later casts of publisher to
    // MonitoredStreamPublisher in updateView and publish rely on this check.
    if (!(publisher instanceof MonitoredStreamPublisher)) {
      throw new IxdaRoRuntimeException("Expecting a publisher instance of " + MonitoredStreamPublisher.class.getName());
    }

    // Reads the query through the inherited field set by the base constructor. normalizeSpace
    // trims and collapses whitespace runs, so "SELECT  x\n FROM y" becomes "SELECT x FROM y", and
    // the id is computed from this normalized form rather than the raw text.
    apmQueryString = StringUtils.normalizeSpace(((IMDXQuery) this.query).getContent());
    apmQueryId     = QueryExecutorMonitor.calculateQueryId(apmQueryString);
  }

  @Override
  protected void updateView(MdxCellSet cellset, boolean getCellsOnly, String queryId) {
    // The base class updates the view first; the result then takes the publisher's last publish
    // size for this stream's publication domain, or -1 when none is available, plus the current
    // listener count.
    super.updateView(cellset, getCellsOnly, queryId);
    final String publicationDomain = streamProperties.getPublicationDomain();
    final MonitoredStreamPublisher apmPublisher = (MonitoredStreamPublisher) publisher;
    final MonitoredStreamingResult result = new MonitoredStreamingResult(
      cellset,
      apmPublisher.getLastPublishSize(publicationDomain).orElse(-1L),
      apmPublisher.getNumberOfListeners(publicationDomain));

    // With no monitor set the result is dropped; stopMonitor is still called and does nothing in
    // that case.
    if (this.monitor != null) {
      this.monitor.setResult(result);
    }
    stopMonitor();
  }

  /**
   * {@inheritDoc}
   *
   * @see com.quartetfs.biz.pivot.streaming.impl.MdxStream#changeQuery(java.lang.String,
   *      com.quartetfs.fwk.query.IQuery)
   */
  @Override
  protected IMDXQuery changeQuery(final String queryId, final IMDXQuery query) {
    // Both fields are updated before delegating, so they already describe the new query while the
    // base class handles the change.
    this.apmQueryString = StringUtils.normalizeSpace(query.getContent());
    this.apmQueryId     = QueryExecutorMonitor.calculateQueryId(this.apmQueryString);
    return super.changeQuery(queryId, query);
  }

  @Override
  protected void publishFailureForQueryId(String queryId, Throwable t) {
    // The failure is published first; only a monitor that is currently set receives the exception
    // and is then stopped and logged, and the result path in updateView is not used for that
    // outcome.
    super.publishFailureForQueryId(queryId, t);
    if (this.monitor != null) {
      this.monitor.setException(t);
      stopMonitor();
    }
  }

  @Override
  public synchronized void setMonitor(AActionResultMonitor<MonitoredStreamingResult> monitor) {
    this.monitor = monitor;
  }

  /**
   * Nulling the field after stopAndLog means a second call, or a later updateView, finds no
   * monitor and logs nothing again.
   */
  @Override
  public synchronized void stopMonitor() {
    if (this.monitor != null) {
      this.monitor.stopAndLog(LOGGER);
      this.monitor = null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void publish(final IStreamEvent event) {

    // Force traceId in exception
    String rootCauseMsg = null;
    // For a failure, the cause chain is followed to its innermost FailureEvent, whose original
    // message is kept for the log line and whose published message gets the current trace id
    // appended, e.g. "Timeout" becomes "Timeout [<traceId>]". Outer events keep their messages;
    // each cause is cast to FailureEvent.
    if (event instanceof IFailureEvent) {
      final SpanContext spanContext = Span.current().getSpanContext();
      if (spanContext != null) {
        FailureEvent fe = (FailureEvent) event;
        while (fe.getCause() != null)
          fe = (FailureEvent) fe.getCause();
        rootCauseMsg = fe.getMessage();
        fe.setMessage(String.format("%s [%s]", fe.getMessage(), spanContext.getTraceId()));
      }
    }

    super.publish(event);
    // The size lookup and the per-type log lines are only computed when INFO is enabled; the size
    // is -1 when the publisher has none for the domain.
    if (LOGGER.isInfoEnabled()) {
      final String pubDomain = streamProperties.getPublicationDomain();
      final long replySize = ((MonitoredStreamPublisher) publisher).getLastPublishSize(pubDomain).orElse(-1L);
      // ICellEvent is tested before ICellSetEvent, so an event implementing both is logged as a
      // CellEvent; a null cell collection is logged as a count of 0.
      if (event instanceof ICellEvent) {
        final ICellEvent csEvent = (ICellEvent) event;
        LOGGER.info(
          "[{}] Published CellEvent[streamId={}, epoch={}, cellCount={}], TotalReplySize: {}({})), queryId=[{}], query=[{}]",
          StructuredArguments.value("event_type", EVENT_MDX_STREAM_PUBLISHED),
          csEvent.getStreamId(),
          csEvent.getEpoch(),
          StructuredArguments.value("stream_cell_size", csEvent.getCells() != null ? csEvent.getCells().size() : 0),
          LoggingUtils.getSizeDesc(replySize),
          StructuredArguments.value("stream_total_reply_size", replySize),
          StructuredArguments.value("query_id", apmQueryId),
          StructuredArguments.value("query", apmQueryString));
      } else if (event instanceof ICellSetEvent) {
        final ICellSetEvent csEvent = (ICellSetEvent) event;
        LOGGER.info(
          "[{}] Published CellSetEvent[streamId={}, epoch={}, cellCount={}], TotalReplySize: {}({})), queryId=[{}], query=[{}]",
          StructuredArguments.value("event_type", EVENT_MDX_STREAM_PUBLISHED),
          csEvent.getStreamId(),
          csEvent.getEpoch(),
          StructuredArguments.value("stream_cell_size", csEvent.getCellSet().getCells() != null ? csEvent.getCellSet().getCells().size() : 0),
          LoggingUtils.getSizeDesc(replySize),
          StructuredArguments.value("stream_total_reply_size", replySize),
          StructuredArguments.value("query_id", apmQueryId),
          StructuredArguments.value("query", apmQueryString));
      } else if (event instanceof IFailureEvent) {
        // rootCauseMsg stays null here when there was no span context, since the message was only
        // captured in that branch.
        final IFailureEvent failureEvent = (IFailureEvent) event;
        LOGGER.info(
          "[{}] Published FailureEvent[streamId={}, type={}, rootCauseMsg={}], TotalReplySize: {}({})), queryId=[{}], query=[{}]",
          StructuredArguments.value("event_type", EVENT_MDX_STREAM_PUBLISHED),
          failureEvent.getStreamId(),
          failureEvent.getErrorClass(),
          rootCauseMsg,
          LoggingUtils.getSizeDesc(replySize),
          StructuredArguments.value("stream_total_reply_size", replySize),
          StructuredArguments.value("query_id", apmQueryId),
          StructuredArguments.value("query", apmQueryString));
      } else {
        // Any other event type is logged through its own string form, without a cell count.
        LOGGER.info(
          "[{}] Published {}, TotalReplySize: {}({})), queryId=[{}], query=[{}]",
          StructuredArguments.value("event_type", EVENT_MDX_STREAM_PUBLISHED),
          event,
          LoggingUtils.getSizeDesc(replySize),
          StructuredArguments.value("stream_total_reply_size", replySize),
          StructuredArguments.value("query_id", apmQueryId),
          StructuredArguments.value("query", apmQueryString));
      }
    }
  }

  @Override
  protected void transitionState(IAgent.ITransition onTransition, IAgent.State state, IAgent.State... expectedStates) throws AgentException {
    // The log line is written only after the base transition succeeds; if it throws AgentException
    // nothing is logged.
    super.transitionState(onTransition, state, expectedStates);

    // Without a query there is no query id or text to report, so no transition is logged.
    if (query == null) {
      return;
    }

    if (state == IAgent.State.STARTED) {
      getStreamId();
      LOGGER.info(
        "[{}] Started MonitoredMDXStream[streamId={}, queryId=[{}], query=[{}]",
        StructuredArguments.value("event_type", EVENT_MDX_STREAM_STARTED),
        getStreamId(),
        StructuredArguments.value("query_id", apmQueryId),
        StructuredArguments.value("query", apmQueryString));
    } else if (state == IAgent.State.PAUSED) {
      LOGGER.info(
        "[{}] Paused MonitoredMDXStream[streamId={}, queryId=[{}], query=[{}]",
        StructuredArguments.value("event_type", EVENT_MDX_STREAM_PAUSED),
        getStreamId(),
        StructuredArguments.value("query_id", apmQueryId),
        StructuredArguments.value("query", apmQueryString));
    } else if (state == IAgent.State.STOPPED) {
      LOGGER.info(
        "[{}] Stopped MonitoredMDXStream[streamId={}, queryId=[{}], query=[{}]",
        StructuredArguments.value("event_type", EVENT_MDX_STREAM_STOPPED),
        getStreamId(),
        StructuredArguments.value("query_id", apmQueryId),
        StructuredArguments.value("query", apmQueryString));
    }
  }
}
