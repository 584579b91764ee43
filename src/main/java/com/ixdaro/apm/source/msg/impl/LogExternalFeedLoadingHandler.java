package com.ixdaro.apm.source.msg.impl;

import com.quartetfs.fwk.util.MessageUtil;

import org.ehcache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to handle the result of the load of the external feed.
 * It will write it in the audit logger
 */
public class LogExternalFeedLoadingHandler<I> extends AFeedLoadingHandler<I> {

  /** Name for {@link #LOGGER_FEED} logger. */
  private static final String LOGGER_NAME = "com.ixdaro.apm.loaded.feed";
  /** Row format of the audit log. */
  private static final String FEED_LOG_FILE_ROW = "{0},{1},{2},{3},{4},{5},{6},{7},{8}";

  /** Logger for the loaded feed. */
  private static final Logger LOGGER_FEED = LoggerFactory.getLogger(LOGGER_NAME);

  public LogExternalFeedLoadingHandler(final Cache<String, String> feedLoadingCache) {
    super(feedLoadingCache);
  }

  @Override
  protected void process(final AFeedLoadingHandler.FeedLoadingInfo info) {
    // Column order: path, start, end, status, lines, skipped, published, exceptions, translation
    // errors. Counts are passed as strings so they print as plain digits.
    final String auditLog = MessageUtil.formMessage(FEED_LOG_FILE_ROW, new Object[]{
          info.filePath,
          info.startTime,
          info.endTime,
          info.status,
          Long.toString(info.lineCount),
          Long.toString(info.numberSkippedLines),
          Long.toString(info.publishedObjectCount),
          Integer.toString(info.exceptionCount),
          Long.toString(info.translationErrorCount)});

    // Keyed by file path, so reloading a file replaces its previous row.
    feedLoadingCache.put(info.filePath, auditLog);
    // The row itself is the message, with no placeholders.
    LOGGER_FEED.info(auditLog);
  }
}
