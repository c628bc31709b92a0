// Stand-in for the Paper API's org.bukkit.plugin.RegisteredServiceProvider (not Paper's code).
package org.bukkit.plugin;

/**
 * Holds no ServicePriority, unlike Bukkit's registrations.
 */
public class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;

    public RegisteredServiceProvider(Class<T> service, T provider, Plugin plugin) { this.service = service; this.provider = provider; this.plugin = plugin; }

    public Class<T> getService() { return service; }

    public T getProvider() { return provider; }

    public Plugin getPlugin() { return plugin; }
}
