package com.ixdaro.apm.pivot.query.impl;

import com.ixdaro.apm.pivot.monitoring.impl.QueryExecutorMonitor;
import com.ixdaro.apm.pivot.query.IPastQueryPerformanceLoader;
import com.ixdaro.apm.utils.impl.ElasticsearchUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PastQueryPerformanceElasticsearchLoader implements IPastQueryPerformanceLoader {

  private static final String QUERY_ID_FIELD = "query_id";

  private static final String COMPLETION_TIME_FIELD = "query_completion_time";

  private static final String EVENT_TYPE_FIELD = "event_type";

  private static final String EVENT_TYPE_FIELD_VALUE = "QUERY_EXE_STOP";

  private static final String TIMESTAMP_FIELD = "@timestamp";

  private static final Logger LOGGER = LoggerFactory.getLogger(PastQueryPerformanceElasticsearchLoader.class);

  protected final RestClientBuilder elasticsearchRestClientBuilder;

  /**
   * Constructor with Elasticsearch config information.
   *
   * @param urls Elasticsearch URLs; null will be handled but not be connected
   * @param trustStorePath path to Trust Store file
   * @param trustStoreType trust store type (PKCS12, JKS, etc.)
   * @param trustStorePassword trust store password
   * @param username username
   * @param password password
   */
  public PastQueryPerformanceElasticsearchLoader(
      List<String> urls,
      String trustStorePath,
      String trustStoreType,
      String trustStorePassword,
      String username,
      String password) {

    // Null or empty urls leave the builder null. Every retrieval then logs and returns an empty
    // list.
    elasticsearchRestClientBuilder = (urls != null && !urls.isEmpty()) ? ElasticsearchUtils.getRestClientBuilder(
        urls,
        trustStorePath,
        trustStoreType,
        trustStorePassword,
        username,
        password) : null;
  }

  @Override
  public List<Duration> retrievePastPerformances(QueryExecutorMonitor monitor, int maxSampleSize) {
    List<Duration> pastPerformances = new ArrayList<>();

    // The returned list is never null, and callers add it as is.
    if (elasticsearchRestClientBuilder == null) {
      LOGGER.info("Invalid Elasticsearch setting. Will skip loading past performance.");
    } else {
      // A new client is built and closed on every call, so no connection is held between
      // retrievals.
      try (RestHighLevelClient client = new RestHighLevelClient(elasticsearchRestClientBuilder)) {

        // build search request to Elasticsearch
        // target is aggregated query_id to reduce duplicated analysis to the same query
        // past performances will then be returned from the chronological oldest to newest
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(QueryBuilders.boolQuery()
            // event type is to limit to query completion event
            .must(QueryBuilders.matchQuery(EVENT_TYPE_FIELD, EVENT_TYPE_FIELD_VALUE))
            // query_id is the group by target
            .must(QueryBuilders.matchQuery(QUERY_ID_FIELD, monitor.getQueryId()))
        );
        // Only query_completion_time is fetched from each document's source.
        searchSourceBuilder.fetchSource(COMPLETION_TIME_FIELD, null);
        // At most maxSampleSize hits, the same cap the evaluator keeps locally.
        searchSourceBuilder.size(maxSampleSize);
        // Newest first, so the hits are the latest ones; reversed below to oldest first.
        searchSourceBuilder.sort(TIMESTAMP_FIELD, SortOrder.DESC);
        // Search timeout of 10 seconds per request.
        searchSourceBuilder.timeout(new TimeValue(10, TimeUnit.SECONDS));

        SearchRequest searchRequest = new SearchRequest();
        searchRequest.source(searchSourceBuilder);

        // send search request
        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        // Each query_completion_time value is read as milliseconds.
        searchResponse.getHits().forEach(
            hit -> pastPerformances.add(Duration.ofMillis(((Number) hit.getSourceAsMap().get(COMPLETION_TIME_FIELD)).longValue())));
        // reverse the list to bring older performance to the beginning
        Collections.reverse(pastPerformances);
      } catch (Exception e) {
        // Every failure is only logged. The evaluator then goes on with whatever this list holds,
        // possibly nothing.
        LOGGER.warn("[QUERY_PERFORMANCE] Error occurs when loading past performance from elasticsearch", e);
      }
    }

    return pastPerformances;
  }
}
