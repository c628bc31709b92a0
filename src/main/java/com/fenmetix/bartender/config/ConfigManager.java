/*
 * Builds the plugin's merged runtime configuration from YAML files in the data folder and from
 * bundled defaults. load() makes sure config.yml exists and splits the messages/gui/keywords, bar
 * and breweryx-brews sections into their own files, seeding any new file from the matching
 * config.yml sections. It then adds missing default keys and overlays the split files' values onto
 * an in-memory config. Every save goes through write(), which drops YAML comments and skips
 * unchanged content. load() builds a Snapshot without installing it; only the constructor and
 * publish() change what readers see.
 */
package com.fenmetix.bartender.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {
    private final JavaPlugin plugin;
    /**
     * Volatile so that a Snapshot swapped in by publish() is seen whole by readers on other
     * threads. runtime() and messages() each read the current reference on their own, so a pair of
     * calls can straddle a publish().
     */
    private volatile Snapshot snapshot;

    /**
     * runtime is config.yml merged with defaults and overlaid with the three split files; messages
     * is messages.yml alone, with its bundled defaults attached.
     */
    public record Snapshot(YamlConfiguration runtime, YamlConfiguration messages) {}

    /**
     * Loads eagerly, so a missing bundled resource or unreadable YAML makes construction fail.
     */
    public ConfigManager(JavaPlugin plugin) throws Exception {
        this.plugin = plugin;
        this.snapshot = load();
    }

    public Snapshot load() throws Exception {
        Path folder = plugin.getDataFolder().toPath();
        Files.createDirectories(folder);
        Path main = folder.resolve("config.yml");
        if (!Files.exists(main)) {
            write(main, defaults("config.yml"));
        }

        YamlConfiguration config = read(main);
        YamlConfiguration messages = dedicated(folder, "messages.yml", config, List.of("messages", "gui", "keywords"));
        YamlConfiguration drinks = dedicated(folder, "drinks.yml", config, List.of("bar"));
        YamlConfiguration brewery = dedicated(folder, "breweryx-brews.yml", config, List.of("breweryx-brews"));
        YamlConfiguration mainDefaults = defaults("config.yml");
        // config.yml is written back after merging defaults but before the split sections are
        // cleared below, so the file on disk keeps whatever of those sections it had.
        mergeMissing(config, mainDefaults);
        write(main, config);
        // Lets getters fall back to bundled values for any path the in-memory config lacks.
        config.setDefaults(mainDefaults);
        // Clears the split sections so their values come from the dedicated files through
        // overlay() rather than from stale copies still in config.yml.
        for (String key : List.of("messages", "gui", "keywords", "bar", "breweryx-brews")) {
            config.set(key, null);
        }
        overlay(config, messages);
        overlay(config, drinks);
        overlay(config, brewery);

        // These files are not merged into the runtime config. An existing copy is read and
        // rewritten, which normalises its formatting and strips its comments; a missing one is
        // created from the bundled resource.
        for (String resource : List.of("sanity.yml", "brewing.yml", "taverns.yml")) {
            Path file = folder.resolve(resource);
            if (!Files.exists(file)) {
                write(file, defaults(resource));
            } else {
                write(file, read(file));
            }
        }
        return new Snapshot(config, messages);
    }

    public Snapshot snapshot() { return snapshot; }

    /**
     * Installs next as the snapshot that every later accessor call returns; a previous Snapshot
     * stays usable by anyone still holding it.
     */
    public void publish(Snapshot next) { this.snapshot = next; }

    public YamlConfiguration runtime() { return snapshot.runtime(); }

    public YamlConfiguration messages() { return snapshot.messages(); }

    /**
     * Returns the parsed dedicated file, creating it first when absent. A new file starts from its
     * bundled defaults, and each listed section found in legacy config.yml replaces the default
     * section and has its leaf values copied by full path, so an old bar section survives the
     * split. Existing files are never reseeded.
     */
    private YamlConfiguration dedicated(Path folder, String name, YamlConfiguration legacy, List<String> sections) throws Exception {
        Path file = folder.resolve(name);
        YamlConfiguration base = defaults(name);
        if (!Files.exists(file)) {
            for (String section : sections) {
                if (legacy.contains(section, true)) {
                    base.set(section, null);
                    ConfigurationSection old = legacy.getConfigurationSection(section);
                    if (old != null) {
                        old.getValues(true).forEach((key, value) -> {
                            if (!(value instanceof ConfigurationSection)) {
                                base.set(section + "." + key, value);
                            }
                        });
                    }
                }
            }
            write(file, base);
            plugin.getLogger().info("Created " + name + "; existing settings retained.");
        }
        YamlConfiguration loaded = read(file);
        // If messages.yml lacks this key, true is written into the file itself rather than being
        // left to defaults.
        if (name.equals("messages.yml")
                && !loaded.contains("sanity-display.hide-at-max", true)) {
            loaded.set("sanity-display.hide-at-max", true);
        }
        // Rewritten on every load; write() skips identical content, but a file that still has user
        // comments differs after stripping and so is rewritten without them.
        write(file, loaded);
        // Only messages.yml gets defaults with copyDefaults on, so missing message keys resolve to
        // bundled text; the drinks and brews files return only what is on disk.
        if (name.equals("messages.yml")) {
            loaded.setDefaults(defaults(name));
            loaded.options().copyDefaults(true);
        }
        return loaded;
    }

    /**
     * Adds every key from defaults that target lacks, recursing into sections present on both
     * sides. Example: defaults a.b=1, a.c=2 and target a.b=5 give a.b=5, a.c=2. A target leaf
     * sitting where defaults hold a section is left alone.
     */
    private static void mergeMissing(ConfigurationSection target, ConfigurationSection defaults) {
        for (String key : defaults.getKeys(false)) {
            ConfigurationSection child = defaults.getConfigurationSection(key);
            if (!target.contains(key, true)) {
                if (child == null) {
                    target.set(key, defaults.get(key));
                    continue;
                }
                mergeMissing(target.createSection(key), child);
                continue;
            }
            // Existing keys are kept as they are, even when their value is null.
            if (child != null && target.isConfigurationSection(key)) {
                mergeMissing(target.getConfigurationSection(key), child);
            }
        }
    }

    /**
     * Copies only leaf values by full dotted path; sections are skipped because setting a leaf
     * creates its parent sections and leaves target's other keys in place.
     */
    private static void overlay(YamlConfiguration target, YamlConfiguration source) {
        source.getValues(true).forEach((key,value) -> {
            if (!(value instanceof ConfigurationSection)) {
                target.set(key,value);
            }
        });
    }

    /**
     * Parses a resource bundled in the plugin jar as UTF-8 and builds a fresh object on each call,
     * so callers may change the result.
     */
    private YamlConfiguration defaults(String name) throws Exception {
        try (InputStream input = plugin.getResource(name)) {
            if (input == null) throw new FileNotFoundException("Missing bundled " + name);
            YamlConfiguration defaults = new YamlConfiguration();
            defaults.load(new InputStreamReader(input, StandardCharsets.UTF_8));
            return defaults;
        }
    }

    /**
     * Throws when the file is missing or is not valid YAML; callers check existence first wherever
     * absence is expected.
     */
    public static YamlConfiguration read(Path path) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(path.toFile());
        return yaml;
    }

    /**
     * Changes yaml itself by removing the header, footer and every key's comments before
     * serialising, so saved files carry no comments. Content identical to the file is not
     * rewritten. New content goes first to a sibling file such as config.yml.tmp and then replaces
     * the target, with an atomic move where the filesystem allows one and a plain replacing move
     * otherwise, so a crash mid-write leaves the old file intact.
     */
    public static void write(Path path, YamlConfiguration yaml) throws IOException {
        yaml.options().setHeader(List.of());
        yaml.options().setFooter(List.of());
        for (String key : yaml.getKeys(true)) {
            yaml.setComments(key, List.of());
            yaml.setInlineComments(key, List.of());
        }
        String content = yaml.saveToString();
        if (Files.exists(path) && Files.readString(path, StandardCharsets.UTF_8).equals(content)) {
            return;
        }
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
