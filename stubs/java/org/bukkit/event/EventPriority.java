// Stand-in for the Paper API's org.bukkit.event.EventPriority (not Paper's code): the priorities TheBartender uses; handlers run from LOWEST to HIGHEST.
package org.bukkit.event;

public enum EventPriority { LOWEST, NORMAL, HIGHEST }
