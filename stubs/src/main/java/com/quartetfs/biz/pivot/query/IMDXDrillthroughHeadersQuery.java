// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.query;

import com.quartetfs.biz.pivot.context.IContextValue;
import com.quartetfs.biz.pivot.dto.DrillthroughHeaderDTO;
import java.util.List;

public interface IMDXDrillthroughHeadersQuery extends IStringQuery<List<DrillthroughHeaderDTO>> {
    List<? extends IContextValue> getContextValues();
}
