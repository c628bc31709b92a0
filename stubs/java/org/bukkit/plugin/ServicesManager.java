// Stand-in for the Paper API's org.bukkit.plugin.ServicesManager (not Paper's code): only the members TheBartender and Vault call.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
