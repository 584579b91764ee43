// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.selsaren.util.ui;

public interface ITableBuilder {
    void startTable(int[] columnSizes);

    void addCells(Orientation orientation, Object... cells);

    void addLineSeparator();

    void endTableAndAppend(StringBuilder stringBuilder);

    enum Orientation {
        LEFT
    }
}
