// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.pivot.json.query;

public class JsonStreamingRequest<T> {
    private String action;
    private String streamId;
    private String queryId;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }
}
