// The stand-in server's plugin manager: loading (plugin.yml), enabling, events, services, permission defaults.
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

final class Plugins implements PluginManager, ServicesManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {}

    private static final Logger LOG = Logger.getLogger("Server");
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final Map<String, String> defaults = new HashMap<>();
    final Map<String, PluginCommand> commands = new HashMap<>();

    void enableStandin(File root, String name) throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) Class.forName("standin.plugins." + name).getDeclaredConstructor().newInstance();
        plugin.init(new PluginDescriptionFile(name, "1.0"), new File(root, "plugins/" + name));
        enable(plugin);
    }

    // TheBartender from the build: plugin.yml's main class, commands (usage) and permissions.
    @SuppressWarnings("unchecked")
    void load(File root) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = ClassLoader.getSystemResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the classpath: build with mvn -q package -DskipTests");
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name"), main = (String) yml.get("main");
        JavaPlugin plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
        plugin.init(new PluginDescriptionFile(name, String.valueOf(yml.get("version"))), new File(root, "plugins/" + name));
        ((Map<String, Map<String, Object>>) yml.get("commands")).forEach((label, spec) -> {
            PluginCommand command = new PluginCommand(label, plugin);
            command.setUsage((String) spec.get("usage"));
            commands.put(label.toLowerCase(Locale.ROOT), command);
            commands.put(name.toLowerCase(Locale.ROOT) + ":" + label.toLowerCase(Locale.ROOT), command);
        });
        ((Map<String, Map<String, Object>>) yml.get("permissions")).forEach((node, spec) ->
            defaults.put(node.toLowerCase(Locale.ROOT), String.valueOf(spec.getOrDefault("default", "op")).toLowerCase(Locale.ROOT)));
        enable(plugin);
    }

    private void enable(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
        LOG.info("Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable error) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), error);
            disablePlugin(plugin);
        }
    }

    void disableAll() { new ArrayList<>(plugins.values()).reversed().forEach(this::disablePlugin); }

    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        LOG.info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable error) {
            LOG.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), error);
        }
        Server.it.ticks.cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        services.removeIf(service -> service.getPlugin() == plugin);
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override public boolean isPluginEnabled(String name) { Plugin plugin = getPlugin(name); return plugin != null && plugin.isEnabled(); }

    // Public and private methods marked @EventHandler with one event parameter.
    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // There is no check that the plugin is enabled, unlike Bukkit, which throws
        // IllegalPluginAccessException when a disabled plugin registers listeners.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler mark = method.getAnnotation(EventHandler.class);
            if (mark == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, mark.priority(), mark.ignoreCancelled()));
        }
    }

    // Handlers of every plugin from LOWEST to MONITOR, in registration order within a priority.
    @Override public void callEvent(Event event) {
        // Handlers are matched by instanceof on their parameter, so one taking a general event
        // such as PlayerEvent hears every subclass, where Bukkit rejects handlers for events
        // without a handler list; nor is isAsynchronous checked against the calling thread as
        // Bukkit does.
        for (Handler handler : handlers.stream().filter(h -> h.method().getParameterTypes()[0].isInstance(event)).sorted(Comparator.comparing(Handler::priority)).toList()) {
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException error) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getDescription().getFullName(), error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    // One priority (Normal) is all there is: the first registered provider serves.
    @Override public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        services.add(new RegisteredServiceProvider<>(service, provider, plugin));
    }

    @SuppressWarnings("unchecked")
    @Override public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.stream().filter(s -> s.getService() == service).findFirst().orElse(null);
    }

    // The player's own setting, else the plugin.yml default (true, false, op); ops have undefined nodes.
    boolean permission(Person person, String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean set = person.permissions.get(key);
        if (set != null) return set;
        String value = defaults.get(key);
        // Only true and op count as granting, so a not op default, which Bukkit grants to non-ops,
        // is false for everyone here.
        return value == null ? person.op : value.equals("true") || value.equals("op") && person.op;
    }
}
