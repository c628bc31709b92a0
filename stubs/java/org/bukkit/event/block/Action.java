// Stand-in for the Paper API's org.bukkit.event.block.Action (not Paper's code): only the actions TheBartender checks.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK }
