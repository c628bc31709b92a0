// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfigurationOptions (not Bukkit's code): only the members TheBartender and bStats call.
package org.bukkit.configuration.file;

import java.util.List;

import org.bukkit.configuration.ConfigurationOptions;

public class YamlConfigurationOptions extends ConfigurationOptions {
    List<String> header = List.of();
    List<String> footer = List.of();

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    public YamlConfigurationOptions header(String text) { return setHeader(List.of(text.split("\n"))); }

    public YamlConfigurationOptions setHeader(List<String> lines) {
        // Keeps the list as given, null too, where Bukkit stores null as an empty list.
        header = lines;
        return this;
    }

    public YamlConfigurationOptions setFooter(List<String> lines) {
        footer = lines;
        return this;
    }
}
