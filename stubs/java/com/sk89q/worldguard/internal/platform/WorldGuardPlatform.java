// Stand-in for WorldGuard's com.sk89q.worldguard.internal.platform.WorldGuardPlatform (not WorldGuard's code): only the members TheBartender calls.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuardPlatform {
    private final RegionContainer regions = new RegionContainer();

    public RegionContainer getRegionContainer() { return regions; }
}
