// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.xmla;

import com.quartetfs.pivot.mdx.result.IMdxCellIterator;

public interface IMDDataSet extends IResultSet {
    IMdxCellIterator getCellDataIterator();

    IOlapInfo getOlapInfo();
}
