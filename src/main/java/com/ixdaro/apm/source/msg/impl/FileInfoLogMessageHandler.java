package com.ixdaro.apm.source.msg.impl;

import com.ixdaro.apm.logging.impl.LoggingUtils;
import com.ixdaro.apm.pivot.monitoring.jmx.impl.PrintDataLoadTimingEnabler;
import com.ixdaro.apm.utils.impl.TimingUtils;
import com.selsaren.msg.IMessageHandler;
import com.selsaren.msg.IPublicationInfo;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.IParsingInfo;
import com.selsaren.msg.csv.impl.ParsingException;
import com.selsaren.msg.csv.impl.TranslationException;
import com.selsaren.store.record.KeyConstraintViolationException;
import com.quartetfs.fwk.util.MessageUtil;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to handle the log messages for the load of the feed.
 */
public class FileInfoLogMessageHandler<I> implements IMessageHandler<IFileInfo<I>> {

	/**
	 * Rejections are written to both loggers, so the default log also holds every error.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FileInfoLogMessages.LOGGER_NAME);
	private static final Logger LOGGER_REJECTION = LoggerFactory.getLogger(FileInfoLogMessages.REJECTION_LOGGER_NAME);

	@Override
	public void onMessageStarted(final IFileInfo<I> fileInfo) {
		LOGGER.info(FileInfoLogMessages.SOURCE_PROCESS_STARTED, fileInfo.getFullName());
	}

	@Override
	public void onError(final IFileInfo<I> fileInfo, final Throwable e) {
		// if error is KeyConstraintViolationException display the message, not the stack trace
		final Throwable rootCause = LoggingUtils.getRootCause(e);
		final String errorMessage;
		final Throwable exception;
		// The root cause is checked first, so a key violation wrapped in a parsing exception is
		// also logged without the stack trace.
		if (rootCause instanceof KeyConstraintViolationException) {
			exception = null;
			errorMessage = rootCause.getMessage();
		}
		// If the exception comes from a line of the feed, display the message, without the stack trace
		else if (e instanceof ParsingException || e instanceof TranslationException) {
			// Only the cause is attached. If there is none, the line is logged without a stack
			// trace.
			exception = e.getCause();
			errorMessage = e.getMessage();
		}
		// default case
		else {
			exception = e;
			// Nothing extra to show, so the message ends after "the file …. ".
			errorMessage = "";
		}
		LOGGER_REJECTION.error(
        MessageUtil.formMessage(FileInfoLogMessages.SOURCE_PROCESS_EXCEPTION,
				new Object[]{fileInfo.getFullName(), errorMessage}),
				exception);
			//Log also the message to the default logger
			LOGGER.error(
				MessageUtil.formMessage(FileInfoLogMessages.SOURCE_PROCESS_EXCEPTION,
				new Object[]{fileInfo.getFullName(), errorMessage}),
				exception);
	}

	@Override
	public void onMessagePublished(final IFileInfo<I> fileInfo, final IPublicationInfo publicationInfo) {
		// Only parsing info carries line counts. Other publications get the short end message.
		if (publicationInfo instanceof IParsingInfo) {
			final IParsingInfo parsingInfo = (IParsingInfo) publicationInfo;
			final long lineCount = parsingInfo.getLineCount();
			final long publishedObjectCount = parsingInfo.getPublishedObjectCount();
			final int exceptionCount = parsingInfo.getExceptions().size();
			final long numberSkippedLines = parsingInfo.getNumberSkippedLines();
			// Lines neither published, failed nor skipped. For example, 50 lines, 45 published, 1
			// exception and 2 skipped give 2.
			final long translationError =
					lineCount - publishedObjectCount - exceptionCount - numberSkippedLines;

			LOGGER.info(
					FileInfoLogMessages.SOURCE_PROCESS_ENDED_INFO,
					StructuredArguments.value("source_file", fileInfo.getFullName()),
					StructuredArguments.value("source_line_count", lineCount),
					StructuredArguments.value("source_line_skipped_count", numberSkippedLines),
					StructuredArguments.value("source_published_object_count", publishedObjectCount),
					StructuredArguments.value("source_exception_count", exceptionCount),
					StructuredArguments.value("source_tran_err_count", translationError));
		} else {
			LOGGER.info(FileInfoLogMessages.SOURCE_PROCESS_ENDED, StructuredArguments.value("source_file", fileInfo.getFullName()));
		}

		// Global switch. When on, every finished file also prints its timing table.
		if (PrintDataLoadTimingEnabler.getInstance().getPrintDataLoadTiming()) {
			final String fileName = fileInfo.getFullName();
			LOGGER.info("Timing statistics for loading {}\n{}", fileName, TimingUtils.printTimings(fileName));
		}
	}
}
