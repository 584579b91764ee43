// Plain stand-in for the host's class: only the members the plug-in uses.
package io.vallarel.plugins;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CorePluginRegistry {
    private static final Set<CorePlugin> PLUGINS = new CopyOnWriteArraySet<>();

    public static void register(CorePlugin plugin) {
        PLUGINS.add(plugin);
    }

    public static void clear(CorePlugin plugin) {
        PLUGINS.remove(plugin);
    }

    public static Collection<CorePlugin> getPlugins() {
        return List.copyOf(PLUGINS);
    }
}
