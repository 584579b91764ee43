/*
 * Wraps the Netty cluster messenger so that distributed broadcasts are logged through SLF4J with
 * logstash structured arguments, adding event types, source and target addresses, timings and
 * reply sizes on top of the parent behaviour. Outgoing synchronous and asynchronous sends install
 * the message's security context, stamp this node's address on the message, log the send and
 * delegate to the parent. Answers to asynchronous sends are logged afterwards by
 * logFutureMessageAnswer. Incoming query messages are logged in handleAsync when processing starts
 * and ends, and the security manager used throughout comes from the overridden factory.
 */
package com.ixdaro.apm.messenger.impl;

import static com.ixdaro.apm.logging.impl.LoggingUtils.getMessageWithRootCauseDetail;
import static net.logstash.logback.argument.StructuredArguments.value;

import com.ixdaro.apm.logging.impl.LoggingUtils;
import com.ixdaro.apm.pivot.query.impl.QueryMonitoringHelper;
import com.selsaren.distribution.impl.MessengerUtil;
import com.selsaren.distribution.security.IAuthenticatedBroadcastMessage;
import com.selsaren.distribution.security.IDistributedSecurityManager;
import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.messenger.impl.CompletableFutureMessageAnswer;
import com.selsaren.messenger.impl.NettyMessenger;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.impl.AQueryBroadcastMessage;
import com.selsaren.pivot.impl.DataNodeManager;
import com.selsaren.query.impl.RetrieveAggregatesMessage;
import com.quartetfs.biz.pivot.IVersionProvider;
import com.quartetfs.biz.pivot.cellset.IAggregatesRetrievalResultTransporter;
import com.quartetfs.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResultTransporter;
import com.quartetfs.biz.pivot.definitions.IClusterDefinition;
import com.quartetfs.fwk.QuartetExtendedPluginValue;
import com.quartetfs.fwk.Registry;
import com.quartetfs.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * {@link NettyMessenger} that reports a lot of the messages exchanges to SLF4J (time duration,
 * produced objet size...).
 */
@QuartetExtendedPluginValue(intf = IDistributedMessenger.class, key = "NETTY")
public class LogNettyMessenger extends NettyMessenger {

  private static final Logger LOGGER = LoggerFactory.getLogger(LogNettyMessenger.class);

  /**
   * Status labels reported in the netty_status field of the completion line of an asynchronous
   * send; UNKNOWN is kept when none of the state checks on the future matches.
   */
  private static final String STATUS_UNKNOWN = "UNKNOWN";
  private static final String STATUS_DONE = "DONE";
  private static final String STATUS_EXCEPTION = "EXCEPTION";
  private static final String STATUS_CANCELLED = "CANNCELED";

  /**
   * Netty human readable address format in logs.
   *
   * @see #getFormattedAddress(String)
   */
  private static final String FROM_ADDRESS_FORMAT = "[%s]";

  /**
   * Values of the event_type structured argument, so log consumers can separate sends, receipts,
   * per-node debug details and remote request start and completion without parsing the message
   * text.
   */
  private static final String EVENT_NETTY_MSG_SEND = "NETTY_MSG_SEND";
  private static final String EVENT_NETTY_MSG_RECV = "NETTY_MSG_RECV";
  private static final String EVENT_NETTY_MSG = "NETTY_MSG";
  private static final String EVENT_NETTY_MSG_REQ_START = "NETTY_MSG_REQ_START";
  private static final String EVENT_NETTY_MSG_REQ_COMPLETED = "NETTY_MSG_REQ_COMPLETED";
  private static final String EVENT_NETTY_MSG_REQ = "NETTY_MSG_REQ";

  /**
   * Only forwards its arguments to the NettyMessenger constructor; all logging is added by the
   * overrides below.
   */
  public LogNettyMessenger(
      DataNodeManager.CubeEndPointInfo endPointInfo,
      IVersionProvider versionProvider,
      IClusterDefinition clusterDefinition,
      String nodeType) {
    super(endPointInfo, versionProvider, clusterDefinition, nodeType);
  }

  /**
   * Logs the send, delegates the blocking call to the parent, then logs either the answer or the
   * failure before rethrowing it, so callers get the same result or exception as from the parent.
   */
  @Override
  public <AnswerT, OutputT> OutputT sendMessage(
      IBroadcastMessage<AnswerT, OutputT, ?> message, Collection<String> addresses, long timeout)
      throws Exception {
    // Authenticate the context
    boolean authenticated = false;
    // An authenticated message carries a security context that is installed through the security
    // manager for the duration of the send; the flag makes the finally block clear only a context
    // this method set.
    if (message instanceof IAuthenticatedBroadcastMessage) {
      this.securityManager.authenticate((IAuthenticatedBroadcastMessage) message);
      authenticated = true;
    }

    // Spring's isEmpty covers both null and empty collections, so a missing target list logs as
    // [none]; otherwise the collection's own toString is used, for example [nodeA, nodeB] for a
    // list.
    final String toAddressesString =
        CollectionUtils.isEmpty(addresses) ? "[none]" : addresses.toString();
    final String address = this.getAddressAsString();
    // The sender's address is stored on the message itself, which is how handleAsync on the
    // receiving node can log where the message came from.
    message.setBroadcastingAddress(address);
    // Rendered once after the address is set and reused, so the send and receive entries show the
    // same text for the message.
    final String messageAsString = message.toString();
    LOGGER.info(
        "[{}] Sending sync message {} broadcasted from {} to {}",
        value("event_type", EVENT_NETTY_MSG_SEND),
        messageAsString,
        value("netty_from", this.getFormattedAddress(address)),
        value("netty_to", toAddressesString));

    try {
      final OutputT output = super.sendMessage(message, addresses, timeout);

      LOGGER.info(
          "[{}] Received answer for message {} broadcasted from {} to {}",
          value("event_type", EVENT_NETTY_MSG_RECV),
          messageAsString,
          value("netty_from", this.getFormattedAddress(address)),
          value("netty_to", toAddressesString));

      return output;
    } catch (Throwable t) {
      // Catching Throwable means errors are logged as well as exceptions; the root cause detail
      // goes into the text at info level.
      LOGGER.info(
          "[{}] Received exception for message {} broadcasted from {} to {}: {}",
          value("event_type", EVENT_NETTY_MSG_RECV),
          messageAsString,
          value("netty_from", this.getFormattedAddress(address)),
          value("netty_to", toAddressesString),
          LoggingUtils.getMessageWithRootCauseDetail(t));
      // The failure reaches the caller unchanged, and the finally block still clears the security
      // context.
      throw t;
    } finally {
      if (authenticated) {
        // Clear the context
        this.securityManager.clearSecurity();
      }
    }
  }

  /**
   * Same authentication and send logging as sendMessage, but the answer is logged later by a
   * completion callback registered on the returned future.
   */
  @Override
  public <AnswerT, OutputT> CompletableFutureMessageAnswer<AnswerT, OutputT>
      sendMessageAsynchronously(
          IBroadcastMessage<AnswerT, OutputT, ?> message,
          Collection<String> addresses,
          long timeout) {
    // Authenticate the context
    boolean authenticated = false;
    if (message instanceof IAuthenticatedBroadcastMessage) {
      this.securityManager.authenticate((IAuthenticatedBroadcastMessage) message);
      authenticated = true;
    }

    final String toAddressesString =
        CollectionUtils.isEmpty(addresses) ? "[none]" : addresses.toString();
    // Unlike sendMessage, the message object itself is handed to the logger, so its toString runs
    // only when the info line is actually written.
    message.setBroadcastingAddress(this.getAddressAsString());
    LOGGER.info(
        "[{}] Sending async message {} broadcasted from {} to {}",
        value("event_type", EVENT_NETTY_MSG_SEND),
        message,
        value("netty_from", this.getFormattedAddress(this.getAddressAsString())),
        value("netty_to", toAddressesString));

    CompletableFutureMessageAnswer<AnswerT, OutputT> future;
    try {
      future = super.sendMessageAsynchronously(message, addresses, timeout);
      // The callback runs once the future completes, which can be after the finally block below
      // has cleared the security context; logFutureMessageAnswer therefore authenticates again
      // from the message held by the future.
      future.whenComplete((r, t) -> logFutureMessageAnswer(future, t));
    } finally {
      // If the parent send throws, the exception propagates after the context is cleared, with
      // only the send line logged and no callback registered.
      if (authenticated) {
        // Clear the context
        this.securityManager.clearSecurity();
      }
    }

    return future;
  }

  /**
   * Builds the report for a completed asynchronous send from the future: it records the reply size
   * for the current root query, at debug level lists per-address results, exceptions and unknown
   * results, then writes one info summary or one warning. Here t is the throwable passed by
   * whenComplete, null on normal completion.
   */
  protected <AnswerT, OutputT> void logFutureMessageAnswer(
      CompletableFutureMessageAnswer<AnswerT, OutputT> future, Throwable t) {
    final IBroadcastMessage<AnswerT, OutputT, ?> processingMessage =
        future.getProcessingMessage();
    final String broadcastingAddress = processingMessage.getBroadcastingAddress();
    boolean authenticated = false;
    // The sending method has already cleared its own context, so the message's context is
    // installed again here and cleared in the finally block.
    if (processingMessage instanceof IAuthenticatedBroadcastMessage) {
      this.securityManager.authenticate((IAuthenticatedBroadcastMessage) processingMessage);
      authenticated = true;
    }
    final String messageAsString = processingMessage.toString();
    // Targets come from the future rather than the original argument, so the log shows the
    // addresses the future tracks.
    final Set<IAddress> addresses = future.getAddresses();
    final String toAddressesString =
        CollectionUtils.isEmpty(addresses) ? "[none]" : addresses.toString();
    try {
      // Recorded before any logging and whatever the log level or t, so query monitoring gets the
      // reply size even when the debug block is skipped.
      QueryMonitoringHelper.getInstance().recordCurrentRootQueryReplySize(future.getReplySize());
      if (LOGGER.isDebugEnabled()) {
        final Iterator<Map.Entry<IAddress, IBroadcastResult<AnswerT>>> resultsIterator =
            future.resultsIterator();
        final Map<IAddress, String> results = new HashMap<>();
        // Each of the three debug sections writes a line only when its iterator has at least one
        // entry, so empty categories produce nothing.
        if (resultsIterator.hasNext()) {
          while (resultsIterator.hasNext()) {
            final Map.Entry<IAddress, IBroadcastResult<AnswerT>> entry = resultsIterator.next();
            final IBroadcastResult<AnswerT> broadcastResult = entry.getValue();
            // Each target maps to its own execution time and data size; being a HashMap, the
            // entries print in no fixed order.
            results.put(
                entry.getKey(),
                String.format(
                    "[executionTime=%s, size=%s]",
                    MessageUtil.printTime(broadcastResult.getExecutionTime()),
                    MessageUtil.printDataSize(broadcastResult.getLength())));
          }
          LOGGER.debug(
              "[{}] \tResults given for message {} broadcasted from {} to {}: [{}]",
              value("event_type", EVENT_NETTY_MSG),
              messageAsString,
              value("netty_from", this.getFormattedAddress(broadcastingAddress)),
              value("netty_to", toAddressesString),
              results);
        }

        final Iterator<Map.Entry<IAddress, Throwable>> exceptionsIterator =
            future.exceptionsIterator();
        final Map<IAddress, String> exceptions = new HashMap<>();
        if (exceptionsIterator.hasNext()) {
          while (exceptionsIterator.hasNext()) {
            final Map.Entry<IAddress, Throwable> entry = exceptionsIterator.next();
            exceptions.put(
                entry.getKey(),
                "exceptionMessage=" + getMessageWithRootCauseDetail(entry.getValue()));
          }
          LOGGER.debug(
              "[{}] \tExceptions given for message {} broadcasted from {} to {}: [{}]",
              value("event_type", EVENT_NETTY_MSG),
              messageAsString,
              value("netty_from", this.getFormattedAddress(broadcastingAddress)),
              value("netty_to", toAddressesString),
              exceptions);
        }

        // Unknown results carry no value to print, so only their addresses are collected into a
        // list.
        final Iterator<IAddress> unknownResultsIterator = future.unknownResultsIterator();
        final List<IAddress> unknownResults = new ArrayList<>();
        if (unknownResultsIterator.hasNext()) {
          while (unknownResultsIterator.hasNext()) {
            unknownResults.add(unknownResultsIterator.next());
          }
          LOGGER.debug(
              "[{}] \tUnknown results given for message {} broadcasted from {} to {}: {}",
              value("event_type", EVENT_NETTY_MSG),
              messageAsString,
              value("netty_from", this.getFormattedAddress(broadcastingAddress)),
              value("netty_to", toAddressesString),
              unknownResults);
        }
      }
      if (t == null) {
        String status = STATUS_UNKNOWN;
        if (future.isDone()) {
          status = STATUS_DONE;
        } else if (future.isCompletedExceptionally()) {
          status = STATUS_EXCEPTION;
        } else if (future.isCancelled()) {
          status = STATUS_CANCELLED;
        }
        // The guard avoids computing the formatted times and size text when info logging is off;
        // each timing appears twice, as readable text and as a raw structured field.
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(
              "[{}] Finished processing the answer for message {} broadcasted from {} to {}: [status={}, executionTime={} ({}), processingTime={} ({}), broadcastingTime={} ({}), replySize={} ({})] (relatedQueryId={})",
              value("event_type", EVENT_NETTY_MSG_RECV),
              messageAsString,
              value("netty_from", this.getFormattedAddress(broadcastingAddress)),
              value("netty_to", toAddressesString),
              value("netty_status", status),
              MessageUtil.printTime(future.getExecutionDuration()),
              value("netty_execution_time", future.getExecutionDuration()),
              MessageUtil.printTime(future.getProcessingTime()),
              value("netty_processing_time", future.getProcessingTime()),
              MessageUtil.printTime(future.getBroadcastingTime()),
              value("netty_broadcasting_time", future.getBroadcastingTime()),
              LoggingUtils.getSizeDesc(future.getReplySize()),
              value("netty_reply_size", future.getReplySize()),
              value("query_id", QueryMonitoringHelper.getInstance().getCurrentRootQueryId()));
        }
      } else {
        // A non-null t means the future completed with a failure; the throwable is also passed as
        // the last argument so SLF4J prints its stack trace.
        LOGGER.warn(
            "[{}] Exception occurred before the processing of the answer for message {} broadcasted from {} to {}: {}",
            value("event_type", EVENT_NETTY_MSG_RECV),
            messageAsString,
            value("netty_from", this.getFormattedAddress(broadcastingAddress)),
            value("netty_to", toAddressesString),
            getMessageWithRootCauseDetail(t),
            t);
      }
    } finally {
      if (authenticated) {
        // Clear the context
        this.securityManager.clearSecurity();
      }
    }
  }

  /**
   * Processes a message received from another node and, for query broadcast messages only, logs
   * the start and end of local execution; other message types run without these lines. The stage
   * returned is the one from executeMessageAsync, with the logging callback attached beside it.
   */
  public <T> CompletionStage<IBroadcastResult<T>> handleAsync(Object msg) throws Exception {
    @SuppressWarnings("unchecked")
    final IBroadcastMessage<T, ?, ?> message = (IBroadcastMessage<T, ?, ?>) msg;
    final String address = this.getAddressAsString();
    try {
      // The from address is the one the sender stamped on the message; the to address is this
      // node's own.
      if (message instanceof AQueryBroadcastMessage) {
        LOGGER.info(
            "[{}] Start processing the remote message {} broadcasted from {} to {}",
            value("event_type", EVENT_NETTY_MSG_REQ_START),
            message,
            value("netty_from", this.getFormattedAddress(message.getBroadcastingAddress())),
            value("netty_to", this.getFormattedAddress(address)));
      }
      final CompletionStage<IBroadcastResult<T>> future = this.executeMessageAsync(message);
      if (message instanceof AQueryBroadcastMessage) {
        future.whenComplete(
            (r, t) -> {
              final String broadcastingAddress = message.getBroadcastingAddress();
              if (t == null) {
                // On success, the node that produced the answer is read from the result itself
                // rather than from this messenger.
                final String remoteAddress = r.getRemoteAddress().toString();
                // Aggregate retrieval answers are inspected to count point results as the sum of
                // all result transporter sizes, so transporters of sizes 3 and 5 give
                // nbPointResults=8; a null answer or null transporter list counts as 0.
                if (message instanceof RetrieveAggregatesMessage) {
                  final ScopedAggregatesRetrievalResultTransporter result =
                      (ScopedAggregatesRetrievalResultTransporter) r.getAnswer();
                  final List<? extends IAggregatesRetrievalResultTransporter> resultTransporters =
                      result != null ? result.getResultTransporters() : null;
                  long nbPointResults = 0;
                  if (resultTransporters != null) {
                    for (IAggregatesRetrievalResultTransporter resultTransporter :
                        resultTransporters) {
                      nbPointResults += resultTransporter.size();
                      // Per-location logging is limited to debug level since it writes one line
                      // per point result location.
                      if (LOGGER.isDebugEnabled()) {
                        resultTransporter.forEachLocation(
                            (location, rowId) -> {
                              LOGGER.debug(
                                  "[{}] Point Result received for remote message {} broadcasted from {} to {}: {}",
                                  value("event_type", EVENT_NETTY_MSG_REQ),
                                  msg,
                                  value("netty_from", this.getFormattedAddress(broadcastingAddress)),
                                  value("netty_to", this.getFormattedAddress(remoteAddress)),
                                  location);
                              return true;
                            });
                      }
                    }
                  }

                  LOGGER.info(
                      "[{}] Finished processing the remote message {} broadcasted from {} to {}: [executionTime={} ({}), nbPointResults={}]",
                      value("event_type", EVENT_NETTY_MSG_REQ_COMPLETED),
                      message,
                      value("netty_from", this.getFormattedAddress(broadcastingAddress)),
                      value("netty_to", this.getFormattedAddress(remoteAddress)),
                      MessageUtil.printTime(r.getExecutionTime()),
                      value("netty_execution_time", r.getExecutionTime()),
                      value("netty_nb_point_results", nbPointResults));
                } else {
                  LOGGER.info(
                      "[{}] Finished processing the remote message {} broadcasted from {} to {}: [executionTime={} ({})]",
                      value("event_type", EVENT_NETTY_MSG_REQ_COMPLETED),
                      message,
                      value("netty_from", this.getFormattedAddress(broadcastingAddress)),
                      value("netty_to", this.getFormattedAddress(remoteAddress)),
                      MessageUtil.printTime(r.getExecutionTime()),
                      value("netty_execution_time", r.getExecutionTime()));
                }
              } else {
                // On failure there is no result to read a remote address from, so the to address
                // falls back to this node's own address.
                LOGGER.warn(
                    "[{}] Exception encountered while processing the remote message {} broadcasted from {} to {}: {}",
                    value("event_type", EVENT_NETTY_MSG_REQ_COMPLETED),
                    message,
                    value("netty_from", this.getFormattedAddress(broadcastingAddress)),
                    value("netty_to", this.getFormattedAddress(address)),
                    getMessageWithRootCauseDetail(t),
                    t);
              }
            });
      }
      return future;
    } catch (Exception e) {
      // Failures thrown directly by executeMessageAsync, rather than through the returned stage,
      // are logged here for every message type and rethrown; the from address falls back to ? when
      // the message is null.
      final String broadcastingAddress = message != null ? message.getBroadcastingAddress() : "?";
      LOGGER.warn(
          "[{}] Exception encountered while executing the remote message {} broadcasted from {} to {}",
          value("event_type", EVENT_NETTY_MSG_REQ_COMPLETED),
          message,
          value("netty_from", this.getFormattedAddress(broadcastingAddress)),
          value("netty_to", this.getFormattedAddress(address)),
          e);
      throw e;
    }
  }

  /**
   * Looks up the security manager plugin by the key found under securityMessengerPluginKey in the
   * messenger definition, defaulting to DISTRIBUTED_SECURITY_MANAGER, and creates it with the
   * context value manager's security facade, or with null when there is no context value manager.
   */
  @Override
  protected IDistributedSecurityManager createDistributedSecurityManager() {
    final String securityManagerKey =
        MessengerUtil.getPropertyValue(
            clusterDefinition.getMessengerDefinition(),
            "securityMessengerPluginKey",
            "DISTRIBUTED_SECURITY_MANAGER");
    return Registry.getExtendedPluginValue(IDistributedSecurityManager.class, securityManagerKey)
        .create(
            new Object[] {
              this.contextValueManager != null ? this.contextValueManager.getSecurityFacade() : null
            });
  }

  /**
   * Format the given netty address to log for a human readable format.
   *
   * @param fromAddress the natural netty address of an endpoint
   * @return formatted netty address that should not be consumed back
   */
  private String getFormattedAddress(String fromAddress) {
    // With the [%s] format, node1 becomes [node1]; a null address gives [null], since
    // String.format renders null as text.
    return String.format(FROM_ADDRESS_FORMAT, fromAddress);
  }
}
