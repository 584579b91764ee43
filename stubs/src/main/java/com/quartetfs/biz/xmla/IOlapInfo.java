// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.xmla;

public interface IOlapInfo {
    int getAxesCount();

    String getAxisName(int axisIdx);

    int getHierarchiesCount(int axisIdx);

    String getHierarchyUniqueName(int axisIdx, int hierIdx);
}
