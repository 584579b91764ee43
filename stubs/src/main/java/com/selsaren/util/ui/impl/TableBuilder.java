// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.util.ui.impl;

import com.selsaren.util.ui.ITableBuilder;

import java.util.ArrayList;
import java.util.List;

public class TableBuilder implements ITableBuilder {
    private static final String CELL_SEPARATOR = " | ";

    private int[] columnSizes = new int[0];
    private final List<String> lines = new ArrayList<>();

    public TableBuilder() {
    }

    @Override
    public void startTable(int[] columnSizes) {
        this.columnSizes = columnSizes != null ? columnSizes.clone() : new int[0];
        lines.clear();
    }

    @Override
    public void addCells(Orientation orientation, Object... cells) {
        final StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                line.append(CELL_SEPARATOR);
            }
            final String text = String.valueOf(cells[i]);
            line.append(text);
            final int width = i < columnSizes.length ? columnSizes[i] : 0;
            for (int pad = text.length(); pad < width; pad++) {
                line.append(' ');
            }
        }
        lines.add(line.toString().stripTrailing());
    }

    @Override
    public void addLineSeparator() {
        int width = 0;
        for (int size : columnSizes) {
            width += size;
        }
        width += Math.max(0, columnSizes.length - 1) * CELL_SEPARATOR.length();
        lines.add("-".repeat(width));
    }

    @Override
    public void endTableAndAppend(StringBuilder stringBuilder) {
        stringBuilder.append(String.join("\n", lines));
    }
}
