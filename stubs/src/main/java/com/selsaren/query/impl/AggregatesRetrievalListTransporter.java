// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.query.impl;

import com.quartetfs.biz.pivot.ILocation;

import java.util.Collections;
import java.util.List;

public class AggregatesRetrievalListTransporter {
    List<String[]> measures;
    List<ILocation> locations;
    Object filter;

    public AggregatesRetrievalListTransporter(List<String[]> measures, List<ILocation> locations, Object filter) {
        this.measures = measures != null ? measures : Collections.emptyList();
        this.locations = locations != null ? locations : Collections.emptyList();
        this.filter = filter;
    }

    public int size() {
        return locations.size();
    }
}
