package com.ixdaro.apm.logging.impl;

import com.ixdaro.annotations.InternalApi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for logging
 */
@InternalApi(since =  "6.0.5")
public class LoggingUtils {

    /**
     * Time steps used by buildAdaptiveTimeDesc to pick seconds, minutes or hours.
     */
    private static final long ONE_SEC_INTO_MILLISEC = 1_000;
    private static final long ONE_MIN_INTO_MILLISEC = 60_000;
    private static final long ONE_HOUR_INTO_MILLISEC = 3_600_000;

    /**
     * Sizes use binary multiples, each unit being 1,024 times the previous one.
     */
    private static final long ONE_KB_INTO_BYTES = 1_024;
    private static final long ONE_MB_INTO_BYTES = 1_048_576L;
    private static final long ONE_GB_INTO_BYTES = 1_073_741_824L;
    private static final long ONE_TB_INTO_BYTES = 1_099_511_627_776L;

    /**
     * Builds the message of the exception followed by details about its root cause, to get more information
     * of how the problem originated
     * @param throwable the exception stack
     * @return "message ... caused by root cause: (Class) root cause message"
     */
    public static String getMessageWithRootCauseDetail(final Throwable throwable) {
        // The throwable must not be null. A null message is replaced by the class name, so the
        // text never starts with "null".
        final String message = throwable.getMessage();
        return String.format(
                "%s ... caused by root cause: %s",
                message == null ? throwable.getClass().getName() : message,
                getRootCauseDetail(throwable)
        );
    }

    /**
     * Formats a message about the root cause of the exception, if any
     * @param throwable the exception stack
     * @return "(Class) root cause message", or "(no root cause)"
     */
    protected static String getRootCauseDetail(final Throwable throwable) {
        final Throwable rootCause = getRootCause(throwable);
        final String rootCauseDetail;
        // A throwable without a cause yields "(no root cause)".
        if (rootCause == null) {
            rootCauseDetail = "(no root cause)";
        } else {
            String rootCauseDetailTemp = rootCause.getMessage();
            // The simple class name is used, and a null message becomes empty text, e.g.
            // "(IOException) ".
            rootCauseDetail = String.format("(%s) %s", rootCause.getClass().getSimpleName(), rootCauseDetailTemp == null ? "" :rootCauseDetailTemp);
        }
        return rootCauseDetail;
    }

    /**
     * Computes the root cause of the exception, if any
     * @param throwable the thread throwable
     * @return if the throwable has no cause, null; otherwise the returned object is understood as
     *     the final link in the chain of causes
     */
    public static Throwable getRootCause(final Throwable throwable) {
        final List<Throwable> causeStack = getCauseStack(throwable);
        if (causeStack.isEmpty()) {
            return null;
        }
        // The last element is the deepest cause in the chain.
        return causeStack.get(causeStack.size() - 1);
    }

    /**
     * Returns the full stack of causes (excluding {@code throwable} itself)
     * resulting in the specified throwable.
     *
     * @return a list of throwables, in order of cause
     *     (the first one is the direct cause, the last the definitive cause);
     *     if throwable has no cause (i.e. null) the list will be empty
     */
    public static List<Throwable> getCauseStack(final Throwable throwable) {
        final List<Throwable> causeStack = new ArrayList<>();
        // A null throwable throws NullPointerException here. The throwable itself is never added
        // to the list.
        Throwable cause = throwable.getCause();
        Throwable nextEl = throwable;

        // loop over causes
        while (cause != null) {
            // stop when an exception is its own cause, to avoid an infinite loop
            if (cause.equals(nextEl)) {
                break;
            }
            causeStack.add(cause);
            nextEl = cause;
            cause = nextEl.getCause();
        }
        return causeStack;
    }

    /**
     * Creates a trace of the specified exception
     *
     * @param th the throwable
     *
     * @return the stack trace
     */
    public static String getExceptionStack(final Throwable th) {
        // The capacity is only an initial size; the writer grows for longer traces.
        final StringWriter sw = new StringWriter(1000);
        th.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Appends a description of the given duration, in milliseconds followed by
     * an approximation in seconds, minutes or hours when large enough.
     *
     * @param msgBuffer the builder to append the description to
     * @param msTime the duration in milliseconds
     */
    public static void buildAdaptiveTimeDesc(final StringBuilder msgBuffer, final long msTime) {
        // The exact millisecond count is always written. The rounded approximation is added only
        // from one second up.
        msgBuffer.append(msTime)
            .append(" ms");

        // Rounded to one decimal: 90_500 ms gives 90500 / 60000 = 1.508, times 10 = 15.08, rounded
        // to 15, giving "90500 ms (1.5 min)". Hours is the largest unit, so 7_200_000 ms gives
        // "(2.0 h)". Negative values get no approximation.
        if (msTime >= ONE_SEC_INTO_MILLISEC) {
            if (msTime < ONE_MIN_INTO_MILLISEC) {
                // to be reported in seconds
                msgBuffer.append(" (")
                    .append(Math.round(10 * (msTime / (double) ONE_SEC_INTO_MILLISEC)) / 10.0)
                    .append(" s)");
            } else if (msTime < ONE_HOUR_INTO_MILLISEC) {
                // to be reported in minutes
                msgBuffer.append(" (")
                    .append(Math.round(10 * (msTime / (double) ONE_MIN_INTO_MILLISEC)) / 10.0)
                    .append(" min)");
            } else {
                // to be reported in hours
                msgBuffer.append(" (")
                    .append(Math.round(10 * (msTime / (double) ONE_HOUR_INTO_MILLISEC)) / 10.0)
                    .append(" h)");
            }
        }
    }

    /**
     * Appends a description of the given size, in bytes followed by
     * an approximation in KB, MB or GB when large enough.
     *
     * @param msgBuffer the builder to append the description to
     * @param bytesSize the size in bytes
     */
    public static void buildAdaptiveSizeDesc(final StringBuilder msgBuffer, final long bytesSize) {
        msgBuffer.append(bytesSize)
            .append(" bytes");

        // Same rounding as the time version: 1_536 bytes gives "1536 bytes (1.5 KB)". GB is the
        // largest unit, and sizes below 1,024 bytes, including negative ones, get no
        // approximation.
        if (bytesSize >= ONE_KB_INTO_BYTES) {
            if (bytesSize < ONE_MB_INTO_BYTES) {
                // in KB
                msgBuffer.append(" (")
                    .append(Math.round(10 * (bytesSize / (double) ONE_KB_INTO_BYTES)) / 10.0)
                    .append(" KB)");
            } else if (bytesSize < ONE_GB_INTO_BYTES) {
                // in MB
                msgBuffer.append(" (")
                    .append(Math.round(10 * (bytesSize / (double) ONE_MB_INTO_BYTES)) / 10.0)
                    .append(" MB)");
            } else {
                // in GB
                msgBuffer.append(" (")
                    .append(Math.round(10 * (bytesSize / (double) ONE_GB_INTO_BYTES)) / 10.0)
                    .append(" GB)");
            }
        }
    }

    /**
     * <p>Returns a description of the passed byte count, as a string.</p>
     *
     * <p>Ex: <pre>
     * getSizeDesc(2_345_678_901l) == "2.189 GB"
     * </pre></p>
     *
     * @param byteCount the byte count
     *
     * @return a string that describes the passed byte count in TB, GB, MB or KB
     */
    public static String getSizeDesc(long byteCount) {
        // Each field is the whole count of one unit left after removing the larger units. For
        // 1_049_600 bytes: 1 MB, then 1_024 bytes left, which is 1 KB.
        final long sizeInTB = byteCount / ONE_TB_INTO_BYTES;
        final long sizeInGB = (byteCount % ONE_TB_INTO_BYTES) / ONE_GB_INTO_BYTES;
        final long sizeInMB = (byteCount % ONE_GB_INTO_BYTES) / ONE_MB_INTO_BYTES;
        final long sizeInKB = (byteCount % ONE_MB_INTO_BYTES) / ONE_KB_INTO_BYTES;
        final long sizeInB = (byteCount % ONE_KB_INTO_BYTES);
        // The largest non-zero unit is reported together with the count of the next smaller unit,
        // so 1_049_600 bytes gives "1.1 MB".
        if (sizeInTB != 0) {
            return formatSize(sizeInTB, sizeInGB, "TB");
        }

        if (sizeInGB != 0) {
            return formatSize(sizeInGB, sizeInMB, "GB");
        }

        if (sizeInMB != 0) {
            return formatSize(sizeInMB, sizeInKB, "MB");
        }

        // Below 1 MB the result is always given in KB, with the leftover byte count after the dot.
        return formatSize(sizeInKB, sizeInB, "KB");
    }

    /**
     * Joins the two counts with a dot. The second count is written as is, neither padded nor
     * scaled to a fraction.
     */
    private static String formatSize(long sizeInUnit, long sizeInNextUnit, String unit) {
        return sizeInUnit + "." + sizeInNextUnit + " " + unit;
    }

}
