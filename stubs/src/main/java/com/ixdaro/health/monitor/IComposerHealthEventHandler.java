// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.ixdaro.health.monitor;

import com.ixdaro.health.monitor.impl.JvmHealthCheck;

public interface IComposerHealthEventHandler {
    void onJvmMemoryReport(JvmHealthCheck.JvmMemoryReport report);
}
