/*
 * Runs the plugin's lifecycle: startup builds the config, player data, gameplay managers and
 * optional plugin hooks, then registers commands and listeners and starts a once-per-second tick
 * for each online player. Each tick regenerates sanity on its own interval, applies sanity
 * effects, updates tavern state and refreshes the sanity display, with per-player timers kept in
 * shared maps. Reloads run on a single background thread, reject storage changes, and send replies
 * back through the server schedulers. Shutdown sets a stopping flag first, waits for any running
 * reload, then closes managers and saves player data.
 */
package com.fenmetix.bartender;

import com.fenmetix.bartender.command.BarCommand;
import com.fenmetix.bartender.command.BarTabCompleter;
import com.fenmetix.bartender.command.BartenderCommand;
import com.fenmetix.bartender.command.DrunkCommand;
import com.fenmetix.bartender.command.SanityCommand;
import com.fenmetix.bartender.config.ConfigManager;
import com.fenmetix.bartender.data.PlayerDataManager;
import com.fenmetix.bartender.gameplay.BrewingManager;
import com.fenmetix.bartender.gameplay.TavernManager;
import com.fenmetix.bartender.hook.BreweryHook;
import com.fenmetix.bartender.hook.McMMOHook;
import com.fenmetix.bartender.hook.PlaceholderAPIHook;
import com.fenmetix.bartender.hook.WorldGuardHook;
import com.fenmetix.bartender.listener.ChatSlurListener;
import com.fenmetix.bartender.listener.InsanityDeathListener;
import com.fenmetix.bartender.listener.InventoryListener;
import com.fenmetix.bartender.listener.PlayerListener;
import com.fenmetix.bartender.market.MarketManager;
import com.fenmetix.bartender.menu.Menus;
import com.fenmetix.bartender.menu.Navigation;
import com.fenmetix.bartender.npc.BartenderNPCManager;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import com.fenmetix.bartender.util.ColorFormat;
import com.fenmetix.bartender.util.DrinkManager;
import com.fenmetix.bartender.util.MessageUtil;
import com.fenmetix.bartender.util.SanityDisplay;
import com.fenmetix.bartender.util.SanityEffectsUtil;
import com.fenmetix.bartender.util.UpdateChecker;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class TheBartender extends JavaPlugin implements Listener {

    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so it is null outside the
     * enabled period.
     */
    public static TheBartender instance;
    private ConfigManager configs;
    private PlayerDataManager playerDataManager;
    private MessageUtil messageUtil;
    private BreweryHook breweryHook;
    private McMMOHook mcmmoHook;
    private WorldGuardHook worldGuard;
    private TavernManager taverns;
    private BartenderNPCManager npcManager;
    private BrewingManager brewing;
    private final SanityDisplay sanityDisplay = new SanityDisplay(this);
    private Menus menus;
    private Navigation navigation;
    private MarketManager market;
    private PlaceholderAPIHook placeholders;
    private PlaceholderAPIHook legacyPlaceholders;
    /**
     * Folia only: one repeating entity-scheduler task per player, so a repeated start or a quit
     * can cancel the previous task instead of leaving two running.
     */
    private final Map<UUID, ScheduledTask> playerTasks = new ConcurrentHashMap<>();
    /**
     * Per-player pair of System.nanoTime stamps: index 0 is the last sanity regeneration and index
     * 1 is the last full tavern tick. Clearing the map restarts both timers from the next tick.
     */
    private final Map<UUID, long[]> clocks = new ConcurrentHashMap<>();
    /**
     * One daemon thread, so reloads run one after another and never block the main thread or keep
     * the JVM alive at exit.
     */
    private final ExecutorService configWorker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TheBartender-Config");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because the tick tasks and the reload thread read it while onDisable sets it.
     */
    private volatile boolean stopping;
    private boolean folia;
    /**
     * Written by the update-check callback, possibly on another thread, and read elsewhere.
     */
    public volatile String latestVersion;

    @Override
    public FileConfiguration getConfig() {
        // Before the ConfigManager exists, the default Bukkit config is returned; after that,
        // every lookup reads the currently published runtime snapshot.
        return configs == null ? super.getConfig() : configs.runtime();
    }

    @Override
    public void onEnable() {
        instance = this;
        // Any exception or linkage error during startup is caught at the end of this method,
        // logged, and the plugin disables itself instead of running half set up.
        try {
            Configurator.setLevel("com.fenmetix.bartender.shaded.hikari", Level.ERROR);
            // Created before anything that reads settings, because getConfig switches to this
            // manager as soon as the field is set.
            configs = new ConfigManager(this);
            messageUtil = new MessageUtil(this);
        try {
            // Folia is detected by whether this class exists, and the result decides which
            // scheduler drives the per-player ticks.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            folia = true;
        } catch (ClassNotFoundException ignored) {
            folia = false;
        }
        // The exception leaves the outer try, so a server with neither economy bridge loaded
        // disables the plugin.
        if (!Bukkit.getPluginManager().isPluginEnabled("Vault") && !Bukkit.getPluginManager().isPluginEnabled("ServiceIO"))
            throw new IllegalStateException("Install Vault or ServiceIO AND a compatible economy provider.");
        playerDataManager = new PlayerDataManager(this);
        SanityEffectsUtil.reload(this);
        if (Bukkit.getPluginManager().isPluginEnabled("WorldGuard")) worldGuard = new WorldGuardHook();
        taverns = new TavernManager(this);
        brewing = new BrewingManager(this);
        Plugin mcmmo = Bukkit.getPluginManager().getPlugin("mcMMO");
        if (mcmmo != null && mcmmo.isEnabled()) {
            try {
                mcmmoHook = new McMMOHook(this, mcmmo);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                getLogger().warning("mcMMO Alchemy hook unavailable: " + error.getMessage());
            }
        }
        menus = new Menus(this);
        navigation = new Navigation(this);
        market = new MarketManager(this);
        if (Bukkit.getPluginManager().isPluginEnabled("BreweryX")) breweryHook = new BreweryHook(this);
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            placeholders = new PlaceholderAPIHook(this);
            placeholders.register();
            // A second expansion under an extra identifier is registered alongside the default
            // one, and both are unregistered on disable.
            legacyPlaceholders = new PlaceholderAPIHook(this, "thebartender");
            legacyPlaceholders.register();
        }
        if (isCitizensEnabled()) {
            npcManager = new BartenderNPCManager(this);
            Bukkit.getPluginManager().registerEvents(npcManager, this);
        }
        getCommand("bar").setExecutor(new BarCommand(this));
        getCommand("bar").setTabCompleter(new BarTabCompleter());
        getCommand("drunk").setExecutor(new DrunkCommand(this));
        getCommand("setsanity").setExecutor(new SanityCommand(this));
        getCommand("resetsanity").setExecutor(new SanityCommand(this));
        BartenderCommand legacyCommand = new BartenderCommand(this);
        getCommand("bartender").setExecutor(legacyCommand);
        getCommand("bartender").setTabCompleter(legacyCommand);
        BarTabCompleter sanityTabs = new BarTabCompleter();
        for (String name : List.of("setsanity", "resetsanity"))
            getCommand(name).setTabCompleter((sender, command, label, args) -> {
                String[] routed = new String[args.length + 1];
                routed[0] = name;
                System.arraycopy(args, 0, routed, 1, args.length);
                return sanityTabs.onTabComplete(sender, command, label, routed);
            });
        // The plugin registers itself as a listener too, so its join and quit handlers start and
        // stop the per-player tasks.
        for (Listener listener : List.of(this, new InventoryListener(this), new PlayerListener(this), new InsanityDeathListener(this), brewing, menus, market, new ChatSlurListener(this)))
            Bukkit.getPluginManager().registerEvents(listener, this);
        // On Folia, players already online at enable time get their own task here; later arrivals
        // get one from the join handler. Elsewhere, one global timer ticks every online player
        // every 20 ticks.
        if (folia) Bukkit.getOnlinePlayers().forEach(this::startPlayerTask);
        else Bukkit.getScheduler().runTaskTimer(this, () -> Bukkit.getOnlinePlayers().forEach(this::tickPlayer), 20L, 20L);
        // Economy setup waits one tick so an economy plugin that enables after this one can still
        // register its provider; if none is found, only a warning is logged.
        Bukkit.getGlobalRegionScheduler().runDelayed(this, task -> {
            if (!DrinkManager.setupEconomy()) {
                getLogger().warning("Vault/ServiceIO is present but no economy provider is registered. Purchases remain unavailable until an economy plugin is ready.");
            }
        }, 1L);
        Metrics metrics = new Metrics(this, 26021);
        metrics.addCustomChart(new SimplePie("breweryx_hooked", () -> breweryHook == null ? "No" : "Yes"));
        new UpdateChecker(this, 82688).getVersion(new UpdateChecker.VersionCallback() {
            @Override public void onSuccess(String version) {
                latestVersion = version;
                // The check is a case-insensitive string comparison, so any difference from the
                // running version is reported, whether newer or older.
                if (!version.equalsIgnoreCase(getDescription().getVersion())) {
                    getLogger().info("SpigotMC published version: " + version + "; running " + getDescription().getVersion());
                    getLogger().info("https://www.spigotmc.org/resources/82688/");
                }
            }

            @Override public void onFailure(Throwable error) {
                getLogger().warning("Could not check for updates: " + error.getMessage());
            }
        });
        startupBanner();
        } catch (Exception | LinkageError error) {
            getLogger().log(java.util.logging.Level.SEVERE, "The Bartender could not start", error);
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    private void tickPlayer(Player player) {
        // Ticks are skipped during shutdown, for dead players, and while player data cannot be
        // written, so no sanity change is lost or written at the wrong time.
        if (stopping || player.isDead() || !playerDataManager.writable()) return;
        long now = System.nanoTime();
        // A new player's regen timer starts at the current time, so the first regeneration comes
        // one full interval after the first tick. The tavern timer starts at zero.
        long[] time = clocks.computeIfAbsent(player.getUniqueId(), id -> new long[] {now, 0L});
        int sanity = playerDataManager.getSanity(player.getUniqueId());
        if (now - time[0]
                >= Math.max(1, getConfig().getInt("settings.sanityRegenIntervalSeconds", 60)) * 1_000_000_000L) {
            // The sum is computed as a long so large configured values cannot overflow an int
            // before clamping. Example: sanity 98 + amount 1 + tavern bonus 3 = 102, clamped to a
            // maximum of 100, stores 100. A negative bonus can lower the result, but never below
            // 0.
            long value = (long) sanity + Math.max(0, getConfig().getInt("settings.sanityRegenAmount", 1))
                    + taverns.regenBonus(player);
            playerDataManager.setSanity(player.getUniqueId(), (int) Math.clamp(value, 0,
                    Math.max(1, getConfig().getInt("settings.maxSanity", 100))));
            // The value is read back after setSanity so effects and the display use what was
            // actually stored.
            sanity = playerDataManager.getSanity(player.getUniqueId());
            time[0] = now;
        }
        SanityEffectsUtil.applySanityEffects(player, this, sanity);
        taverns.processStay(player);
        // A full tavern tick runs at most once every ten seconds. On the other ticks only
        // taverns.at is called.
        if (now - time[1] >= 10_000_000_000L) {
            taverns.tick(player);
            time[1] = now;
        } else {
            taverns.at(player);
        }
        // The false flag here contrasts with refreshSanityDisplay, which passes true for an
        // immediate refresh after a change made outside the tick.
        sanityDisplay.update(player, sanity, false);
    }

    public void refreshSanityDisplay(Player player) {
        sanityDisplay.update(player, playerDataManager.getSanity(player.getUniqueId()), true);
    }

    public void startPlayerTask(Player player) {
        // Outside Folia the global timer already covers every player, so no per-player task is
        // made.
        if (!folia) return;
        ScheduledTask old = playerTasks.remove(player.getUniqueId());
        if (old != null) old.cancel();
        ScheduledTask task = player.getScheduler().runAtFixedRate(this, scheduled -> tickPlayer(player), null, 20L, 20L);
        // A null task is not stored, so the quit handler has nothing to cancel for that player.
        if (task != null) playerTasks.put(player.getUniqueId(), task);
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        startPlayerTask(event.getPlayer());
        // Players with the convert permission are told at join when legacy data still waits to be
        // converted.
        if (event.getPlayer().hasPermission("bartender.convert") && playerDataManager.repository().legacyPending())
            messageUtil.send(event.getPlayer(), "storageLocked");
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // Every per-player cache is dropped before the final save, so a player who rejoins starts
        // with fresh timers and display state.
        UUID id = event.getPlayer().getUniqueId();
        ScheduledTask task = playerTasks.remove(id);
        if (task != null) task.cancel();
        clocks.remove(id);
        sanityDisplay.forget(id);
        SanityEffectsUtil.forget(id);
        taverns.forget(id);
        playerDataManager.save(id);
    }

    public void reply(CommandSender sender, String key, String... replacements) {
        // Messages go through the player's own scheduler or the global region scheduler, so
        // callers such as the reload thread can reply from off the main thread. Nothing is sent
        // once shutdown has begun.
        if (stopping) return;
        if (sender instanceof Player player)
            player.getScheduler().run(this, task -> messageUtil.send(sender, key, replacements), null);
        else Bukkit.getGlobalRegionScheduler().execute(this, () -> messageUtil.send(sender, key, replacements));
    }

    public void reloadAll(CommandSender sender) {
        configWorker.execute(() -> {
            try {
                // The new snapshot is only loaded here; nothing is live until publish.
                ConfigManager.Snapshot next = configs.load();
                // Storage settings are compared as flattened maps, so any changed, added or
                // removed storage key aborts the reload and the old config stays in effect.
                if (!storageSettings(getConfig()).equals(storageSettings(next.runtime())))
                    throw new IllegalArgumentException("Storage changes require a server restart; configuration was not reloaded");
                // All three prepare steps run before anything is applied, so a failure in any of
                // them leaves the running state as it was. Region changes apply before the
                // snapshot is published, and sanity and recipe changes after.
                Runnable sanity = SanityEffectsUtil.prepareReload(this);
                Runnable recipes = brewing.prepareReload();
                Runnable regions = taverns.prepareReload(next.runtime());
                regions.run();
                configs.publish(next);
                sanity.run();
                recipes.run();
                // The per-player timers are reset, so regeneration restarts from the next tick
                // using the new interval.
                clocks.clear();
                reply(sender, "reload");
            } catch (Exception error) {
                getLogger().log(java.util.logging.Level.WARNING, "Configuration reload failed", error);
                reply(sender, "operationFailed", "reason", error.getMessage());
            }
        });
    }

    /**
     * Flattens the storage section into path-to-value pairs, skipping the section nodes themselves
     * because their leaves already appear under deeper keys. A missing section gives an empty map,
     * so two configs that both lack one compare equal.
     */
    private static Map<String, Object> storageSettings(ConfigurationSection config) {
        Map<String, Object> values = new TreeMap<>();
        ConfigurationSection storage = config.getConfigurationSection("storage");
        if (storage != null)
            storage.getValues(true).forEach((key, value) -> {
                if (!(value instanceof ConfigurationSection)) values.put(key, value);
            });
        return values;
    }

    public boolean npcCommand(CommandSender sender, Command command, String[] args) {
        if (npcManager == null) {
            messageUtil.send(sender, "noCitizens");
            return true;
        }
        // The label is always passed as "npc", whichever command the sender typed.
        return npcManager.onCommand(sender, command, "npc", args);
    }

    public boolean worldGuardExists(World world, String id) {
        // The plugin-enabled check is repeated on each call so a hook created at startup is not
        // used after WorldGuard has been disabled. Both region helpers return false without a
        // hook.
        return worldGuard != null && Bukkit.getPluginManager().isPluginEnabled("WorldGuard") && worldGuard.exists(world, id);
    }

    public boolean worldGuardContains(Location location, String id) {
        return worldGuard != null && Bukkit.getPluginManager().isPluginEnabled("WorldGuard") && worldGuard.contains(location, id);
    }

    public ConfigurationSection drinkConfig(String id) {
        // A "native/" prefix (seven characters) selects a brewing definition: "native/ale" looks
        // up "ale" there, while "ale" reads the "bar.ale" section from the config.
        return id.startsWith("native/") ? brewing.definition(id.substring(7))
                : getConfig().getConfigurationSection("bar." + id);
    }

    @Override
    public void onDisable() {
        // Set first so any tick or reply still queued does nothing while the managers below are
        // closing.
        stopping = true;
        playerTasks.values().forEach(ScheduledTask::cancel);
        playerTasks.clear();
        sanityDisplay.clear();
        clocks.clear();
        if (!folia) Bukkit.getScheduler().cancelTasks(this);
        configWorker.shutdown();
        try {
            // Waits up to 15 seconds for a running reload to finish before the managers it touches
            // are closed; an interrupt keeps the thread's interrupted flag set.
            configWorker.awaitTermination(15, TimeUnit.SECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        // Each close is guarded by a null check because a failed startup can leave later managers
        // unset.
        if (placeholders != null) placeholders.unregister();
        if (legacyPlaceholders != null) legacyPlaceholders.unregister();
        if (npcManager != null) npcManager.close();
        if (taverns != null) taverns.close();
        if (market != null) {
            try {
                // Market and player-data closes each catch their own failure, so a market error
                // does not skip the final player-data save.
                market.close();
            } catch (Exception error) {
                getLogger().log(java.util.logging.Level.SEVERE, "Market shutdown failed", error);
            }
        }
        if (playerDataManager != null) {
            try {
                playerDataManager.close();
            } catch (Exception error) {
                getLogger().log(java.util.logging.Level.SEVERE, "Final player-data save failed", error);
            }
        }
        SanityEffectsUtil.clear();
        DrinkManager.clear();
        instance = null;
    }

    private void startupBanner() {
        getLogger().info("");
        getLogger().info("  _____ _            ____             _                 _           ");
        getLogger().info(" |_   _| |__   ___  | __ )  __ _ _ __| |_ ___ _ __   __| | ___ _ __ ");
        getLogger().info("   | | | '_ \\ / _ \\ |  _ \\ / _` | '__| __/ _ \\ '_ \\ / _` |/ _ \\ '__|");
        getLogger().info("   | | | | | |  __/ | |_) | (_| | |  | ||  __/ | | | (_| |  __/ |   ");
        getLogger().info("   |_| |_| |_|\\___| |____/ \\__,_|_|   \\__\\___|_| |_|\\__,_|\\___|_|   ");
        getLogger().info("                TheBartender v" + getDescription().getVersion() + " by ExampleDev");
        getLogger().info("");
    }

    public boolean isCitizensEnabled() {
        return Bukkit.getPluginManager().isPluginEnabled("Citizens");
    }

    public BreweryHook getBreweryHook() {
        return breweryHook;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public MessageUtil getMessageUtil() {
        return messageUtil;
    }

    public TavernManager getTaverns() {
        return taverns;
    }

    public McMMOHook getMcMMOHook() {
        return mcmmoHook;
    }

    public BrewingManager getBrewing() {
        return brewing;
    }

    public Menus getMenus() {
        return menus;
    }

    public Navigation getNavigation() {
        return navigation;
    }

    public MarketManager getMarket() {
        return market;
    }

    public BartenderNPCManager getNpcManager() {
        return npcManager;
    }

    public String getMessage(String key) {
        // A missing key is used as its own text, so an unknown key prints the key name,
        // color-formatted, instead of null.
        return ColorFormat.color(getConfig().getString(key, key));
    }
}
