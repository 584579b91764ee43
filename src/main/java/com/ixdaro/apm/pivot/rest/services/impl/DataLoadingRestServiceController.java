package com.ixdaro.apm.pivot.rest.services.impl;

import com.ixdaro.apm.pivot.rest.services.IDataLoadingRestService;

import org.apache.commons.lang3.StringUtils;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.springframework.web.bind.annotation.RestController;

/**
 * Implementation of the data loading rest controller {@link IDataLoadingRestService}.
 *
 */
@RestController
public class DataLoadingRestServiceController implements IDataLoadingRestService {

  /** Log cache for feed loading */
  protected final Cache<String, String> feedLoadingLogCache;

  /**
   * Instantiates a new data loading rest service controller.
   *
   * @param cacheManager the cache manager to get the feed loading logs
   */
  public DataLoadingRestServiceController(final CacheManager cacheManager) {
    // The cache is fetched once by name, with key and value types that must match the ones it was
    // created with.
    this.feedLoadingLogCache = cacheManager.getCache(
        "FeedLoadingLogCache",
        String.class,
        String.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDataLoadingStatus(final String filePath) {
    // A null or blank path skips the lookup. A missing or empty log also gives an empty string, so
    // callers never receive null.
    if (StringUtils.isNotBlank(filePath)) {
      final String feedLoadingLog = this.feedLoadingLogCache.get(filePath);
      if (StringUtils.isNotEmpty(feedLoadingLog)) {
        return feedLoadingLog;
      }
    }
    return "";
  }
}
