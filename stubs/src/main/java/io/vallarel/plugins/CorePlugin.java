// Plain stand-in for the host's interface: only the members the plug-in uses.
package io.vallarel.plugins;

import io.vallarel.Session;
import java.util.Set;

public interface CorePlugin {
    String getName();

    void setup(Session session);

    void updateRegistryClasses(Set<Class<?>> registryClasses);
}
