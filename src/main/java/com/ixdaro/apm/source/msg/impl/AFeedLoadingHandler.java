/*
 * Turns each completed parse of a feed file into one row of audit data and hands it to a subclass.
 * After the base handler logs the publication, onMessagePublished skips anything that is not
 * parsing info, then fills a FeedLoadingInfo with the file name, formatted start and end times,
 * line counts and a status, and passes it to process.
 */
package com.ixdaro.apm.source.msg.impl;

import com.selsaren.msg.IPublicationInfo;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.IParsingInfo;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

import org.ehcache.Cache;

/**
 * Utility class to handle the result of the load of the feed.
 */
public abstract class AFeedLoadingHandler<I> extends FileInfoLogMessageHandler<I> {

  /** Timestamp format used for writing audit log. */
  private static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";

	private static final String COMPLETION_SUCCESS = "LOADED";
	private static final String COMPLETION_FAILURE = "FAILURE";
  private static final String COMPLETION_LOADED_WITH_ERROR = "LOADED_WITH_ERRORS";

  /**
   * Given to subclasses, which decide what to store; this class never reads it.
   */
  protected final Cache<String, String> feedLoadingCache;

  protected AFeedLoadingHandler(final Cache<String, String> feedLoadingCache) {
    this.feedLoadingCache = feedLoadingCache;
  }

  @Override
  public void onMessagePublished(final IFileInfo<I> fileInfo, final IPublicationInfo publicationInfo) {
    super.onMessagePublished(fileInfo, publicationInfo);
    // Only parsing info carries the times and counts of a row; other publications get none.
    if (!(publicationInfo instanceof IParsingInfo)) {
      return;
    }

    // A new formatter per call, since SimpleDateFormat is not thread-safe; it formats in the JVM's
    // default time zone.
    final SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
    final IParsingInfo parsingInfo = (IParsingInfo) publicationInfo;
    final Instant creationTime = parsingInfo.getCreationTime();

    final FeedLoadingInfo info = new FeedLoadingInfo();
    info.filePath = fileInfo.getFullName();
    info.startTime = sdf.format(new Date(creationTime.toEpochMilli()));
    // End time is creation time plus elapsed parse time, as no finish instant is given.
    info.endTime = sdf.format(new Date(creationTime.plus(parsingInfo.getElapsedTime()).toEpochMilli()));
    info.lineCount = parsingInfo.getLineCount();
    info.publishedObjectCount = parsingInfo.getPublishedObjectCount();
    info.exceptionCount = parsingInfo.getExceptions().size();
    info.numberSkippedLines = parsingInfo.getNumberSkippedLines();
    // Lines neither published, failed nor skipped count as translation errors; for example 100
    // lines, 90 published, 2 exceptions and 3 skipped give 5.
    info.translationErrorCount = info.lineCount - info.publishedObjectCount - info.exceptionCount - info.numberSkippedLines;

    // Any exception means FAILURE; otherwise LOADED_WITH_ERRORS if translation errors remain, else
    // LOADED, as with 100 lines, 97 published and 3 skipped.
    info.status = COMPLETION_FAILURE;
    if (parsingInfo.getExceptions().isEmpty()) {
      info.status = info.translationErrorCount > 0 ? COMPLETION_LOADED_WITH_ERROR : COMPLETION_SUCCESS;
    }

    process(info);
  }

  /**
   * Receives a fully filled row, once per parsed publication.
   */
  protected abstract void process(FeedLoadingInfo info);

  /**
   * Plain holder whose package-private fields are all set before process sees it.
   */
  static class FeedLoadingInfo {
    String filePath;
    String startTime;
    String endTime;
    long lineCount;
    long publishedObjectCount;
    int exceptionCount;
    long numberSkippedLines;
    long translationErrorCount;
    String status;
  }
}
