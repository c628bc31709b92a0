// Stand-in for the Bukkit API's org.bukkit.configuration.ConfigurationSection (not Bukkit's code): only the members TheBartender calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public interface ConfigurationSection {
    Map<String, Object> getValues(boolean deep);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    String getCurrentPath();
    Configuration getRoot();

    private Object fallback(String path) {
        Configuration defaults = getRoot().getDefaults();
        return defaults == null ? null : defaults.get(getCurrentPath().isEmpty() ? path : getCurrentPath() + "." + path);
    }

    default Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

    default Object get(String path) { return get(path, fallback(path)); }
    default boolean contains(String path) { return contains(path, false); }
    default boolean contains(String path, boolean ignoreDefault) { return (ignoreDefault ? get(path, null) : get(path)) != null; }
    default boolean isSet(String path) { return contains(path, !getRoot().options().copyDefaults()); }

    default String getString(String path) { return getString(path, Objects.toString(fallback(path), null)); }
    default String getString(String path, String def) { return Objects.toString(get(path, def), null); }
    default int getInt(String path) { return getInt(path, fallback(path) instanceof Number n ? n.intValue() : 0); }
    default int getInt(String path, int def) { return get(path, null) instanceof Number n ? n.intValue() : def; }
    default long getLong(String path, long def) { return get(path, null) instanceof Number n ? n.longValue() : def; }
    default double getDouble(String path) { return getDouble(path, fallback(path) instanceof Number n ? n.doubleValue() : 0); }
    default double getDouble(String path, double def) { return get(path, null) instanceof Number n ? n.doubleValue() : def; }
    default boolean getBoolean(String path) { return getBoolean(path, fallback(path) instanceof Boolean b && b); }
    default boolean getBoolean(String path, boolean def) { return get(path, null) instanceof Boolean b ? b : def; }

    // The list at the path, else the default's: its strings and the plain values written as strings.
    default List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        List<?> list = get(path, null) instanceof List<?> own ? own : fallback(path) instanceof List<?> def ? def : null;
        if (list != null) for (Object value : list) {
            if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) strings.add(String.valueOf(value));
        }
        return strings;
    }

    default boolean isList(String path) { return get(path) instanceof List; }
    default boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    default ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection section ? section : null; }

    /**
     * Both setComments and setInlineComments do nothing here, while Bukkit's sections keep the
     * comments and a YAML save writes them out.
     */
    default void setComments(String path, List<String> comments) {}
    default void setInlineComments(String path, List<String> comments) {}
}
