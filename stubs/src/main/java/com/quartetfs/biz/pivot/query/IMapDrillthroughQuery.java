// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.query;

import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.dto.DrillthroughResultDTO;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IMapDrillthroughQuery extends IMapQuery<DrillthroughResultDTO> {
    String getPivotId();

    Collection<Map<String, String>> getCoordinates();

    String getMeasure();

    List<? extends IContextValue> getContextValues();
}
