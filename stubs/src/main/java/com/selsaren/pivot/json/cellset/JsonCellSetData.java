// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.pivot.json.cellset;

import com.selsaren.jackson.impl.JsonTypedObject;

import java.util.List;

public class JsonCellSetData implements JsonTypedObject {
    private final List<AxisData> axes;
    private final List<CellData> cells;

    public JsonCellSetData(List<AxisData> axes, List<CellData> cells) {
        this.axes = axes;
        this.cells = cells;
    }

    public List<AxisData> getAxes() {
        return axes;
    }

    public List<CellData> getCells() {
        return cells;
    }
}
