// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.ixdaro.health.monitor;

public interface IHealthEventHandler {
}
