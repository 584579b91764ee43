// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.xmla.rowset;

import com.quartetfs.biz.xmla.IResultSet;
import java.util.List;

public interface IRowset extends IResultSet {
    int getRowCount();

    IRowsetDefinition getDefinition();

    interface IRowsetDefinition {
        List<?> getColumns();
    }
}
