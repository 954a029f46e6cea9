// Stand-in for the Bukkit server API: one registered service provider.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> service, T provider, Plugin plugin) {
    public T getProvider() { return provider; }
    public Plugin getPlugin() { return plugin; }
}
