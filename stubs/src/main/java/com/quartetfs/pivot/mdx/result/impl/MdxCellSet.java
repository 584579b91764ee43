// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.pivot.mdx.result.impl;

public class MdxCellSet {
    private final int cellCount;

    public MdxCellSet(int cellCount) {
        this.cellCount = cellCount;
    }

    public int getCellCount() {
        return cellCount;
    }
}
