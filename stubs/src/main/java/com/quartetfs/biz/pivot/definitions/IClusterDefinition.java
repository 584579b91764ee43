// Plain stand-in for the host's interface: only the members the plug-in uses.
package com.quartetfs.biz.pivot.definitions;

import java.util.Properties;

public interface IClusterDefinition {
    IMessengerDefinition getMessengerDefinition();

    interface IMessengerDefinition {
        /** Host side: the messenger's properties. */
        Properties getProperties();
    }
}
