/*
 * Sends messages through the host's Netty messenger, built from the plug-in's registry, and checks
 * the log lines LogNettyMessenger writes. These cover sync and async sends, answers, failures and
 * an aggregates retrieval run as a remote message. Messages run locally on node-1 under the
 * security manager named by the messenger's properties, so each answer shows the user the message
 * ran as. A root query monitor is open during the sends, so the async answer line names its query
 * id and the root's stop log gets the reply size.
 */
package com.ixdaro.apm.messenger.impl;

import io.vallarel.observability.MonitoringContext;
import static org.junit.jupiter.api.Assertions.*;

import com.ixdaro.query.IAsyncAttachedQuery;
import com.ixdaro.apm.pivot.monitoring.impl.QueryExecutorMonitor;
import com.ixdaro.apm.pivot.query.impl.QueryMonitoringHelper;
import com.quartetfs.biz.pivot.*;
import com.quartetfs.biz.pivot.cellset.IAggregatesRetrievalResultTransporter;
import com.quartetfs.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResultTransporter;
import com.quartetfs.biz.pivot.definitions.IClusterDefinition;
import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.fwk.query.IQuery;
import com.quartetfs.fwk.*;
import com.quartetfs.fwk.security.ISecurityDetails;
import com.quartetfs.fwk.security.ISecurityFacade;
import com.quartetfs.fwk.security.impl.SecurityFacade;
import com.selsaren.distribution.security.*;
import com.selsaren.distribution.security.impl.DistributedSecurityManager;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.messenger.impl.NettyMessenger;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.pivot.impl.DataNodeManager;
import com.selsaren.query.impl.RetrieveAggregatesMessage;
import io.opentelemetry.api.trace.*;
import io.opentelemetry.context.Scope;
import io.vallarel.observability.LogCapture;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.ExecutionException;
import java.util.function.BiPredicate;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LogNettyMessengerTest {

	/** A security manager under the key the messenger property names: runs the message as a test user. */
	@QuartetExtendedPluginValue(intf = IDistributedSecurityManager.class, key = "TEST_SECURITY")
	public static class TestSecurity extends DistributedSecurityManager {
		public TestSecurity(ISecurityFacade facade) {
			super(facade);
		}

		@Override
		public void authenticate(IAuthenticatedBroadcastMessage message) {
			// The prefix marks answers run through this manager; the default manager in the last
			// assertion gives a plain pong carol.
			SecurityFacade.setCurrentUser("TestSecurity " + ((Ping) message).user);
		}
	}

	/** Its work answers with the user it runs as. */
	static class Ping implements IBroadcastMessage<String, String, Object>, IAuthenticatedBroadcastMessage {
		/**
		 * A null user makes execute throw, which drives the failure paths of the sends.
		 */
		final String user;
		/**
		 * Filled in by the messenger through setBroadcastingAddress; the logs show node-1.
		 */
		String from;

		Ping(String user) {
			this.user = user;
		}

		public ISecurityDetails getSecurityDetails() {
			return () -> user;
		}

		public String getBroadcastingAddress() {
			return from;
		}

		public void setBroadcastingAddress(String from) {
			this.from = from;
		}

		/**
		 * Runs on the receiving side and reads back the user that the security manager set.
		 */
		public String execute() {
			if (user == null) {
				throw new IllegalStateException("no user");
			}
			return "pong " + new SecurityFacade().snapshotSecurityDetails().getUserName();
		}

		/**
		 * Joins the answers with commas, so with one answering node the result is that node's
		 * answer alone.
		 */
		public String reduce(List<String> answers) {
			return String.join(",", answers);
		}

		public String toString() {
			return "Ping(" + user + ")";
		}
	}

	/**
	 * Only its size counts: the two transporters of 3 and 5 points are logged as nbPointResults=8.
	 */
	record Points(int size) implements IAggregatesRetrievalResultTransporter, Serializable {
		public void forEachLocation(BiPredicate<ILocation, Integer> procedure) {
		}
	}

	@Test
	void sendsAndRemoteMessagesAreLoggedAndRunWithTheMessengersSecurity() throws Exception {
		// Registers the test manager next to the default one, so either can be chosen by key.
		MonitoringContext.fillRegistry(TestSecurity.class, DistributedSecurityManager.class);
		final Properties properties = new Properties();
		// Selects TestSecurity through its plug-in key.
		properties.setProperty("securityMessengerPluginKey", "TEST_SECURITY");
		final NettyMessenger messenger = messenger(properties);
		// On execution it answers with two transporters, and reduce returns how many answers came
		// back, 1 here.
		final RetrieveAggregatesMessage retrieval = new RetrieveAggregatesMessage(null) {
			public ScopedAggregatesRetrievalResultTransporter execute() {
				return new ScopedAggregatesRetrievalResultTransporter(List.of(new Points(3), new Points(5)));
			}

			public Object reduce(List<ScopedAggregatesRetrievalResultTransporter> answers) {
				return answers.size();
			}

			public String toString() {
				return "Retrieval";
			}
		};
		final QueryExecutorMonitor root;
		final SpanContext span = SpanContext.create("5bf92f3577b34da6a3ce929d0e0e4736", "00abbad3b4a0df1b",
				TraceFlags.getSampled(), TraceState.getDefault());
		try (LogCapture log = LogCapture.of(LogNettyMessenger.class); LogCapture rootLog = LogCapture.of("test.root");
				Scope scope = Span.wrap(span).makeCurrent()) {
			// The root is an async query whose originating query is an MDX proxy that answers
			// SELECT FROM [Cube] to every call. Its id is expected as relatedQueryId in the async
			// answer line.
			root = QueryMonitoringHelper.getInstance().createMonitor(new IAsyncAttachedQuery<Object>() {
				public IQuery<?> getOriginatingQuery() {
					return (IMDXQuery) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMDXQuery.class},
							(p, m, a) -> "SELECT FROM [Cube]");
				}

				public Object execute() {
					return null;
				}
			});
			try {
				assertEquals("pong TestSecurity alice", messenger.sendMessage(new Ping("alice"), List.of("node-2"), 1000));
				// The user set to run the message does not stay on the calling thread.
				assertNull(new SecurityFacade().snapshotSecurityDetails());
				// A null target list is logged as [none], and the IllegalStateException thrown by
				// execute reaches the caller.
				assertThrows(IllegalStateException.class, () -> messenger.sendMessage(new Ping(null), null, 1000));
				assertEquals("pong TestSecurity bob", messenger.sendMessageAsynchronously(new Ping("bob"), List.of("node-2"), 1000).get());
				assertNull(new SecurityFacade().snapshotSecurityDetails());
				// Async failures arrive wrapped in ExecutionException from get, and an empty
				// target list also logs as [none].
				assertThrows(ExecutionException.class, () -> messenger.sendMessageAsynchronously(new Ping(null), List.of(), 1000).get());
				// The retrieval is logged with its remote start and completion lines, including
				// nbPointResults.
				assertEquals(1, messenger.sendMessage(retrieval, List.of("node-2"), 1000));
			} finally {
				// Stopped in finally so the monitor does not stay open when a send fails; its log
				// goes to test.root.
				QueryMonitoringHelper.getInstance().stopMonitorAndLog(root, LoggerFactory.getLogger("test.root"));
			}
			// Durations are replaced by T through the regex below, so 12 ms (12000) becomes T; %s
			// is the root's query id.
			assertEquals(("""
					INFO [NETTY_MSG_SEND] Sending sync message Ping(alice) broadcasted from [node-1] to [node-2]
					INFO [NETTY_MSG_RECV] Received answer for message Ping(alice) broadcasted from [node-1] to [node-2]
					INFO [NETTY_MSG_SEND] Sending sync message Ping(null) broadcasted from [node-1] to [none]
					INFO [NETTY_MSG_RECV] Received exception for message Ping(null) broadcasted from [node-1] to [none]: no user ... caused by root cause: (no root cause)
					INFO [NETTY_MSG_SEND] Sending async message Ping(bob) broadcasted from [node-1] to [node-2]
					DEBUG [NETTY_MSG] \tResults given for message Ping(bob) broadcasted from [node-1] to [node-1]: [{node-1=[executionTime=T, size=28 B]}]
					INFO [NETTY_MSG_RECV] Finished processing the answer for message Ping(bob) broadcasted from [node-1] to [node-1]: [status=DONE, executionTime=T, processingTime=T, broadcastingTime=T, replySize=0.28 KB (28)] (relatedQueryId=%s)
					INFO [NETTY_MSG_SEND] Sending async message Ping(null) broadcasted from [node-1] to [none]
					DEBUG [NETTY_MSG] \tExceptions given for message Ping(null) broadcasted from [node-1] to [node-1]: [{node-1=exceptionMessage=no user ... caused by root cause: (no root cause)}]
					WARN [NETTY_MSG_RECV] Exception occurred before the processing of the answer for message Ping(null) broadcasted from [node-1] to [node-1]: no user ... caused by root cause: (no root cause)
					INFO [NETTY_MSG_SEND] Sending sync message Retrieval broadcasted from [node-1] to [node-2]
					INFO [NETTY_MSG_REQ_START] Start processing the remote message Retrieval broadcasted from [node-1] to [node-1]
					INFO [NETTY_MSG_REQ_COMPLETED] Finished processing the remote message Retrieval broadcasted from [node-1] to [node-1]: [executionTime=T, nbPointResults=8]
					INFO [NETTY_MSG_RECV] Received answer for message Retrieval broadcasted from [node-1] to [node-2]""")
					.formatted(root.getQueryId()), log.text().replaceAll("\\d+ ms( \\(\\d+\\))?", "T"));
			// The 28 B equals the reply size logged for Ping(bob).
			assertTrue(rootLog.text().contains("totalReplySize: 28 B"), rootLog.text());
		}
		// no securityMessengerPluginKey: the host's default manager
		assertEquals("pong carol", messenger(new Properties()).sendMessage(new Ping("carol"), List.of(), 1000));
	}

	/**
	 * The cluster definition is a lambda chain whose only value is the given properties. The
	 * messenger comes from the registry's NETTY plug-in, with node-1 as this node's name.
	 */
	private static NettyMessenger messenger(Properties properties) {
		final IClusterDefinition cluster = () -> () -> properties;
		return (NettyMessenger) Registry.getExtendedPluginValue(IDistributedMessenger.class, "NETTY")
				.create(new DataNodeManager.CubeEndPointInfo(), new IVersionProvider() {
				}, cluster, "node-1");
	}

}
