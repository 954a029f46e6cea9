// Stand-in server: the plugin manager and the services manager.
package standin.server;

import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Level;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps plugins in load order and one provider per service class, where a later register replaces
 * the earlier one, unlike Bukkit, which keeps every provider and returns the one of highest
 * priority.
 */
public final class StandInPlugins implements PluginManager, ServicesManager {
    final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    // onEnable; a plugin that throws there is disabled again.
    void enablePlugin(JavaPlugin p) {
        p.getLogger().info("Enabling " + p.getDescription().getFullName());
        try {
            p.setEnabled(true);
        } catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getDescription().getFullName(), t);
            disablePlugin(p);
        }
    }

    // onDisable, then its services are withdrawn (its queued tasks will not run).
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin p) || !p.isEnabled()) return;
        p.getLogger().info("Disabling " + p.getDescription().getFullName());
        try {
            p.setEnabled(false);
        } catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getDescription().getFullName(), t);
        }
        services.values().removeIf(r -> r.plugin() == p);
    }

    void disableAll() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        services.put(service, new RegisteredServiceProvider<>(service, provider, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) { return (RegisteredServiceProvider<T>) services.get(service); }
}
