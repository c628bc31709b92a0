// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration (not Bukkit's code): only the members TheBartender and bStats call, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    /**
     * Load failures are swallowed silently, whereas Bukkit logs them before returning the empty
     * configuration.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException ignored) {
        }
        return config;
    }

    /**
     * Comments in the text are dropped here, whereas Bukkit reads the header and per-key comments
     * back, so only the options header and footer can appear on save.
     */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        Map<?, ?> values = data == null ? Map.of() : data instanceof Map<?, ?> top ? top : null;
        if (values == null) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        values.forEach((key, value) -> set(String.valueOf(key), value));
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(Integer.MAX_VALUE);
        String body = new Yaml(dumper).dump(plain(this));
        StringBuilder text = new StringBuilder();
        comment(text, options().header);
        if (!options().header.isEmpty()) text.append('\n');
        text.append(body.equals("{}\n") ? "" : body);
        comment(text, options().footer);
        return text.toString();
    }

    private static void comment(StringBuilder text, List<String> lines) {
        lines.forEach(line -> text.append(("# " + line).stripTrailing()).append('\n'));
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        section.getValues(false).forEach((key, value) -> values.put(key, value instanceof ConfigurationSection child ? plain(child) : value));
        return values;
    }
}
