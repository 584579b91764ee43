// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.pivot.json;

import java.util.List;

public class JsonTabularData {
    private final List<JsonTabularHeader> headers;
    private final List<Object[]> rows;

    public JsonTabularData(List<JsonTabularHeader> headers, List<Object[]> rows) {
        this.headers = headers;
        this.rows = rows;
    }

    public List<JsonTabularHeader> getHeaders() {
        return headers;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
