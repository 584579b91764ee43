// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.server.cfg;

public abstract class ASpringVersionedRestServerConfig {
    public String getNamespacePrefix() {
        return null;
    }
}
