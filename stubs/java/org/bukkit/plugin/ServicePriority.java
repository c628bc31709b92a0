// Stand-in for the Paper API's org.bukkit.plugin.ServicePriority (not Paper's code): the priority Vault registers with.
package org.bukkit.plugin;

public enum ServicePriority { Normal }
