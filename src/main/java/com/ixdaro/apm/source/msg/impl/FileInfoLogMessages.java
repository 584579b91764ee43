/*
 * Holds the logger names and message templates used while loading feeds. The INFO templates use
 * SLF4J {} placeholders, while the exception template uses indexed {0} {1} placeholders for
 * MessageUtil.formMessage.
 */
package com.ixdaro.apm.source.msg.impl;

/**
 * Contains all the formatted messages to log while a feed is loading.
 */
public final class FileInfoLogMessages {

  public static final String LOGGER_NAME = "com.ixdaro.apm.source";
  /**
   * Named as a child of LOGGER_NAME, so logger hierarchy settings for the parent also reach it
   * unless set separately.
   */
  public static final String REJECTION_LOGGER_NAME = LOGGER_NAME + ".rejection";

  // Source INFO messages

  public static final String SOURCE_PROCESS_STARTED = "[SOURCE_PROCESS_START] Start processing a part of the file {}";
  public static final String SOURCE_PROCESS_ENDED = "[SOURCE_PROCESS_END] Finished processing the file {}";
  public static final String SOURCE_PROCESS_ENDED_INFO = "[SOURCE_PROCESS_END] Finished processing the file {}"
      + " ({} line(s) parsed, {} skipped line(s), {} object(s) published, {} parsing error(s),"
      + " {} translation error(s)).";

  // Source ERROR messages

  public static final String SOURCE_PROCESS_EXCEPTION = "[SOURCE_PROCESS_EXCEPTION] Error during the processing of the file {0}. {1}";

  private FileInfoLogMessages() {
  }
}
