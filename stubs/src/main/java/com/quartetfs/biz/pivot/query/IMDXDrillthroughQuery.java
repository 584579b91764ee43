// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.query;

import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.dto.DrillthroughResultDTO;
import java.util.List;

public interface IMDXDrillthroughQuery extends IStringQuery<DrillthroughResultDTO> {
    List<? extends IContextValue> getContextValues();
}
