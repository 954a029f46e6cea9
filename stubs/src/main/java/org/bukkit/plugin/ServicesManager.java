// Stand-in for the Bukkit server API: services one plugin provides to others.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
