// The stand-in server's one world, "world": block types by position, and the inventories of its chests and barrels.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;

final class Land implements World {
    record Spot(Land land, int x, int y, int z) implements Block {
        @Override public Material getType() { return land.types.getOrDefault(this, Material.AIR); }

        @Override public void setType(Material type) {
            land.chests.remove(this);
            if (type.isAir()) land.types.remove(this); else land.types.put(this, type);
        }

        @Override public World getWorld() { return land; }

        @Override public int getX() { return x; }

        @Override public int getY() { return y; }

        @Override public int getZ() { return z; }
    }

    private final UUID id = UUID.nameUUIDFromBytes("world".getBytes(StandardCharsets.UTF_8));
    private final Map<Spot, Material> types = new ConcurrentHashMap<>();
    private final Map<Spot, Inventory> chests = new ConcurrentHashMap<>();

    // The block's own 27 slots, titled like the block.
    Inventory container(Block block) {
        return chests.computeIfAbsent((Spot) block, spot -> new Slots(27, null, spot.getType() == Material.CHEST ? "Chest" : "Barrel"));
    }

    @Override public String getName() { return "world"; }

    @Override public UUID getUID() { return id; }

    @Override public Block getBlockAt(int x, int y, int z) { return new Spot(this, x, y, z); }

    /**
     * Does nothing here; Paper shows the particles to players in the world.
     */
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {}
}
