// The stand-in server's own console words (join, cmd, show, click, drink, chat, money, wait, ...).
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.potion.PotionEffect;

final class Words {
    private static final ExecutorService CHAT = Executors.newSingleThreadExecutor(Server::daemon);

    private Words() {}

    static void register(Server s) {
        Console.register("join", a -> s.join(a[0], a.length > 1 && a[1].equals("op")));
        Console.register("quit", a -> s.quit(person(a[0])));
        Console.register("perm", a -> person(a[0]).permissions.put(a[1].toLowerCase(Locale.ROOT), Boolean.parseBoolean(a[2])));
        Console.register("cmd", a -> s.dispatch(sender(s, a[0]), rest(a)));
        Console.register("tab", a -> Console.print("[console] " + s.complete(sender(s, a[0]), rest(a))));
        Console.register("show", a -> show(person(a[0])));
        Console.register("click", a -> click(person(a[0]), Integer.parseInt(a[1]), a.length > 2 ? a[2] : "left"));
        Console.register("give", a -> person(a[0]).getInventory().addItem(new ItemStack(material(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1)));
        Console.register("hold", a -> person(a[0]).getInventory().setHeldItemSlot(Integer.parseInt(a[1])));
        Console.register("drink", a -> drink(person(a[0])));
        Console.register("chat", a -> {
            Person p = person(a[0]);
            AsyncChatEvent event = new AsyncChatEvent(p, Component.text(rest(a)));
            CHAT.submit(() -> s.plugins.callEvent(event)).get();
            // The line is printed plainly from the message; the event's renderer and viewers,
            // which Paper uses to build and address the chat line, are not consulted.
            if (!event.isCancelled()) Console.print("[chat] <" + p.getName() + "> " + PlainTextComponentSerializer.plainText().serialize(event.message()));
        });
        Console.register("tp", a -> {
            Person p = person(a[0]);
            Location at = p.getLocation();
            p.teleport(new Location(s.world, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), at.getYaw(), at.getPitch()));
        });
        Console.register("block", a -> block(s, a, 0).setType(material(a[3])));
        Console.register("look", a -> person(a[0]).look = block(s, a, 1));
        Console.register("use", a -> {
            Person p = person(a[0]);
            Block block = target(p);
            PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, block);
            s.plugins.callEvent(event);
            if (!event.isCancelled() && (block.getType() == Material.CHEST || block.getType() == Material.BARREL)) p.openInventory(s.world.container(block));
        });
        Console.register("break", a -> {
            Person p = person(a[0]);
            Block block = target(p);
            BlockBreakEvent event = new BlockBreakEvent(block, p);
            s.plugins.callEvent(event);
            // Only the block becomes air; no items drop, unlike breaking a block in vanilla
            // survival.
            if (!event.isCancelled()) block.setType(Material.AIR);
        });
        Console.register("kill", a -> person(a[0]).setHealth(0));
        Console.register("respawn", a -> person(a[0]).respawn(s.spawn()));
        Console.register("effects", a -> {
            Person p = person(a[0]);
            List<String> effects = new ArrayList<>();
            for (PotionEffect e : p.getActivePotionEffects())
                effects.add(e.getType().getKey().getKey() + " " + (e.getDuration() + 19) / 20 + "s amp " + e.getAmplifier());
            Console.print("[console] " + p.getName() + " health " + p.getHealth() + " effects " + effects);
        });
        Console.register("money", a -> {
            Person p = s.person(a[0]);
            RegisteredServiceProvider<Economy> registration = s.plugins.getRegistration(Economy.class);
            if (p == null) throw new IllegalArgumentException(a[0] + " never joined");
            if (registration == null) throw new IllegalStateException("No economy is registered");
            Economy economy = registration.getProvider();
            if (a.length > 1) {
                double want = Double.parseDouble(a[1]), have = economy.getBalance(p);
                if (want > have) economy.depositPlayer(p, want - have);
                else if (want < have) economy.withdrawPlayer(p, have - want);
            }
            Console.print(String.format(Locale.ROOT, "[console] %s balance %.2f", p.getName(), economy.getBalance(p)));
        });
        Console.register("wait", a -> {
            long next = System.nanoTime();
            for (long n = Math.round(Double.parseDouble(a[0]) * 20); n > 0; n--) {
                next += 50_000_000L;
                Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
                s.tick();
            }
        });
    }

    private static Person person(String name) { return (Person) Console.player(name); }

    private static CommandSender sender(Server s, String name) { return name.equalsIgnoreCase("console") ? s.console : person(name); }

    private static String rest(String[] args) { return String.join(" ", Arrays.copyOfRange(args, 1, args.length)); }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("Unknown material " + name);
        return material;
    }

    private static Block block(Server s, String[] a, int from) {
        return s.world.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static Block target(Person p) {
        Block block = p.getTargetBlockExact(5);
        if (block == null) throw new IllegalStateException(p.getName() + " is not looking at a block within reach");
        return block;
    }

    // The open inventory's title and filled slots, then the player's storage with the held slot marked by *.
    private static void show(Person p) {
        InventoryView view = p.getOpenInventory();
        Console.print("[console] open: " + view.getTitle() + " (" + view.getTopInventory().getSize() + ")");
        slots(view.getTopInventory(), -1);
        Console.print("[console] inventory: " + p.getName() + " (held " + p.getInventory().getHeldItemSlot() + ")");
        slots(p.getInventory(), p.getInventory().getHeldItemSlot());
    }

    // One line a filled slot: index, material, amount, "name", | lore lines, {plugin data}.
    private static void slots(Inventory inventory, int held) {
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null) continue;
            StringBuilder line = new StringBuilder("[console] " + i + (i == held ? "* " : " ") + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) line.append(" \"").append(meta.getDisplayName()).append('"');
            if (meta != null && meta.hasLore()) meta.getLore().forEach(lore -> line.append(" | ").append(lore));
            if (meta != null && !meta.getPersistentDataContainer().getKeys().isEmpty()) line.append(' ').append(data(meta.getPersistentDataContainer()));
            Console.print(line.toString());
        }
    }

    private static List<String> data(PersistentDataContainer data) {
        List<String> values = new ArrayList<>();
        for (NamespacedKey key : data.getKeys())
            for (PersistentDataType<?, ?> type : List.of(PersistentDataType.STRING, PersistentDataType.INTEGER, PersistentDataType.LONG))
                if (data.has(key, type)) values.add(key.getKey() + "=" + data.get(key, type));
        values.sort(null);
        return values;
    }

    // Raw slots: the top inventory first, then the player's storage (9-35, then the hotbar); shift moves the stack across.
    private static void click(Person p, int raw, String how) {
        InventoryView view = p.getOpenInventory();
        int top = view.getTopInventory().getSize();
        if (raw < 0 || raw >= top + 36) throw new IllegalArgumentException("No raw slot " + raw + " in this view");
        ClickType type = switch (how) { case "right" -> ClickType.RIGHT; case "shift" -> ClickType.SHIFT_LEFT; default -> ClickType.LEFT; };
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type);
        Server.it.plugins.callEvent(event);
        ItemStack item = event.getCurrentItem();
        if (event.isCancelled() || type != ClickType.SHIFT_LEFT || item == null) return;
        Inventory other = raw < top ? view.getBottomInventory() : view.getTopInventory();
        ItemStack left = other.addItem(item.clone()).get(0);
        event.getClickedInventory().setItem(event.getSlot(), left);
    }

    // The main-hand item is drunk unless the event is cancelled: a potion leaves a glass bottle, anything else loses one.
    private static void drink(Person p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) throw new IllegalStateException(p.getName() + " holds nothing");
        ItemStack item = hand.clone();
        PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(p, item);
        Server.it.plugins.callEvent(event);
        if (event.isCancelled()) return;
        item.setAmount(item.getAmount() - 1);
        // A replacement item set on the event through Paper's setReplacement is not consulted; a
        // potion always leaves a plain glass bottle.
        p.getInventory().setItemInMainHand(item.getType() == Material.POTION ? new ItemStack(Material.GLASS_BOTTLE) : item);
    }
}
