// The stand-in Paper server: `standin.Server <folder> [--with Vault,...]` runs TheBartender from the build with a console on stdin.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server implements org.bukkit.Server {
    static Server it;
    final Plugins plugins = new Plugins();
    final Ticks ticks = new Ticks();
    final Land world = new Land();
    private final List<Person> people = new CopyOnWriteArrayList<>();
    private final Thread main = Thread.currentThread();

    // The console as a command sender: replies are printed as [console] lines; it has every permission.
    final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { Console.say("console", message); }

        @Override public boolean hasPermission(String name) { return true; }
    };

    public static void main(String[] args) throws Exception {
        if (args.length != 1 && !(args.length == 3 && args[1].equals("--with"))) {
            System.err.println("Usage: standin.Server <folder> [--with Vault,PlaceholderAPI,Citizens,WorldGuard,BreweryX,mcMMO]");
            System.exit(2);
        }
        File root = new File(args[0]);
        File bstats = new File(root, "plugins/bStats/config.yml"), config = new File(root, "plugins/TheBartender/config.yml");
        bstats.getParentFile().mkdirs();
        Files.writeString(bstats.toPath(), "enabled: false\n");
        YamlConfiguration owner = new YamlConfiguration();
        try {
            if (config.exists()) owner.load(config);
            if (!owner.isSet("settings.updateCheckUrl")) {
                owner.set("settings.updateCheckUrl", "http://127.0.0.1:9/");
                owner.save(config);
            }
        } catch (InvalidConfigurationException unreadable) {
            // left as it is, for TheBartender to report
        }
        Logger top = Logger.getLogger("");
        for (Handler handler : top.getHandlers()) top.removeHandler(handler);
        top.addHandler(new Handler() {
            private final SimpleFormatter format = new SimpleFormatter();

            @Override public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                Console.print("[" + record.getLevel() + "] " + format.formatMessage(record));
                for (Throwable error = record.getThrown(); error != null; error = error.getCause())
                    Console.print((error == record.getThrown() ? "" : "Caused by: ") + error);
            }

            @Override public void flush() {}

            @Override public void close() {}
        });
        it = new Server();
        Bukkit.setServer(it);
        Words.register(it);
        for (String name : args.length == 3 ? args[2].split(",") : new String[0]) {
            try { it.plugins.enableStandin(root, name.strip()); }
            catch (ReflectiveOperationException error) { Logger.getLogger("Server").severe("No stand-in plugin named " + name); }
        }
        try { it.plugins.load(root); }
        catch (Exception error) { Logger.getLogger("Server").log(Level.SEVERE, "Could not load TheBartender", error); }
        it.console();
        it.plugins.disableAll();
        System.out.flush();
        System.exit(0);
    }

    static Thread daemon(Runnable work) {
        Thread thread = new Thread(work, "Stand-in worker");
        thread.setDaemon(true);
        return thread;
    }

    // Each line runs on this main thread, then one tick; while no line waits, the server ticks 20 times a second.
    private void console() throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String end = new String("end of input");
        daemon(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(end);
        }).start();
        long next = System.nanoTime() + 50_000_000L;
        while (true) {
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) { tick(); next += 50_000_000L; continue; }
            if (line == end || line.strip().equals("stop")) return;
            Console.run(line);
            tick();
            next = System.nanoTime() + 50_000_000L;
        }
    }

    void tick() {
        ticks.tick();
        for (Person person : people) if (person.isOnline()) person.tickEffects();
    }

    Person person(String name) { return people.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }

    Location spawn() { return new Location(world, 0.5, 64, 0.5); }

    void join(String name, boolean op) {
        Person person = person(name);
        // A returning player gets the same Person object back, with its inventory and other state
        // kept, whereas Bukkit builds a new Player object on each login.
        if (person == null) people.add(person = new Person(name, spawn()));
        else if (person.isOnline()) throw new IllegalStateException(name + " is already online");
        person.op = op;
        person.online = true;
        plugins.callEvent(new PlayerJoinEvent(person));
    }

    void quit(Person person) {
        plugins.callEvent(new PlayerQuitEvent(person));
        person.closeInventory();
        person.online = false;
        ticks.retire(person);
    }

    // A command line as Bukkit runs it: the label (with aliases and the plugin: prefix), then the arguments.
    void dispatch(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = plugins.commands.get(label);
        // A disabled plugin's command is reported as unknown here; Bukkit's PluginCommand.execute
        // throws a CommandException for it instead.
        if (command == null || !command.getPlugin().isEnabled()) { sender.sendMessage("Unknown command"); return; }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable error) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + command.getPlugin().getDescription().getFullName(), error);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    List<String> complete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = plugins.commands.get(parts[0].toLowerCase(Locale.ROOT));
        return command == null || !command.getPlugin().isEnabled() ? List.of()
                : command.tabComplete(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
    }

    @Override public String getName() { return "Paper"; }

    @Override public String getVersion() { return "stand-in (MC: 1.21)"; }

    @Override public boolean getOnlineMode() { return false; }

    @Override public Collection<? extends Player> getOnlinePlayers() { return people.stream().filter(Person::isOnline).toList(); }

    @Override public Player getPlayerExact(String name) { Person person = person(name); return person != null && person.isOnline() ? person : null; }

    @Override public PluginManager getPluginManager() { return plugins; }

    @Override public ServicesManager getServicesManager() { return plugins; }

    @Override public BukkitScheduler getScheduler() { return ticks; }

    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return ticks; }

    @Override public AsyncScheduler getAsyncScheduler() { return ticks; }

    @Override public PluginCommand getPluginCommand(String name) { return plugins.commands.get(name.toLowerCase(Locale.ROOT)); }

    /**
     * There is no size check here; Bukkit rejects sizes that are not a multiple of 9 between 9 and
     * 54.
     */
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Slots(size, owner, title); }

    @Override public boolean isOwnedByCurrentRegion(Block block) { return Thread.currentThread() == main; }

    @Override public int broadcastMessage(String message) {
        Console.say("all", message);
        // Counts every online player plus the console without checking the broadcast permission,
        // which Bukkit uses to decide who receives the message.
        return getOnlinePlayers().size() + 1;
    }
}
