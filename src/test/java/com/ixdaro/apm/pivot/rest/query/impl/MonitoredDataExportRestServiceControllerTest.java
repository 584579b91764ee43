/*
 * Checks that the context replaces the host's data-export service bean with a monitoring wrapper.
 * While logging is off, the wrapper passes calls straight through. Once logging is switched on
 * over JMX, it writes start and stop lines around each export and download. A failing export is
 * rethrown as a ServiceException and logged as a warning carrying the root cause and the stack
 * trace.
 */
package com.ixdaro.apm.pivot.rest.query.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.pivot.json.dataexport.JsonDataExportOrder;
import com.ixdaro.pivot.rest.dataexport.IDataExportRestService;
import com.selsaren.fwk.services.ServiceException;
import io.vallarel.observability.LogCapture;
import io.vallarel.observability.MonitoringContext;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

class MonitoredDataExportRestServiceControllerTest {

	@Test
	void hostDataExportServiceIsMonitoredOnceLoggingIsSwitchedOnOverJmx() throws Exception {
		final StreamingResponseBody body = out -> out.write('x');
		final List<JsonDataExportOrder> exported = new ArrayList<>();
		// Records every export order and fails on the third export overall, with an IOException as
		// the root cause. Download always returns the same body, so the test can check identity.
		final IDataExportRestService host = new IDataExportRestService() {
			@Override
			public void mdxExport(JsonDataExportOrder order) {
				exported.add(order);
				// The third export is the last call below: one export while logging is off, one
				// after switching it on, then this failure.
				if (exported.size() == 3) {
					throw new IllegalStateException("export failed", new java.io.IOException("disk full"));
				}
			}

			@Override
			public StreamingResponseBody mdxDownload(JsonDataExportOrder order) {
				return body;
			}
		};
		final JsonDataExportOrder order = new JsonDataExportOrder();
		try (AnnotationConfigApplicationContext context = MonitoringContext.start(Map.of(),
				c -> c.registerBean("dataExportRestService", IDataExportRestService.class, () -> host));
				LogCapture log = LogCapture.of(MonitoredDataExportRestServiceController.class)) {
			final IDataExportRestService service = context.getBean(IDataExportRestService.class);
			assertInstanceOf(MonitoredDataExportRestServiceController.class, service);

			// Switched off: straight through, nothing logged.
			service.mdxExport(order);
			// While logging is off, the wrapper returns the host's own body object, and the host
			// still receives the order.
			assertSame(body, service.mdxDownload(order));
			assertEquals(List.of(order), exported);
			assertEquals("", log.text());

			// setLogging is a JMX operation taking one boolean, so the signature array names the
			// primitive type.
			ManagementFactory.getPlatformMBeanServer().invoke(
					new ObjectName("com.ixdaro:node1=DataExportRestService,type=Monitoring"), "setLogging",
					new Object[] { true }, new String[] { "boolean" });
			service.mdxExport(order);
			assertSame(body, service.mdxDownload(order));
			// The wrapper keeps the host's exception as its cause and puts the root cause's simple
			// class name and message into its own message.
			final ServiceException failure = assertThrows(ServiceException.class, () -> service.mdxExport(order));
			assertInstanceOf(IllegalStateException.class, failure.getCause());
			assertTrue(failure.getMessage().contains("(IOException) disk full"), failure.getMessage());

			final String text = log.text();
			// The warning line ends in a carriage return before the stack trace. The failed export
			// still gets a stop line, which is why the text ends with one after the stack frames.
			assertTrue(text.startsWith("""
					INFO [REST_DATA_EXPORT_SVC_REQUEST_START] CSV export is starting...
					INFO [REST_DATA_EXPORT_SVC_REQUEST_STOP] CSV export finished
					INFO [REST_DATA_EXPORT_SVC_REQUEST_START] export download is starting...
					INFO [REST_DATA_EXPORT_SVC_REQUEST_STOP] export download finished
					INFO [REST_DATA_EXPORT_SVC_REQUEST_START] CSV export is starting...
					WARN DATA_EXPORT_SVC_EXCEPTION ExceptionMsg: export failed ... caused by root cause: (IOException) disk full, ExceptionStack:\r
					java.lang.IllegalStateException: export failed
					\tat """), text);
			assertTrue(text.endsWith("\nINFO [REST_DATA_EXPORT_SVC_REQUEST_STOP] CSV export finished"), text);
		}
	}
}
