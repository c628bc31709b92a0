// Stand-in for the Bukkit API's org.bukkit.configuration.MemorySection (not Bukkit's code): only the members TheBartender calls.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String path;

    /**
     * A root that is not a Configuration fails here with a ClassCastException, whereas Bukkit
     * throws IllegalStateException.
     */
    protected MemorySection() {
        root = (Configuration) this;
        path = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        root = parent.root;
        path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        Configuration defaults = root.getDefaults();
        if (defaults != null && root.options().copyDefaults()) {
            ConfigurationSection section = path.isEmpty() ? defaults : defaults.getConfigurationSection(path);
            if (section != null) values.putAll(section.getValues(deep));
        }
        map.forEach((key, value) -> {
            values.put(key, value);
            if (deep && value instanceof ConfigurationSection section) {
                section.getValues(true).forEach((child, inner) -> values.put(key + "." + child, inner));
            }
        });
        return values;
    }

    /**
     * An empty path gives def or the value under the empty key, whereas Bukkit returns the section
     * itself.
     */
    @Override
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        Object value = map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) return value == null ? def : value;
        return value instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (map.get(head) instanceof ConfigurationSection section) section.set(path.substring(dot + 1), value);
            else if (value != null) createSection(head).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            ConfigurationSection section = createSection(path);
            values.forEach((key, child) -> section.set(String.valueOf(key), child));
        } else {
            map.put(path, value);
        }
    }

    /**
     * An empty path files a new section under the empty key, whereas Bukkit rejects it with
     * IllegalArgumentException.
     */
    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            MemorySection section = new MemorySection(this, path);
            map.put(path, section);
            return section;
        }
        String head = path.substring(0, dot);
        ConfigurationSection parent = map.get(head) instanceof ConfigurationSection section ? section : createSection(head);
        return parent.createSection(path.substring(dot + 1));
    }

    @Override
    public String getCurrentPath() { return path; }

    @Override
    public Configuration getRoot() { return root; }
}
