// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.query;

import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.dto.CellSetDTO;
import java.util.List;

public interface IMDXQuery extends IStringQuery<CellSetDTO> {
    List<? extends IContextValue> getContextValues();

    boolean getCellsOnly();
}
