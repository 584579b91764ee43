/*
 * Checks the data-loading status endpoint. After the feed handler reports a loaded file, posting
 * that file's path returns its audit row as comma-separated text. An unknown or blank path returns
 * an empty body.
 */
package com.ixdaro.apm.pivot.rest.services.impl;

import static com.ixdaro.apm.source.msg.impl.FeedLoadingMessageHandlerTest.TYPE;
import static com.ixdaro.apm.source.msg.impl.FeedLoadingMessageHandlerTest.handler;
import static com.ixdaro.apm.source.msg.impl.FeedLoadingMessageHandlerTest.parsed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.vallarel.observability.MonitoringContext;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import java.util.Map;

class DataLoadingRestServiceControllerTest {

	/**
	 * Posts the path as a request parameter and requires HTTP 200 even when there is no row, so an
	 * unknown path shows only as an empty body.
	 */
	static String dataLoadingStatus(MockMvc web, String filePath) throws Exception {
		return web.perform(post("/ixdaro/pivot/rest/v8/cube/apm/dataloading/getDataLoadingStatus").param("filePath", filePath))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	@Test
	void statusOfALoadedFileIsItsAuditRowAndEmptyOtherwise() throws Exception {
		try (var context = MonitoringContext.start(Map.of(TYPE, "LOG"), c -> {})) {
			handler(context).onMessagePublished(() -> "/in/a.csv", parsed(3, 3, 0));
			// the host's web layer serves the context's controller as it is mapped
			final MockMvc web = MockMvcBuilders.standaloneSetup(context.getBean(DataLoadingRestServiceController.class)).build();

			// The row holds the path, two timestamps, the LOADED status and five counts taken from
			// the parsed result reported above.
			assertEquals("/in/a.csv,20240501100000,20240501100115,LOADED,3,0,3,0,0", dataLoadingStatus(web, "/in/a.csv"));
			assertEquals("", dataLoadingStatus(web, "/in/b.csv"));
			assertEquals("", dataLoadingStatus(web, " "));
		}
	}
}
