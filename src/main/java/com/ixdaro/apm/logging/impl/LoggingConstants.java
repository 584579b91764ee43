package com.ixdaro.apm.logging.impl;

/**
 * Constants for standardized logging
 *
 * @see HealthEventSpringLogger
 */
public final class LoggingConstants {

    /** The key for the type of activity */
    public static final String KEY_EVENT_TYPE = "event_type";

    // Query Logging

    /** The key for the query unique id in any logging context */
    public static final String KEY_QUERY_ID = "query_id";
    /** The key for the query type */
    public static final String KEY_QUERY_TYPE = "query_type";
    /** The key for the query itself (a JSON string) */
    public static final String KEY_QUERY = "query";
    /** The key for the query start timestamp (milliseconds from the JVM epoch into UTC) */
    public static final String KEY_QUERY_START_TIMESTAMP = "query_start_timestamp";

    /** The key for the query unique execution timestamp (milliseconds from the JVM epoch into UTC) */
    public static final String KEY_QUERY_EXE_ID = "query_exe_id";
    /** The key for the query status (like e.g. completed or aborted) alongside the status message */
    public static final String KEY_QUERY_STATUS = "query_status";
    /** The key for the query reply size (in bytes) */
    public static final String KEY_QUERY_TOTAL_REPLY_SIZE = "query_total_reply_size";
    /** The key for the query total execution time (in milliseconds) */
    public static final String KEY_QUERY_COMPLETION_TIME = "query_completion_time";

    // Query Performance & Auto-Cancellation

    /**
     * The key for the previously computed average execution time of similar queries (same query)
     * (in milliseconds)
     */
    public static final String KEY_QUERY_PERF_PAST_AVG_TIME = "query_perf_past_avg_time";
    /** The key for the threshold to which a query has been compared against to trigger a cancellation if needed */
    public static final String KEY_QUERY_PERF_THRESHOLD = "query_perf_threshold";

    // Netty Messaging

    /** The key for the name of the cluster node from which the message originated */
    public static final String KEY_NETTY_FROM = "netty_from";
    /** The key for the name of the cluster node for which the message is intended to */
    public static final String KEY_NETTY_TO = "netty_to";
    /** The key for the reply status */
    public static final String KEY_NETTY_STATUS = "netty_status";
    /**
     * The key for the execution time of the producer API to produce the reply object/message (in milliseconds)
     */
    public static final String KEY_NETTY_EXECUTION_TIME = "netty_execution_time";
    /**
     * The key for the execution time that includes the processing (on the node receiving the request) of the previous execution time and of any consumer
     * (in milliseconds)
     */
    public static final String KEY_NETTY_PROCESSING_TIME = "netty_processing_time";
    /**
     * The key for the execution time that includes the processing (including the broadcasting of a distributed message) of the previous execution time
     * (in milliseconds)
     */
    public static final String KEY_NETTY_BROADCASTING_TIME = "netty_broadcasting_time";

    /** The key for the reply size (in bytes) */
    public static final String KEY_NETTY_REPLY_SIZE = "netty_reply_size";
    /** The key for the number of points in a reply */
    public static final String KEY_NETTY_NB_POINT_RESULTS = "netty_nb_point_results";

    // Data Loading

    /** The key for the source identifier */
    public static final String KEY_SOURCE_FILE = "source_file";
    /** The key for the total number of line/elements to process for a source identifier */
    public static final String KEY_SOURCE_LINE_COUNT = "source_line_count";
    /** The key for the total number of skipped lines/elements for a source identifier */
    public static final String KEY_SOURCE_LINE_SKIPPED_COUNT = "source_line_skipped_count";
    /**
     * The key for the total number of line/elements that have been published for a
     * source identifier
     */
    public static final String KEY_SOURCE_PUBLISHED_COUNT = "source_published_object_count";
    /** The key for the total number of errors during publish for a source identifier */
    public static final String KEY_SOURCE_EXCEPTION_COUNT = "source_exception_count";
    /** The key for the total number of failed transactions for a source identifier */
    public static final String KEY_SOURCE_TRAN_ERR_COUNT = "source_tran_err_count";

    // Streaming

    /** The key for the total reply size of a stream */
    public static final String KEY_STREAMING_REPLY_SIZE = "stream_total_reply_size";
    /** The key for the total number of cells being streamed */
    public static final String KEY_STREAMING_CELL_SIZE = "stream_cell_size";

    /**
     * The class only carries key names, so no instance is ever needed.
     */
    private LoggingConstants() {
        // Throwing keeps a constructor reached through reflection from creating an instance.
        throw new IllegalStateException("Constants class");
    }

}
