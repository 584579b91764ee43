// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.query.impl;

import com.quartetfs.biz.pivot.ILocation;
import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.query.IGetAggregatesQuery;
import java.util.Collection;
import java.util.List;

public class GetAggregatesQuery implements IGetAggregatesQuery {
    private final String pivotId;
    private final Collection<ILocation> locations;
    private final Collection<String> measureSelections;
    private final Collection<String> additionalMeasures;
    private final List<? extends IContextValue> contextValues;

    public GetAggregatesQuery(String pivotId, Collection<ILocation> locations, Collection<String> measureSelections,
            Collection<String> additionalMeasures, List<? extends IContextValue> contextValues) {
        this.pivotId = pivotId;
        this.locations = locations != null ? locations : List.of();
        this.measureSelections = measureSelections != null ? measureSelections : List.of();
        this.additionalMeasures = additionalMeasures != null ? additionalMeasures : List.of();
        this.contextValues = contextValues != null ? contextValues : List.of();
    }

    public Collection<String> getAdditionalMeasures() {
        return additionalMeasures;
    }

    public String getType() {
        return "GetAggregatesQuery";
    }

    public String getPivotId() {
        return pivotId;
    }

    public Collection<ILocation> getLocations() {
        return locations;
    }

    public List<? extends IContextValue> getContextValues() {
        return contextValues;
    }

    public Collection<String> getMeasureSelections() {
        return measureSelections;
    }
}
