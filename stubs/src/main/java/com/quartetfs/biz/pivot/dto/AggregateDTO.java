// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.dto;

import java.util.Map;

public class AggregateDTO {
    private final Map<String, Object> aggregates;

    public AggregateDTO(Map<String, Object> aggregates) {
        this.aggregates = aggregates != null ? aggregates : Map.of();
    }

    public Map<String, Object> getAggregates() {
        return aggregates;
    }
}
