// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.fwk.monitoring;

import com.quartetfs.fwk.IProperty;
import java.util.List;
import java.util.Map;

public interface IMonitoredComponent {
    List<IProperty> getAvailableAttributes();

    List<IOperationInfo> getAvailableOperations();

    IStatistics getStatistics();

    Map<String, ? extends IMonitoredComponent> getMonitoredChildren();
}
