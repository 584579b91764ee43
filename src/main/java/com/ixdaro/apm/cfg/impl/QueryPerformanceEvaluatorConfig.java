package com.ixdaro.apm.cfg.impl;

import com.ixdaro.apm.pivot.query.IPastQueryPerformanceLoader;
import com.ixdaro.apm.pivot.query.impl.AQueryPerformanceEvaluator;
import com.ixdaro.apm.pivot.query.impl.MonitoredActivePivotQueryExecutor;
import com.ixdaro.apm.pivot.query.impl.PastQueryPerformanceElasticsearchLoader;
import com.ixdaro.apm.pivot.query.impl.QueryMonitoringHelper;
import com.ixdaro.apm.pivot.query.impl.QueryPerformanceEvaluator;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration of query performance evaluator.
 * 
 */
@Configuration
public class QueryPerformanceEvaluatorConfig {

	/**
	 * Set from the 'ixdaro.apm.query.performance.evaluation.min.sample.size' application
	 * optional property.
	 * This property controls the minimum sample size for post-query performance evaluation.
	 */
	@Value("${ixdaro.apm.query.performance.evaluation.min.sample.size:10}")
	private int minSampleSize;
	/**
	 * Set from the 'ixdaro.apm.query.performance.evaluation.max.sample.size' application
	 * optional property.
	 * This property controls the maximum sample size for post-query performance evaluation.
	 */
	@Value("${ixdaro.apm.query.performance.evaluation.max.sample.size:30}")
	private int maxSampleSize;
	/**
	 * Set from the 'ixdaro.apm.query.performance.evaluation.coefficient' application
	 * optional property.
	 * This property controls the coefficient used by the post-query performance evaluator.
	 */
	@Value("${ixdaro.apm.query.performance.evaluation.coefficient:1}")
	private double coefficient;
	/** List of ElasticSearch REST urls used to load past query execution time. */
	@Value("${ixdaro.apm.query.performance.evaluation.elasticsearch.urls:#{null}}")
	private String[] elasticsearchUrls;
	/** Path to ElasticSearch truststore. */
	@Value("${ixdaro.apm.query.performance.evaluation.elasticsearch.truststore.path:#{null}}")
	private String elasticsearchTrustStorePath;
	/** Type of ElasticSearch truststore. */
	@Value("${ixdaro.apm.query.performance.evaluation.elasticsearch.truststore.type:#{null}}")
	private String elasticsearchTrustStoreType;
	/** Password of ElasticSearch truststore. */
	@Value("${ixdaro.apm.query.performance.evaluation.elasticsearch.truststore.password:#{null}}")
	private String elasticsearchTrustStorePassword;
	/** ElasticSearch username. */
	@Value("${ixdaro.apm.query.performance.evaluation.elasticsearch.username:#{null}}")
	private String elasticsearchUsername;
	/** ElasticSearch password. */
	@Value("${ixdaro.apm.query.performance.evaluation.elasticsearch.password:#{null}}")
	private String elasticsearchPassword;
	
	/**
	 * Inject query performance evaluator in
	 * {@link com.ixdaro.apm.pivot.query.impl.MonitoredActivePivotQueryExecutor}.
	 * 
	 * @return nothing
	 */
	@Bean
	Void injectQueryPerformanceEvaluator() {
		// Inside a @Configuration class this call goes through the Spring proxy. The static
		// executor therefore receives the same evaluator singleton the context holds, not a second
		// instance.
		MonitoredActivePivotQueryExecutor.setEvaluatorInstance(this.queryPerformanceEvaluator());
		return null;
	}

	/**
	 * Provide past query performance loader.
	 * 
	 * If possible, use Elasticsearch to load past query execution times.
	 * 
	 * @return the loader
	 */
	@Bean
	IPastQueryPerformanceLoader queryPastPerformanceLoader() {
		// This stays null unless QueryMonitoringHelper.areAllEmpty reports the URL array as
		// non-empty. The array itself is null when the property is unset.
		IPastQueryPerformanceLoader pastPerformanceLoader = null;
		// If required properties are set
		if (!QueryMonitoringHelper.areAllEmpty(this.elasticsearchUrls)) {
			// Load query times from Elasticsearch
			pastPerformanceLoader = new PastQueryPerformanceElasticsearchLoader(
					List.of(this.elasticsearchUrls),
					this.elasticsearchTrustStorePath,
					this.elasticsearchTrustStoreType,
					this.elasticsearchTrustStorePassword,
					this.elasticsearchUsername,
					this.elasticsearchPassword
			);
		}
		// May return null. The evaluator then gets a null loader, and Spring registers a null bean
		// under this name.
		return pastPerformanceLoader;
	}
	
	/**
	 * Provide post-query performance evaluator.
	 * 
	 * @return the evaluator
	 */
	@Bean
	public AQueryPerformanceEvaluator queryPerformanceEvaluator() {
		// The defaults are min 10, max 30 and coefficient 1. The values are passed exactly as
		// configured.
		return new QueryPerformanceEvaluator(
				this.queryPastPerformanceLoader(),
				this.minSampleSize,
				this.maxSampleSize,
				this.coefficient
			);
	}

}
