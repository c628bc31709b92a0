// Stand-in for the WorldGuard plugin (not WorldGuard's code): console word `region <id> <x1> <y1> <z1> <x2> <y2> <z2>` defines a cuboid in "world".
package standin.plugins;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import standin.Console;
import standin.StandinPlugin;

public final class WorldGuard extends StandinPlugin {
    @Override
    public void onEnable() {
        Console.register("region", args -> {
            int[] c = new int[6];
            for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(args[i + 1]);
            ProtectedRegion region = new ProtectedRegion(args[0], BlockVector3.at(c[0], c[1], c[2]), BlockVector3.at(c[3], c[4], c[5]));
            com.sk89q.worldguard.WorldGuard.getInstance().getPlatform().getRegionContainer().get(() -> "world").addRegion(region);
            Console.print("[console] Region " + region.getId() + " defined in world");
        });
    }
}
