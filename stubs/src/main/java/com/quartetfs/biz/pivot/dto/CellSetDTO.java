// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.biz.pivot.dto;

import java.util.List;

public class CellSetDTO {
    private final List<AxisDTO> axes;
    private final List<CellDTO> cells;

    public CellSetDTO(List<AxisDTO> axes, List<CellDTO> cells) {
        this.axes = axes != null ? axes : List.of();
        this.cells = cells != null ? cells : List.of();
    }

    public List<AxisDTO> getAxes() {
        return axes;
    }

    public List<CellDTO> getCells() {
        return cells;
    }
}
