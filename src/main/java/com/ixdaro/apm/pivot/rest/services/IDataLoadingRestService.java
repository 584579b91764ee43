package com.ixdaro.apm.pivot.rest.services;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * REST service regarding data loading.
 */
@RequestMapping(IDataLoadingRestService.DATA_LOADING_ENDPOINT)
public interface IDataLoadingRestService {

	/** Suffix for the data loading service. */
	String DATA_LOADING_SERVICE_SUFFIX = "/cube/apm/dataloading";

	/** Full path of the data loading service, minus any servlet prefix. */
	String DATA_LOADING_ENDPOINT = "/ixdaro/pivot/rest/v8" + DATA_LOADING_SERVICE_SUFFIX;

	/**
	 * Exposes the data loading status.
	 *
	 * @param filePath an optional file path related to the data loading status
	 *
	 * @return a plain text message about the data loading status
	 */
	@PostMapping(value = "/getDataLoadingStatus", produces = MediaType.TEXT_PLAIN_VALUE)
	String getDataLoadingStatus(
			@RequestParam(value = "filePath", required = false) final String filePath);
}
