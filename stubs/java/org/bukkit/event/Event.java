// Stand-in for the Paper API's org.bukkit.event.Event (not Paper's code): the base of every event.
package org.bukkit.event;

public abstract class Event {
}
