// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.ixdaro.health.monitor;

import java.util.Map;

public interface IHealthEvent {
    Map<String, Object> getEventProperties();
}
