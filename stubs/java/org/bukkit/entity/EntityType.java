// Stand-in for the Paper API's org.bukkit.entity.EntityType (not Paper's code): only the types TheBartender uses.
package org.bukkit.entity;

public enum EntityType { PLAYER }
