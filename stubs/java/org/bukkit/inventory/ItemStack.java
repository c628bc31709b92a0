// Stand-in for the Paper API's org.bukkit.inventory.ItemStack (not Paper's code): only the members TheBartender calls.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private Meta meta; // a private copy, never changed in place; null when empty

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }

    public void setType(Material type) { this.type = type; setItemMeta(meta); }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /**
     * Only potions stop at 1 here; in Paper the limit follows the item type, so eggs and snowballs
     * stop at 16 and filled buckets and axes at 1.
     */
    public int getMaxStackSize() { return type == Material.POTION ? 1 : 64; }

    public boolean hasItemMeta() { return meta != null; }

    public ItemMeta getItemMeta() { return type.isAir() ? null : (meta == null ? new Meta() : meta).copy(type == Material.POTION); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        Meta copy = itemMeta == null ? null : ((Meta) itemMeta).copy(type == Material.POTION);
        meta = copy == null || copy.equals(new Meta()) ? null : copy;
        return true;
    }

    public boolean isSimilar(ItemStack other) { return other != null && other.type == type && Objects.equals(other.meta, meta); }

    @Override public ItemStack clone() { ItemStack copy = new ItemStack(type, amount); copy.meta = meta; return copy; }

    /**
     * Writes a layout of this stub's own that only deserializeBytes here reads back; Paper writes
     * compressed NBT instead.
     */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name()); out.writeInt(amount); out.writeBoolean(meta != null);
            if (meta != null) meta.write(out);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (in.readBoolean()) item.meta = Meta.read(in, item.type == Material.POTION);
            return item;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private static class Meta implements ItemMeta {
        String name;
        List<String> lore;
        final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
        Integer model;
        Color color;
        final Data data = new Data();

        Meta copy(boolean potion) {
            Meta m = potion ? new Potion() : new Meta();
            m.name = name; m.lore = lore; m.flags.addAll(flags); m.model = model; m.color = potion ? color : null; m.data.map.putAll(data.map);
            return m;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeBoolean(name != null); if (name != null) out.writeUTF(name);
            out.writeInt(lore == null ? 0 : lore.size()); if (lore != null) for (String line : lore) out.writeUTF(line);
            out.writeInt(flags.size()); for (ItemFlag flag : flags) out.writeUTF(flag.name());
            out.writeBoolean(model != null); if (model != null) out.writeInt(model);
            out.writeBoolean(color != null); if (color != null) out.writeInt(color.asRGB());
            out.writeInt(data.map.size());
            for (Map.Entry<NamespacedKey, Object> e : data.map.entrySet()) {
                out.writeUTF(e.getKey().getNamespace()); out.writeUTF(e.getKey().getKey());
                switch (e.getValue()) {
                    case String s -> { out.writeByte('S'); out.writeUTF(s); }
                    case Integer i -> { out.writeByte('I'); out.writeInt(i); }
                    default -> { out.writeByte('L'); out.writeLong((Long) e.getValue()); }
                }
            }
        }

        static Meta read(DataInputStream in, boolean potion) throws IOException {
            Meta m = potion ? new Potion() : new Meta();
            if (in.readBoolean()) m.name = in.readUTF();
            String[] lore = new String[in.readInt()];
            for (int i = 0; i < lore.length; i++) lore[i] = in.readUTF();
            m.setLore(List.of(lore));
            for (int n = in.readInt(); n > 0; n--) m.flags.add(ItemFlag.valueOf(in.readUTF()));
            if (in.readBoolean()) m.model = in.readInt();
            if (in.readBoolean()) m.color = Color.fromRGB(in.readInt());
            for (int n = in.readInt(); n > 0; n--) m.data.map.put(new NamespacedKey(in.readUTF(), in.readUTF()), switch (in.readByte()) {
                case 'S' -> in.readUTF();
                case 'I' -> in.readInt();
                default -> in.readLong();
            });
            return m;
        }

        @Override public boolean hasDisplayName() { return name != null; }

        @Override public String getDisplayName() { return name == null ? "" : name; }

        @Override public void setDisplayName(String name) { this.name = name; }

        @Override public boolean hasLore() { return lore != null; }

        @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

        @Override public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore); }

        @Override public void addItemFlags(ItemFlag... flags) { Collections.addAll(this.flags, flags); }

        @Override public void setCustomModelData(Integer data) { model = data; }

        @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

        @Override public boolean equals(Object o) {
            return o instanceof Meta m && Objects.equals(name, m.name) && Objects.equals(lore, m.lore) && flags.equals(m.flags)
                && Objects.equals(model, m.model) && Objects.equals(color, m.color) && data.map.equals(m.data.map);
        }

        @Override public int hashCode() { return Objects.hash(name, lore, flags, model, color, data.map); }
    }

    private static final class Potion extends Meta implements PotionMeta {
        @Override public void setColor(Color color) { this.color = color; }
    }

    private static final class Data implements PersistentDataContainer {
        final Map<NamespacedKey, Object> map = new HashMap<>();

        /**
         * A null value is stored here; Paper rejects it with IllegalArgumentException.
         */
        @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { map.put(key, value); }

        /**
         * A value stored under another type throws ClassCastException here, where Paper throws
         * IllegalArgumentException.
         */
        @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) { return type.getComplexType().cast(map.get(key)); }

        @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return type.getComplexType().isInstance(map.get(key)); }

        @Override public Set<NamespacedKey> getKeys() { return Set.copyOf(map.keySet()); }
    }
}
