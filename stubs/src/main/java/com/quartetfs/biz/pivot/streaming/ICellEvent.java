// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.streaming;

import com.quartetfs.biz.pivot.dto.CellDTO;
import com.quartetfs.tech.streaming.IStreamEvent;
import java.util.List;

public interface ICellEvent extends IStreamEvent {
    String getStreamId();

    long getEpoch();

    List<CellDTO> getCells();
}
