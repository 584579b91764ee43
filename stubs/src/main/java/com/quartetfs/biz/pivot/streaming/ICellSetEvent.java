// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.streaming;

import com.quartetfs.biz.pivot.dto.CellSetDTO;
import com.quartetfs.tech.streaming.IStreamEvent;

public interface ICellSetEvent extends IStreamEvent {
    String getStreamId();

    long getEpoch();

    CellSetDTO getCellSet();
}
