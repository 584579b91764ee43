// Plain stand-in for the host's class: only the members the plug-in uses.
package io.vallarel.spring.plugins;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SpringSourcePluginRegistry {
    private static final Set<SpringSourcePlugin> PLUGINS = new CopyOnWriteArraySet<>();

    public static void register(SpringSourcePlugin plugin) {
        PLUGINS.add(plugin);
    }

    public static void clear(SpringSourcePlugin plugin) {
        PLUGINS.remove(plugin);
    }

    public static Collection<SpringSourcePlugin> getPlugins() {
        return List.copyOf(PLUGINS);
    }
}
