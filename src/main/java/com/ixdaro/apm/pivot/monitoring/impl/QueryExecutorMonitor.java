package com.ixdaro.apm.pivot.monitoring.impl;

import com.ixdaro.apm.pivot.monitoring.IQueryExecutorMonitor;
import com.ixdaro.query.IAsyncAttachedQuery;
import com.selsaren.messenger.message.impl.AQueryBroadcastMessage;
import com.selsaren.query.impl.QueryExecutionMonitoringHelper;
import com.selsaren.query.impl.RetrieveAggregatesMessage;
import com.quartetfs.biz.pivot.query.IDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IMDXDrillthroughQuery;
import com.quartetfs.biz.pivot.query.IMDXQuery;
import com.quartetfs.biz.pivot.query.impl.ActivePivotSyncActionQuery;
import com.quartetfs.biz.pivot.query.impl.GetAggregatesQuery;
import com.quartetfs.fwk.query.IQuery;
import com.quartetfs.fwk.util.MessageUtil;
import com.quartetfs.pivot.mdx.ISelectExecutor;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

/**
 * A monitor for the execution of a query
 *
 */
public class QueryExecutorMonitor extends AActionMonitor implements IQueryExecutorMonitor  {


    /** Standard logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryExecutorMonitor.class);

    private static final String MDX_QUERY_TYPE = "[MDX]";
    private static final String RETRIEVE_AGGREGATES_QUERY_TYPE = "[RetrieveAggregatesMessage]";

    /**
     * Type of query as returned by {@link IQuery#getType()}, optionally followed by other types if need be, e.g., {@link QueryExecutorMonitor#MDX_QUERY_TYPE} et al
     */
    protected final String queryType;

    /** The MDX or "pseudo" MDX query */
    protected final String queryString;

    /** A truncated SHA1 hash of the queryString to identify a query */
    protected final String queryId;

    /** Start time in ms of the query */
    protected final Long startTime;

    /** A UUID that is different for each execution of the same query */
    protected final String executionId;

    /** Cumulated size of the reply pay load in bytes */
    protected final LongAdder totalReplySize;

    /** A boolean indicating that the query can be very long/heavy/frequent. If so, information for it will only be logged at debug level */
    protected final boolean potentiallyLongQuery;

    /** A key identifying the listener that listens for query execution, used for deregistration once the query is done */
    protected String registrationKey;

    /**
     * Hidden constructor. Use {@link #getInstance(IAsyncAttachedQuery)} instead.
     * @param queryId A hash of the query
     * @param queryString the query
     * @param queryType the type of query
     * @param potentiallyLongQuery whether this is a potentially long or frequent query
     */
    private QueryExecutorMonitor(String queryId, String queryString, String queryType, boolean potentiallyLongQuery) {
        this.queryId = queryId;
        this.queryString = queryString;
        this.queryType = queryType;
        this.potentiallyLongQuery = potentiallyLongQuery;
        // Wall-clock milliseconds taken when the monitor is created, so the start time is fixed by
        // the moment getInstance is called.
        this.startTime = System.currentTimeMillis();
        this.totalReplySize = new LongAdder();
        // A fresh random UUID per instance, so two runs of the same query share queryId but never
        // executionId.
        this.executionId = UUID.randomUUID().toString();

        // Markers are attached once, at creation, with the same values the report text shows in
        // buildActionDesc.
        addGeneralMarker("query_id" , queryId);
        addGeneralMarker("query", queryString);
        addGeneralMarker("query_type", queryType);
        addGeneralMarker("query_exe_id", executionId);
        addGeneralMarker("query_start_timestamp", startTime);
    }

    /**
     * Factory method.
     * @param attachedQuery the query to monitor
     * @return null if the query type is not supported, the QueryExecutorMonitor instance associated with the query otherwise
     */
    public static QueryExecutorMonitor getInstance(IAsyncAttachedQuery<?> attachedQuery) {

        final IQuery<?> query = attachedQuery.getOriginatingQuery();

        // Type of the query as reported by the query itself
        String queryType = query.getType();

        // queryString stays null for any query kind not matched below, which makes the factory
        // return null and leaves the query unmonitored.
        String queryString = null;
        boolean potentiallyLongQuery = false;

        // ActivePivot MDX query
        if (query instanceof IMDXQuery) {
            queryString = ((IMDXQuery) query).getContent();

        }

        // Drill Through MDX query
        else if (query instanceof IMDXDrillthroughQuery) {
            queryString = ((IMDXDrillthroughQuery) query).getContent();
        }

        // Get Aggregates/Drill through direct call, the MDX field should be null
        else if (query instanceof IDrillthroughQuery) {
            queryString = ((IDrillthroughQuery) query).getMdx();

            // If the MDX is null, create a String describing the query
            if (queryString == null) {
                // Only location count is recorded, not the locations themselves, so two calls on
                // the same pivot, measures and context but with different locations of equal count
                // get the same string and the same queryId.
                final ToStringBuilder tsb = new ToStringBuilder(query, ToStringStyle.SHORT_PREFIX_STYLE);
                tsb.append("pivotId", ((IDrillthroughQuery) query).getPivotId());
                tsb.append("nbLocations", ((IDrillthroughQuery) query).getLocations().size());
                tsb.append("measures",((IDrillthroughQuery) query).getMeasures());
                tsb.append("contextValues",((IDrillthroughQuery) query).getContextValues());

                queryString = tsb.toString();
            }
        }

        // Action query
        else if(query instanceof ActivePivotSyncActionQuery){

            // The argument of the action. A very common case is the MDX case, where the arg is an MDX query => we want the MDX as String too
            final Object arg = ((ActivePivotSyncActionQuery) query).getArg();
            // This is the action itself
            final Object action = ((ActivePivotSyncActionQuery) query).getAction();

            // MDX Query executed on a sync exe action
            if(arg instanceof ISelectExecutor){
                queryString = ((ISelectExecutor) arg).getMdx();
                // The suffix separates MDX run through a sync action from a plain MDX query, e.g.
                // type "X" becomes "X[MDX]".
                queryType = queryType + MDX_QUERY_TYPE;
            }

            // Action defined inside a query broadcast message, potentially wrapping a RetrieveAggregatesMessage
            else if(AQueryBroadcastMessage.class.equals(action.getClass().getEnclosingClass())){

                // Attempt to get the queryMessage wrapped in a query broadcast message
                final Field queryMessageField = ReflectionUtils.findField(action.getClass(), "this$0");
                ReflectionUtils.makeAccessible(queryMessageField);
                final Object queryMessage = ReflectionUtils.getField(queryMessageField, action);

                // Something was found. Is it something we can actually handle?
                if(queryMessage instanceof RetrieveAggregatesMessage){

                    queryString = QueryExecutionMonitoringHelper.getQueryString((RetrieveAggregatesMessage)queryMessage);
                    queryType = queryType + RETRIEVE_AGGREGATES_QUERY_TYPE;
                    // Distributed queries are treated as potentially long/frequent queries
                    potentiallyLongQuery = true;
                }
            }
        }

        // Get Aggregates programmatic call
        else if (query instanceof GetAggregatesQuery) {
            // As above, only the number of locations is kept, so the id does not tell apart calls
            // that differ only in which locations they ask for.
            final ToStringBuilder tsb = new ToStringBuilder(query, ToStringStyle.SHORT_PREFIX_STYLE);
            tsb.append("pivotId", ((GetAggregatesQuery) query).getPivotId());
            tsb.append("nbLocations", ((GetAggregatesQuery) query).getLocations().size());
            tsb.append("measureSelection",  ((GetAggregatesQuery) query).getMeasureSelections());
            tsb.append("additionalMeasures",  ((GetAggregatesQuery) query).getAdditionalMeasures());
            tsb.append("contextValues", ((GetAggregatesQuery) query).getContextValues());

            queryString = tsb.toString();
        }

        // Unsupported query type
        if(queryString == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Execution of query [{}] will not be monitored by APM", query);
            }

            // Unsupported query type
            return null;
        }

        // Compact the query
        queryString = StringUtils.normalizeSpace(queryString);

        // Calculate the ID and create the monitor
        final String queryId = calculateQueryId(queryString);
        return new QueryExecutorMonitor(queryId, queryString, queryType, potentiallyLongQuery);
    }

    /**
     * @param normalizedQueryString normalized query string
     * @return the hash identifying the query
     */
    public static String calculateQueryId(final String normalizedQueryString) {
        // The hash is taken on the normalized string, so "SELECT  a\n FROM b" and "SELECT a FROM
        // b" get the same id. SHA-1 hex is 40 characters and 15 are kept, which is 60 bits.
        final String queryId = DigestUtils.sha1Hex(normalizedQueryString);

        // Truncate the ID to the first 15 characters of the SHA1 (which is 40 characters long)
        return queryId.substring(0, 15);
    }

    @Override
    protected void buildActionDesc(StringBuilder reportBuilder) {

        reportBuilder.append("Execute Query ").append("queryId=[").append(this.queryId).append("], ").append("queryType=[").append(this.queryType).append("], ")
                .append("query=[").append(this.queryString).append("], ").append("queryStartTimestamp=[").append(this.startTime).append("], ")
                .append("exeId=[").append(this.executionId).append("]");

        // Add the total reply size if information is available
        if(actionCompleted){

            // The size is read only once the action is completed; a LongAdder sum is not an atomic
            // snapshot while replies are still being added.
            final long replySize = this.totalReplySize.longValue();
            reportBuilder.append(", totalReplySize: ").append(MessageUtil.printDataSize(replySize));
            addStopMarker("query_total_reply_size", replySize);
        }
    }

    @Override
    public void startAndLog(Logger logger) {

        // The query is not potentially long/frequent => log at info level
        if(!this.potentiallyLongQuery){
            // start() is not called at all when nothing will be logged, so a potentially long
            // query with debug off produces no start report.
            final String report = start();
            logger.info(this.startLogMarker, report);
        }

        // The query is potentially long/frequent => only log at Debug level
        else if(logger.isDebugEnabled()){
            final String report = start();
            logger.debug(this.startLogMarker, report);
        }
    }

    @Override
    public void stopAndLog(Logger logger) {

        // The query is not potentially long/frequent => log at info level
        if(!this.potentiallyLongQuery){
            // Same rule as startAndLog: with debug off, stop() is skipped for potentially long
            // queries.
            final String report = stop();
            logger.info(this.stopLogMarker, report);
        }

        // The query is potentially long/frequent => only log at Debug level
        else if(logger.isDebugEnabled()){
            final String report = stop();
            logger.debug(this.stopLogMarker, report);
        }
    }

    /**
     * Record the size of a reply contributing to the result of the query
     * @param size in bytes
     */
    public void recordReplySize(long size){
        // LongAdder lets several reply threads add concurrently without contention. Sizes are
        // added unchecked, so a zero or negative size changes the total as given.
        this.totalReplySize.add(size);
    }

    public String getQueryType() {
        return this.queryType;
    }

    public String getQueryString() {
        return this.queryString;
    }

    public String getQueryId() {
        return this.queryId;
    }

    public Long getStartTime() {
        return this.startTime;
    }

    public String getRegistrationKey() {
        return this.registrationKey;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }
}
