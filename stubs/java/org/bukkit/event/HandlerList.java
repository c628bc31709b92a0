// Stand-in for the Paper API's org.bukkit.event.HandlerList (not Paper's code): kept by custom events; the stand-in's event bus does not need it.
package org.bukkit.event;

public class HandlerList {
}
