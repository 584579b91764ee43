/*
 * Checks that the context puts a MonitoredXmlaListener in place of the host XmlaMonitorListener.
 * The monitored listener logs a start line and a completed line for XMLA discovery and execute
 * requests, describes the SOAP result and the HTTP exchange, and counts each kind on the
 * XMLAServlet MBean. It also still reaches the host's statistics. serve() replays the servlet's
 * success path: beforeExecute, then afterMarshall with a 1536-byte body; the failing request calls
 * onExecuteError instead. The second test switches logging off by property, then turns logging and
 * detailed logging on through JMX operations.
 */
package com.ixdaro.apm.pivot.xmla.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quartetfs.biz.pivot.monitoring.impl.XmlaMonitorListener;
import com.quartetfs.biz.xmla.ICommand;
import com.quartetfs.biz.xmla.IDiscovery;
import com.quartetfs.biz.xmla.IExecute;
import com.quartetfs.biz.xmla.IMDDataSet;
import com.quartetfs.biz.xmla.IOlapInfo;
import com.quartetfs.biz.xmla.IRequest;
import com.quartetfs.biz.xmla.IResultSet;
import com.quartetfs.biz.xmla.IXmlaRequestListener;
import com.quartetfs.biz.xmla.XmlaConstants.CommandElement;
import com.quartetfs.biz.xmla.rowset.IRowset;
import com.quartetfs.fwk.Registry;
import com.quartetfs.fwk.security.impl.SecurityFacade;
import com.quartetfs.pivot.mdx.result.IMdxCellIterator;
import io.vallarel.observability.LogCapture;
import io.vallarel.observability.MonitoringContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

class MonitoredXmlaListenerTest {

	/**
	 * Axis 0's hierarchies are logged joined by " * ". The slicer axis's pair is logged as "2
	 * other dimensions" by default, and listed in full under detailed logging.
	 */
	private static final String[][] HIERARCHIES = { { "[Date].[Date]", "[Ccy].[Ccy]" }, { "[Book].[Book]", "[Desk].[Desk]" } };
	/**
	 * Three rows and two column names give RowCount: 3; ColCount: 2 in the discovery result.
	 */
	private static final IRowset ROWSET = new IRowset() {
		public int getRowCount() { return 3; }
		public IRowsetDefinition getDefinition() { return () -> List.of("CUBE_NAME", "CUBE_TYPE"); }
	};
	private static final IMDDataSet DATA_SET = new IMDDataSet() {
		// Each call returns a fresh iterator starting at zero, so every read counts 4 cells.
		public IMdxCellIterator getCellDataIterator() {
			return new IMdxCellIterator() {
				int cell;
				public boolean hasNextCell() { return cell < 4; }
				public void nextCell() { cell++; }
			};
		}
		public IOlapInfo getOlapInfo() {
			return new IOlapInfo() {
				public int getAxesCount() { return 2; }
				// Only index 0 is named Axis0; every other index reports as SlicerAxis.
				public String getAxisName(int axis) { return axis == 0 ? "Axis0" : "SlicerAxis"; }
				public int getHierarchiesCount(int axis) { return 2; }
				public String getHierarchyUniqueName(int axis, int hierarchy) { return HIERARCHIES[axis][hierarchy]; }
			};
		}
	};
	private final MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
	private final MockHttpServletRequest httpRequest = new MockHttpServletRequest("POST", "/xmla");
	private final XmlaMonitorListener host = new XmlaMonitorListener();

	@BeforeAll
	static void hostDefaults() {
		Registry.index(Set.of(SecurityFacade.class));
	}

	private static IExecute execute(CommandElement type, String mdx) {
		final ICommand command = new ICommand() {
			public CommandElement getType() { return type; }
			public String getMdx() { return mdx; }
		};
		// The execute request only carries its command, so a lambda supplies it.
		return () -> command;
	}

	/** What the host's XMLA servlet does for a request that succeeds. */
	private void serve(IXmlaRequestListener listener, IRequest request, IResultSet result) {
		listener.beforeExecute(httpRequest, request, null);
		final MockHttpServletResponse response = new MockHttpServletResponse();
		response.setContentType("text/xml");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 1536 zero bytes is what the log reports as Size: 1536 bytes (1.5 KB), since 1536 / 1024
		// = 1.5.
		out.writeBytes(new byte[1536]);
		// Reaching afterMarshall without onExecuteError is what marks the request as completed OK.
		listener.afterMarshall(httpRequest, request, response, result, out, null);
	}

	private AnnotationConfigApplicationContext start(Map<String, Object> properties) throws Exception {
		final AnnotationConfigApplicationContext ctx = MonitoringContext.start(properties,
				c -> c.registerBean("xmlaMonitorListener", XmlaMonitorListener.class, () -> host));
		final MockServletConfig servletConfig = new MockServletConfig();
		// This parameter makes the BinaryEnabled attribute read true. No compression parameter is
		// given, so CompressionEnabled reads false.
		servletConfig.addInitParameter("binaryEnabled", "true");
		// The listener is fetched from the context, so init reaches the bean the context replaced,
		// not just the host.
		ctx.getBean("xmlaMonitorListener", IXmlaRequestListener.class).init(servletConfig);
		return ctx;
	}

	private Object jmx(String attribute) throws Exception {
		return jmx.getAttribute(new ObjectName("com.ixdaro:node1=XMLAServlet,type=Monitoring"), attribute);
	}

	@Test
	void requestsAreLoggedAndCounted() throws Exception {
		try (AnnotationConfigApplicationContext ctx = start(Map.of());
				LogCapture log = LogCapture.of(MonitoredXmlaListener.class)) {
			final IXmlaRequestListener listener = ctx.getBean("xmlaMonitorListener", IXmlaRequestListener.class);
			serve(listener, (IDiscovery) () -> "MDSCHEMA_CUBES", ROWSET);
			// The newlines and indentation come out as single spaces in the logged MDX.
			serve(listener, execute(CommandElement.Statement, "SELECT\n  [Date].Members ON 0\nFROM [Cube]"), DATA_SET);
			// The user is set only around the cancel request, whose action names the current user,
			// and reset to null so the next request is unaffected.
			SecurityFacade.setCurrentUser("alice");
			serve(listener, execute(CommandElement.Cancel, null), null);
			SecurityFacade.setCurrentUser(null);
			final IExecute failing = execute(CommandElement.Statement, "SELECT FROM [Nowhere]");
			listener.beforeExecute(httpRequest, failing, null);
			// The error arrives through a supplier, and its class and message end up in the KO
			// status.
			listener.onExecuteError(httpRequest, failing, () -> new IllegalStateException("no cube"), null);

			final List<String> lines = log.events().stream().map(e -> e.getFormattedMessage()).toList();
			// Four requests times two lines each gives 8: even indexes are start lines and odd
			// indexes are completion lines.
			assertEquals(8, lines.size());
			assertTrue(lines.get(0).startsWith("[XMLASERVLET_REQ_START] Action: XMLA Discovery [MDSCHEMA_CUBES], Status: in progress"), lines.get(0));
			assertTrue(lines.get(1).startsWith("[XMLASERVLET_REQ_COMPLETED] Action: XMLA Discovery [MDSCHEMA_CUBES], Status: completed OK"), lines.get(1));
			assertTrue(lines.get(1).contains("Result: SOAP msg for RowSet [Size: 1536 bytes (1.5 KB); ContentType: text/xml; RowCount: 3; ColCount: 2]"), lines.get(1));
			assertTrue(lines.get(1).endsWith("HTTPRequest: [CookieAuth: true; CookieAuthValid: true; AcceptEncoding: n/a], HTTPResponse: []"), lines.get(1));
			assertTrue(lines.get(3).contains("XMLA Execute [MDX: SELECT [Date].Members ON 0 FROM [Cube]]"), lines.get(3));
			assertTrue(lines.get(3).contains("SOAP msg for MDDataSet [Size: 1536 bytes (1.5 KB); ContentType: text/xml; CellCount: 4; AxeCount: 2;"
					+ " Axis0: [Date].[Date] * [Ccy].[Ccy]; SlicerAxis: 2 other dimensions]"), lines.get(3));
			assertTrue(lines.get(5).contains("XMLA Execute [Cancelling user alice running queries.]"), lines.get(5));
			assertTrue(lines.get(7).contains("Status: completed KO [(IllegalStateException) no cube]"), lines.get(7));

			assertEquals(1L, jmx("ProcessedDiscoveryQueriesCount"));
			assertEquals(1L, jmx("SuccessfulDiscoveryQueriesCount"));
			// Execute requests count as MDX: the statement, the cancel and the failing one make 3
			// processed, and the first two make 2 successful.
			assertEquals(3L, jmx("ProcessedMdxQueriesCount"));
			assertEquals(2L, jmx("SuccessfulMdxQueriesCount"));
			assertEquals(true, jmx("BinaryEnabled"));
			assertEquals(false, jmx("CompressionEnabled"));
			// The host's own listener was called too.
			assertEquals(new XmlaMonitorListener.Statistics(4, 3, 1), ((MonitoredXmlaListener) listener).getStatistics());
		}
	}

	@Test
	void thePropertySwitchesLoggingOffAndDetailedLoggingAddsHttpDetails() throws Exception {
		// With the property false, the request below logs nothing, but it is still counted.
		try (AnnotationConfigApplicationContext ctx = start(Map.of("ixdaro.apm.enable.xmla.servlet.logging", "false"));
				LogCapture log = LogCapture.of(MonitoredXmlaListener.class)) {
			final IXmlaRequestListener listener = ctx.getBean("xmlaMonitorListener", IXmlaRequestListener.class);
			serve(listener, (IDiscovery) () -> "DISCOVER_PROPERTIES", ROWSET);
			assertEquals(List.of(), log.events());
			assertEquals(false, jmx("Logging"));
			assertEquals(1L, jmx("ProcessedDiscoveryQueriesCount"));

			final ObjectName name = new ObjectName("com.ixdaro:node1=XMLAServlet,type=Monitoring");
			// Both JMX operations take a primitive boolean, hence the "boolean" signature.
			for (String operation : List.of("setLogging", "setDetailedLogging")) {
				jmx.invoke(name, operation, new Object[] { true }, new String[] { "boolean" });
			}
			httpRequest.addHeader("User-Agent", "Excel");
			serve(listener, execute(CommandElement.Statement, "SELECT FROM [Cube]"), DATA_SET);
			// The discovery before logging was turned on logged nothing, so index 1 is the
			// completion line of this execute. Detailed logging adds the Encoding, the URL, the
			// user agent and the full slicer hierarchies.
			final String completed = log.events().get(1).getFormattedMessage();
			assertTrue(completed.contains("ContentType: text/xml; Encoding: ISO-8859-1; CellCount: 4; AxeCount: 2; Axis0: [Date].[Date] * [Ccy].[Ccy];"
					+ " SlicerAxis: [Book].[Book] * [Desk].[Desk]]"), completed);
			assertTrue(completed.contains("HTTPRequest: [URL: http://localhost/xmla; UserAgent: Excel; RemoteEndPoint: 127.0.0.1:80; CookieAuth: true;"), completed);
			assertTrue(completed.contains("HTTPResponse: [ContentType: text/xml; CharEncoding: ISO-8859-1; BufferSize: 4096 bytes; OutputStream: "), completed);
		}
	}
}
