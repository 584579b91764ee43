// Plain stand-in for the host's class: only the members the plug-in uses.
package com.selsaren.distribution.impl;

import com.quartetfs.biz.pivot.definitions.IClusterDefinition;

public class MessengerUtil {
    public static String getPropertyValue(IClusterDefinition.IMessengerDefinition definition, String key, String defaultValue) {
        return definition == null || definition.getProperties() == null ? defaultValue
                : definition.getProperties().getProperty(key, defaultValue);
    }
}
