/*
 * Runs the player brew market: the command router and two event handlers pass player actions to a
 * MarketRepository whose CompletableFuture results come back through then, which moves success
 * handling onto the player's own scheduler before menus, inventories or the economy are touched.
 * Actions that move money or items happen in two steps. First a repository call reserves or begins
 * a record. Then the economy or inventory change is made, and a second call (paid or release,
 * finishDelivery, finishPayout, finishDeposit) reports how it went. An economy call that throws
 * sends the record to quarantine instead. Linked barrels are looked up in repository.barrels() by
 * a world:x:y:z key.
 */
package com.fenmetix.bartender.market;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.command.BarCommand;
import com.fenmetix.bartender.menu.Menus;
import com.fenmetix.bartender.util.DrinkManager;
import com.fenmetix.bartender.util.MessageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/** Player brew market: linked barrels, listings, purchases, the inbox and seller payouts. */
public final class MarketManager implements Listener {
    private final TheBartender plugin;
    /**
     * Tag that marks an item as a brew; sell refuses any item whose persistent data lacks it as a
     * string.
     */
    private final NamespacedKey drinkId;
    private final MarketRepository repository;

    public MarketManager(TheBartender plugin) {
        this.plugin = plugin;
        this.drinkId = new NamespacedKey(plugin, "drink_id");
        // The player data manager must already exist, because its repository's startup() result is
        // passed in here.
        this.repository = new MarketRepository(plugin.getDataFolder().toPath(), plugin.getConfig(), plugin.getLogger(),
                plugin.getPlayerDataManager().repository().startup());
    }

    private MessageUtil messages() { return plugin.getMessageUtil(); }

    private Menus m() { return plugin.getMenus(); }

    /**
     * Splits cents into whole units and a two-digit remainder after the configured currency
     * prefix, so 1234 gives "$12.34" with the default. Locale.ROOT keeps the digits plain.
     */
    private String money(long cents) {
        return String.format(Locale.ROOT, "%s%d.%02d", plugin.getConfig().getString("settings.currency", "$"), cents / 100, cents % 100);
    }

    /**
     * Every barrel lookup (link, sell, use, breakBarrel) builds its key here, so a barrel at 10,
     * 64, -3 in world "world" is always stored and found as "world:10:64:-3".
     */
    private static String key(Block block) { return block.getWorld().getName() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ(); }

    /** Runs a repository result on the player's thread; a failure is reported to the player. */
    private <T> void then(Player player, CompletableFuture<T> future, Consumer<T> action) {
        // whenComplete runs on whichever thread finished the future, so only the success action is
        // rescheduled onto the player's thread. Failures go straight to failed.
        future.whenComplete((value, error) -> {
            if (error != null) failed(player, error);
            else player.getScheduler().run(plugin, task -> action.accept(value), null);
        });
    }

    private void failed(CommandSender sender, Throwable error) {
        while (error instanceof CompletionException && error.getCause() != null) error = error.getCause();
        // A refusal shows its own message to the player. Any other error is logged with its stack
        // trace, and the player sees only the generic marketFailed line.
        if (error instanceof MarketActionException) plugin.reply(sender, "operationFailed", "reason", error.getMessage());
        else {
            plugin.getLogger().log(Level.WARNING, "Market operation failed", error);
            plugin.reply(sender, "marketFailed");
        }
    }

    public void command(CommandSender sender, String[] args) {
        // args[1] is the subcommand. With fewer than two arguments the market menu opens.
        String sub = args.length < 2 ? "menu" : args[1].toLowerCase(Locale.ROOT);
        // Review and resolve are handled before the player check, so the console can use them too.
        if (sub.equals("review") || sub.equals("resolve")) { admin(sender, args); return; }
        if (!(sender instanceof Player player)) { messages().send(sender, "playersOnly"); return; }
        // Checked before any repository call, so an unready market only ever produces
        // marketUnavailable.
        if (!repository.ready()) { messages().send(player, "marketUnavailable"); return; }
        // Only the subcommands that create or remove links and listings need
        // bartender.market.sell. The others need no extra permission here.
        if (List.of("barrel", "unlink", "sell").contains(sub) && !BarCommand.allowed(player, "bartender.market.sell")) {
            messages().send(player, "noPermission");
            return;
        }
        switch (sub) {
            case "menu" -> open(player, 0);
            case "barrel" -> link(player);
            case "unlink" -> unlink(player);
            case "sell" -> sell(player, args);
            case "mine" -> mine(player);
            case "inbox" -> inbox(player);
            case "withdraw" -> withdraw(player);
            default -> messages().send(player, "marketUsage");
        }
    }

    private void admin(CommandSender sender, String[] args) {
        if (!BarCommand.allowed(sender, "bartender.admin")) { messages().send(sender, "noPermission"); return; }
        if (!repository.ready()) { messages().send(sender, "marketUnavailable"); return; }
        // Admin results are answered straight from the completion thread rather than through then,
        // because the sender may be the console and has no player scheduler.
        if (args[1].equalsIgnoreCase("review")) repository.review().whenComplete((entries, error) -> {
            if (error != null) { failed(sender, error); return; }
            plugin.reply(sender, "marketReview", "count", String.valueOf(entries.size()));
            entries.forEach(entry -> plugin.reply(sender, "marketReviewEntry", "entry", entry));
        });
        else if (args.length != 4) messages().send(sender, "marketUsage");
        else {
            String decision = args[3].toLowerCase(Locale.ROOT);
            repository.resolve(args[2], decision).whenComplete((done, error) -> {
                if (error != null) failed(sender, error);
                else plugin.reply(sender, "marketResolved", "id", args[2], "decision", decision);
            });
        }
    }

    public void open(Player player, int page) {
        if (!repository.ready()) { messages().send(player, "marketUnavailable"); return; }
        // The balance is fetched first so the withdraw button can show it. The catalog is then
        // read synchronously inside the callback.
        then(player, repository.balance(player.getUniqueId()), balance -> {
            List<MarketRepository.Listing> all = repository.catalog();
            // The page is clamped to 0..(size-1)/45. For example, 100 listings allow pages 0 to 2,
            // and an empty catalog gives max(0, -1/45) = 0.
            int current = Math.clamp(page, 0, Math.max(0, (all.size() - 1) / 45));
            Map<Integer, Menus.Button> buttons = new HashMap<>();
            // Each page shows listings current*45 up to (but not including) (current+1)*45 in
            // slots 0 to 44. For example, listing 47 lands on page 1 in slot 47 % 45 = 2.
            for (int i = current * 45; i < Math.min(all.size(), (current + 1) * 45); i++) {
                MarketRepository.Listing listing = all.get(i);
                buttons.put(i % 45, preview(listing, () -> buy(player, listing), "&7Price: &6" + money(listing.cents()), "&7Seller: &f" + listing.sellerName(), "&eClick to buy"));
            }
            // The bottom row holds navigation. Previous sits in slot 45 and Next in slot 53, and
            // Next appears only while more listings follow. With 90 listings, page 1 has 2*45 =
            // 90, which is not below 90, so it gets no Next.
            if (current > 0) buttons.put(45, m().button(Material.ARROW, "&ePrevious", () -> open(player, current - 1)));
            if ((current + 1) * 45 < all.size()) buttons.put(53, m().button(Material.ARROW, "&eNext", () -> open(player, current + 1)));
            buttons.put(48, m().button(Material.COMPASS, "&eMain menu", () -> plugin.getNavigation().home(player)));
            buttons.put(49, m().button(Material.CHEST, "&eInbox", () -> inbox(player), "&7Brews bought or returned to you"));
            buttons.put(50, m().button(Material.BARREL, "&eMy listings", () -> mine(player)));
            buttons.put(51, m().button(Material.EMERALD, "&eWithdraw earnings", () -> { player.closeInventory(); withdraw(player); }, "&7Balance: &6" + money(balance)));
            m().open(player, "market", "Player brew market", 54, buttons);
        });
    }

    /**
     * Deserialises the stored item bytes for the icon and title. The button is tied to the listing
     * id so removePreview can later drop it from an open menu.
     */
    private Menus.Button preview(MarketRepository.Listing listing, Runnable action, String... lore) {
        ItemStack item = ItemStack.deserializeBytes(listing.item());
        return m().identifiedPreview(listing.id(), item, item.getItemMeta().getDisplayName(), action, lore);
    }

    private void buy(Player player, MarketRepository.Listing listing) {
        // Reserving first holds the listing for this buyer while the charge runs. A failed charge
        // releases it, a successful one marks it paid, and a throwing economy sends it to hold.
        then(player, repository.reserve(listing.id(), player.getUniqueId()), reserved -> {
            boolean charged;
            // The economy works in whole currency units, so 1250 cents is charged as 12.5.
            try { charged = DrinkManager.charge(player, reserved.cents() / 100.0); }
            catch (RuntimeException error) { hold(player, reserved.id(), error); return; }
            // Release has nothing to show on success. then is used only so a failure is still
            // reported.
            if (!charged) then(player, repository.release(reserved.id()), done -> {});
            else then(player, repository.paid(reserved.id()), done -> {
                m().removePreview(player, reserved.id());
                messages().send(player, "marketBought", "seller", reserved.sellerName(), "price", money(reserved.cents()));
            });
        });
    }

    /** An economy call that threw: the listing or payout waits for an admin's review. */
    private void hold(Player player, String id, RuntimeException error) {
        // The record is quarantined after logging, and the player is told only once quarantine has
        // completed.
        plugin.getLogger().log(Level.SEVERE, "Economy failed for market " + id + "; held for review", error);
        then(player, repository.quarantine(id), done -> messages().send(player, "marketHeld"));
    }

    private void mine(Player player) {
        // Own listings come from the synchronous catalog. At most 45 are shown and there is no
        // paging; clicking one cancels it under this player's id.
        List<MarketRepository.Listing> own = repository.catalog().stream().filter(l -> l.seller().equals(player.getUniqueId())).limit(45).toList();
        Map<Integer, Menus.Button> buttons = new HashMap<>();
        for (int i = 0; i < own.size(); i++) {
            MarketRepository.Listing listing = own.get(i);
            buttons.put(i, preview(listing, () -> then(player, repository.cancel(listing.id(), player.getUniqueId()), done -> {
                m().removePreview(player, listing.id());
                messages().send(player, "marketCancelled");
            }), "&7Price: &6" + money(listing.cents()), "&eClick to cancel"));
        }
        buttons.put(49, m().button(Material.BARREL, "&eMarket", () -> open(player, 0)));
        m().open(player, "market-mine", "My listings", 54, buttons);
    }

    private void inbox(Player player) {
        // The inbox shows only its first 45 items. Each one is delivered on click.
        then(player, repository.inbox(player.getUniqueId()), items -> {
            Map<Integer, Menus.Button> buttons = new HashMap<>();
            for (int i = 0; i < Math.min(45, items.size()); i++) {
                MarketRepository.Listing listing = items.get(i);
                buttons.put(i, preview(listing, () -> deliver(player, listing), "&eClick to take"));
            }
            buttons.put(49, m().button(Material.BARREL, "&eMarket", () -> open(player, 0)));
            m().open(player, "market-inbox", "Market inbox", 54, buttons);
        });
    }

    private void deliver(Player player, MarketRepository.Listing listing) {
        // beginDelivery comes first, then the item is added only if a free slot exists.
        // finishDelivery is told whether it was handed over, and on a full inventory the preview
        // stays and the player sees fullInventory.
        then(player, repository.beginDelivery(listing.id(), player.getUniqueId()), delivery -> {
            boolean given = player.getInventory().firstEmpty() >= 0;
            if (given) player.getInventory().addItem(ItemStack.deserializeBytes(delivery.item()));
            then(player, repository.finishDelivery(delivery, given), done -> {
                if (!given) { messages().send(player, "fullInventory"); return; }
                m().removePreview(player, delivery.id());
                messages().send(player, "marketDelivered");
            });
        });
    }

    private void withdraw(Player player) {
        // The payout is begun, deposited in whole units, and then finished with the outcome. The
        // same amount is shown whether the deposit succeeded (marketWithdrawn) or not
        // (marketFailed).
        then(player, repository.beginPayout(player.getUniqueId()), payout -> {
            boolean deposited;
            try { deposited = DrinkManager.deposit(player, payout.cents() / 100.0); }
            catch (RuntimeException error) { hold(player, payout.id(), error); return; }
            then(player, repository.finishPayout(payout, deposited), done -> messages().send(player, deposited ? "marketWithdrawn" : "marketFailed", "price", money(payout.cents())));
        });
    }

    private void link(Player player) {
        // Uses the exact block the player is looking at within 5 blocks.
        Block block = player.getTargetBlockExact(5);
        if (block == null || block.getType() != Material.BARREL) { messages().send(player, "marketNoBarrel"); return; }
        String location = key(block);
        UUID owner = repository.barrels().get(location);
        // An unowned barrel is linked to the player. A barrel the player already owns just repeats
        // marketLinked, and one owned by someone else gives marketProtected.
        if (owner == null) then(player, repository.barrel(location, player.getUniqueId(), true), done -> messages().send(player, "marketLinked"));
        else messages().send(player, owner.equals(player.getUniqueId()) ? "marketLinked" : "marketProtected");
    }

    private void unlink(Player player) {
        // Unlinks every barrel the player owns with one future each. allOf waits for them all, and
        // any single failure is reported instead of marketUnlinked.
        List<CompletableFuture<Void>> removals = repository.barrels().entrySet().stream().filter(e -> e.getValue().equals(player.getUniqueId()))
                .map(e -> repository.barrel(e.getKey(), player.getUniqueId(), false)).toList();
        if (removals.isEmpty()) messages().send(player, "marketNoBarrel");
        else then(player, CompletableFuture.allOf(removals.toArray(CompletableFuture[]::new)), done -> messages().send(player, "marketUnlinked"));
    }

    private void sell(Player player, String[] args) {
        if (args.length != 3) { messages().send(player, "marketUsage"); return; }
        double price;
        // Text that does not parse becomes 0, so it is refused below like any non-positive price.
        try { price = Double.parseDouble(args[2]); } catch (NumberFormatException error) { price = 0; }
        // NaN and infinities become 0. Otherwise the price is rounded to cents, so "12.5" gives
        // 1250 and "0.004" gives 0 and is refused.
        long cents = Double.isFinite(price) ? Math.round(price * 100) : 0;
        if (cents <= 0) { messages().send(player, "marketInvalidPrice"); return; }
        Block block = player.getTargetBlockExact(5);
        // Selling needs a barrel linked to this seller, not just any barrel.
        if (block == null || block.getType() != Material.BARREL || !player.getUniqueId().equals(repository.barrels().get(key(block)))) {
            messages().send(player, "marketNoBarrel");
            return;
        }
        // The clone keeps a snapshot of the offer to compare against after the asynchronous
        // deposit.
        ItemStack offered = player.getInventory().getItemInMainHand().clone();
        if (!offered.hasItemMeta() || !offered.getItemMeta().getPersistentDataContainer().has(drinkId, PersistentDataType.STRING)) {
            messages().send(player, "marketNotBrew");
            return;
        }
        // The deposit enforces the configured listing limit (default 10) and returns the new
        // listing id.
        then(player, repository.deposit(player.getUniqueId(), player.getName(), offered.serializeAsBytes(), cents, plugin.getConfig().getInt("market.max-listings", 10)), id -> {
            ItemStack hand = player.getInventory().getItemInMainHand();
            // The hand may have changed while the deposit ran. The item is taken only if it still
            // matches the snapshot in kind and amount, and finishDeposit is told whether it was.
            boolean removed = hand.isSimilar(offered) && hand.getAmount() == offered.getAmount();
            if (removed) player.getInventory().setItemInMainHand(null);
            then(player, repository.finishDeposit(id, removed), done -> messages().send(player, removed ? "marketListed" : "marketNotBrew", "price", money(cents)));
        });
    }

    /**
     * Right-clicking a linked barrel is cancelled so the block's own use does not go ahead. The
     * market menu opens instead, but only with bartender.market.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void use(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null || block.getType() != Material.BARREL || !repository.barrels().containsKey(key(block))) return;
        event.setCancelled(true);
        if (BarCommand.allowed(event.getPlayer(), "bartender.market")) open(event.getPlayer(), 0);
        else messages().send(event.getPlayer(), "noPermission");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void breakBarrel(BlockBreakEvent event) {
        String location = key(event.getBlock());
        UUID owner = repository.barrels().get(location);
        if (owner == null) return;
        Player player = event.getPlayer();
        // Anyone other than the owner needs bartender.admin to break a linked barrel. When the
        // owner or an admin breaks it, the link is removed under the owner's UUID.
        if (!owner.equals(player.getUniqueId()) && !player.hasPermission("bartender.admin")) {
            event.setCancelled(true);
            messages().send(player, "marketProtected");
            return;
        }
        then(player, repository.barrel(location, owner, false), done -> messages().send(player, "marketUnlinked"));
    }

    public void close() { repository.close(); }
}
