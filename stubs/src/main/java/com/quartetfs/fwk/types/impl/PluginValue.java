// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.fwk.types.impl;

public abstract class PluginValue {
    public abstract String description();

    public abstract Object key();
}
