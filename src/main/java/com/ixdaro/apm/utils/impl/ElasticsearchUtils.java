package com.ixdaro.apm.utils.impl;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils for Elasticsearch analytics publication.
 *
 */
public class ElasticsearchUtils {
  private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchUtils.class);

  private ElasticsearchUtils() {}

  /**
   * Creates a {@link RestClientBuilder} based on the given parameters.
   *
   * @param urls list of Elasticsearch server URL(s) in the format protocol://host:port
   * @param trustStorePath trust store path
   * @param trustStoreType trust store type
   * @param trustStorePassword trust store password
   * @param username username
   * @param password password
   *
   * @return the created {@link RestClientBuilder} or null if parameters are not complete
   */
  public static RestClientBuilder getRestClientBuilder(
      List<String> urls,
      String trustStorePath,
      String trustStoreType,
      String trustStorePassword,
      String username,
      String password) {
    // SSL context and credentials are built independently, and either may be null. The builder is
    // then still created, just without that part.
    return getRestClientBuilder(
        urls,
        getElasticsearchSslContext(trustStorePath, trustStoreType, trustStorePassword),
        getElasticsearchCredentialsProvider(username, password));
  }

  /**
   * Creates a {@link RestClientBuilder} based on the various given parameters.
   *
   * @param urls list of Elasticsearch server URL(s) in the format protocol://host:port
   * @param sslContext the SSL context to be used for secure connection
   * @param credentialsProvider the credentials provider to be used for basic HTTP authentication
   *
   * @return the created {@link RestClientBuilder} or null if parameters are not complete
   */
  protected static RestClientBuilder getRestClientBuilder(
      List<String> urls,
      SSLContext sslContext,
      CredentialsProvider credentialsProvider) {
    RestClientBuilder builder = null;
    // Null or empty urls always yield a null builder, even when SSL or credentials were given.
    // Each URL is parsed by HttpHost.create, and a parse failure is not caught here.
    if (urls != null && !urls.isEmpty()) {
      // Create builder
      builder = RestClient.builder(urls.stream().map(HttpHost::create).toArray(HttpHost[]::new));
      // The callback is registered only when there is something to set, so the HTTP client
      // defaults are otherwise left untouched.
      if (sslContext != null || credentialsProvider != null) {
        // This runs later, when the RestClient builds its HTTP client, using the two values
        // captured here.
        builder.setHttpClientConfigCallback(httpClientBuilder -> {
          if (sslContext != null) {
            httpClientBuilder.setSSLContext(sslContext);
          }
          if (credentialsProvider != null) {
            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
          }
          return httpClientBuilder;
        });
      }
    }

    return builder;
  }

  /**
   * Creates a credentials provider to be used for for basic HTTP authentication.
   *
   * @param username username
   * @param password password
   *
   * @return the created {@link CredentialsProvider} or null if parameters are not complete
   */
  private static CredentialsProvider getElasticsearchCredentialsProvider(
      String username,
      String password) {
    CredentialsProvider credentialsProvider = null;
    try {
      // Both values must be non-blank; otherwise no authentication is configured and null is
      // returned.
      if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
        credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to every host and realm, so they apply to all the
        // given URLs.
        credentialsProvider.setCredentials(
            AuthScope.ANY,
            new UsernamePasswordCredentials(username, password));
        LOGGER.info("Authentication details for Elasticsearch RestClient has been created");
      }
    } catch (Exception e) {
      // Failures are logged and swallowed. The caller then builds a client without authentication.
      LOGGER.warn("Failed to setup CredentialsProvider for Elasticsearch", e);
      credentialsProvider = null;
    }

    return credentialsProvider;
  }

  /**
   * Extract SSLContext from the given trust store.
   *
   * @param trustStorePath trust store path
   * @param trustStoreType trust store type
   * @param trustStorePassword trust store password
   *
   * @return the create {@link SSLContext} or null if parameters are not complete
   */
  private static SSLContext getElasticsearchSslContext(
      String trustStorePath,
      String trustStoreType,
      String trustStorePassword) {
    SSLContext sslContext = null;
    try {
      // Path and type are required, but the password is optional.
      if (StringUtils.isNotBlank(trustStorePath) && StringUtils.isNotBlank(trustStoreType)) {
        // Get truststore
        KeyStore truststore = KeyStore.getInstance(trustStoreType);
        // try-with-resources closes the file even when loading fails.
        try (InputStream is = Files.newInputStream(Paths.get(trustStorePath))) {
          // With a null password the store is still loaded, and KeyStore then skips its integrity
          // check.
          truststore.load(is, trustStorePassword == null ? null : trustStorePassword.toCharArray());
        }
        // A null trust strategy leaves trust decisions to the certificates in this store alone.
        SSLContextBuilder sslBuilder = SSLContexts.custom().loadTrustMaterial(truststore, null);

        // Create SSL context
        sslContext = sslBuilder.build();
        LOGGER.info("SSLContext for Elasticsearch RestClient has been created");
      }
    } catch (Exception e) {
      // Any failure, such as an unknown type, a missing file or a wrong password, yields null. The
      // client is then built without a custom SSL context.
      LOGGER.warn("Failed to setup SSLContext for Elasticsearch", e);
      sslContext = null;
    }

    return sslContext;
  }
}
