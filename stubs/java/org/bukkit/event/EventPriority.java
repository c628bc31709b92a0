// Stand-in for the Paper API's org.bukkit.event.EventPriority (not Paper's code): handlers run from LOWEST to MONITOR.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
