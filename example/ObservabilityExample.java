import io.vallarel.Session;
import io.vallarel.observability.api.ObservabilityPlugin;
import io.vallarel.plugins.CorePlugin;
import io.vallarel.plugins.CorePluginRegistry;

/** Does the host's part of the start: loads the plug-in, then sets up every core plug-in with the host's session. */
public class ObservabilityExample {
    public static void main(String[] args) {
        ObservabilityPlugin.init();
        for (CorePlugin plugin : CorePluginRegistry.getPlugins()) {
            try {
                plugin.setup(new Session());
                System.out.println(plugin.getName() + ": set up");
            } catch (RuntimeException e) {
                System.out.println(plugin.getName() + ": refused: " + e);
            }
        }
    }
}
