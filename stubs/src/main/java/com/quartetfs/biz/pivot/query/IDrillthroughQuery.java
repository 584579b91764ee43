// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.query;

import com.quartetfs.biz.pivot.ILocation;
import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.dto.DrillthroughResultDTO;
import com.quartetfs.fwk.query.IQuery;
import java.util.Collection;
import java.util.List;

public interface IDrillthroughQuery extends IQuery<DrillthroughResultDTO> {
    String getPivotId();

    Collection<ILocation> getLocations();

    List<? extends IContextValue> getContextValues();

    int getFirstResult();

    int getMaxResults();

    String getMdx();

    Collection<String> getMeasures();
}
