// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.ixdaro.health.monitor;

import com.ixdaro.health.monitor.impl.ActivePivotContinuousQueryRegistered;
import com.ixdaro.health.monitor.impl.ActivePivotContinuousQueryUnregistered;
import com.ixdaro.health.monitor.impl.ActivePivotContinuousQueryUpdated;
import com.ixdaro.health.monitor.impl.ActivePivotQueryDone;
import com.ixdaro.health.monitor.impl.ActivePivotQueryFailed;
import com.ixdaro.health.monitor.impl.SlowActivePivotQuery;

public interface IActivePivotHealthEventHandler {
    void onActivePivotQueryDone(ActivePivotQueryDone event);

    void onSlowActivePivotQuery(SlowActivePivotQuery event);

    void onActivePivotQueryFailed(ActivePivotQueryFailed event);

    void onActivePivotContinuousQueryRegistered(ActivePivotContinuousQueryRegistered event);

    void onActivePivotContinuousQueryUnregistered(ActivePivotContinuousQueryUnregistered event);

    void onActivePivotContinuousQueryUpdated(ActivePivotContinuousQueryUpdated event);
}
