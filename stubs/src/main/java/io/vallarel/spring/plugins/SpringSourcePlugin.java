// Plain stand-in for the host's interface: only the members the plug-in uses.
package io.vallarel.spring.plugins;

import java.util.List;

public interface SpringSourcePlugin {
    String getName();

    List<Class<?>> getAdditionalSources();
}
