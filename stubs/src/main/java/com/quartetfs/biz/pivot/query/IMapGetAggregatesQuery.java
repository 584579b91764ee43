// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.query;

import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.dto.AggregateDTO;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IMapGetAggregatesQuery extends IMapQuery<List<AggregateDTO>> {
    String getPivotId();

    Collection<Map<String, String>> getCoordinates();

    Collection<String> getMeasureSelections();

    List<? extends IContextValue> getContextValues();
}
