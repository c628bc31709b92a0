/*
 * Builds the drink menu items from the plugin config: bartender drinks from the "bar" section and,
 * when the BreweryX plugin is enabled, brews from "breweryx-brews". Each enabled entry gets a
 * colored name and lore ending in a price line, plus a sanity or quality line when one is set. A
 * failure in one entry is logged and that entry skipped. The results are cached for each config
 * object and BreweryX state, so repeated calls skip parsing.
 */
package com.fenmetix.bartender.gui;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.util.ColorFormat;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class DrinkMenuLoader {

    // Stamped cache: the (config, brewery) pair it was built for. Rebuilt only
    // when the config object or the BreweryX enabled state differs.
    private record Cache(FileConfiguration config, boolean brewery, List<DrinkMenuItem> items) {}

    /**
     * Volatile so that a cache built on one thread is seen whole by others; two threads that miss
     * at once both parse, and the last write is kept.
     */
    private static volatile Cache cached;

    public static List<DrinkMenuItem> loadAllDrinks(FileConfiguration config) {
        // Checked on every call, so turning BreweryX on or off forces a rebuild even for the same
        // config.
        boolean brewery = TheBartender.instance.getServer().getPluginManager().isPluginEnabled("BreweryX");
        Cache c = cached;
        // Identity comparison: a different config object forces a rebuild even with equal
        // contents, while changes made to the same object are not seen.
        if (c != null && c.config() == config && c.brewery() == brewery) {
            return c.items();
        }
        // List.copyOf makes the shared cached list unmodifiable, so one caller cannot add or
        // remove drinks for the others.
        List<DrinkMenuItem> items = List.copyOf(parse(config, brewery));
        cached = new Cache(config, brewery, items);
        return items;
    }

    private static List<DrinkMenuItem> parse(FileConfiguration config, boolean breweryEnabled) {
        List<DrinkMenuItem> drinks = new ArrayList<>();
        // The keywords are colored once here and reused in every drink's lore.
        String sanityWord = ColorFormat.color(config.getString("keywords.sanity", "Sanity"));
        String priceWord = ColorFormat.color(config.getString("keywords.price", "Price"));
        String currency = config.getString("settings.currency", "$");

        // Load bartender drinks
        ConfigurationSection barSection = config.getConfigurationSection("bar");
        if (barSection != null) {
            for (String key : barSection.getKeys(false)) {
                try {
                    ConfigurationSection section = barSection.getConfigurationSection(key);
                    // An entry without an "enabled" key counts as enabled, and a non-section value
                    // under "bar" is skipped.
                    if (section != null && section.getBoolean("enabled", true)) {
                        String displayName = ColorFormat.color(section.getString("displayName", "Unknown"));
                        List<String> lore = new ArrayList<>();
                        if (section.isList("lore")) {
                            for (String l : section.getStringList("lore")) {
                                if (l != null && !l.trim().isEmpty()) {
                                    lore.add(ColorFormat.color(l));
                                }
                            }
                        } else {
                            String singleLore = section.getString("lore", "");
                            // A blank lore string, or "No Effects" in any letter case, adds no
                            // lore line.
                            if (!(singleLore == null || singleLore.trim().isEmpty() || singleLore.equalsIgnoreCase("No Effects"))) {
                                lore.add(ColorFormat.color(singleLore));
                            }
                        }
                        // A missing slot defaults to 0, so several drinks without one share the
                        // first slot, and in BarMenuHolder only the last of them stays.
                        int slot = section.getInt("slot", 0);
                        // Price is read as text and parsed, so a non-numeric value throws, and the
                        // catch below turns that into a skip of this drink only.
                        double price = Double.parseDouble(section.getString("price", "0"));
                        int sanityReduce = section.getInt("sanityReduce", 0);
                        // Only a positive reduction adds a line; for example, 3 with the default
                        // template and keyword gives "&7Sanity: &c-3" before coloring.
                        if (sanityReduce > 0) {
                            String loreText = config.getString("messages.sanityLore", "&7{keyword}: &c-{amount}")
                                    .replace("{amount}", String.valueOf(sanityReduce))
                                    .replace("{keyword}", sanityWord);
                            lore.add(ColorFormat.color(loreText));
                        }
                        // The price is appended as a double, so 5 shows as "Price: &6$5.0" with
                        // the default keyword and currency.
                        String priceText = priceWord + ": &6" + currency + price;
                        lore.add(ColorFormat.color(priceText));
                        drinks.add(new DrinkMenuItem(key, displayName, lore, slot, price, DrinkMenuItem.Type.BARTENDER, sanityReduce, null, null));
                    }
                } catch (Exception e) {
                    // Logged to standard output, and the loop goes on with the next key.
                    System.out.println("[The Bartender] Failed to load bartender drink: " + key + " (" + e.getMessage() + ")");
                }
            }
        }

        // Load BreweryX drinks
        if (breweryEnabled) {
            ConfigurationSection breweryXSection = config.getConfigurationSection("breweryx-brews");
            if (breweryXSection != null) {
                for (String key : breweryXSection.getKeys(false)) {
                    try {
                        ConfigurationSection section = breweryXSection.getConfigurationSection(key);
                        if (section != null && section.getBoolean("enabled", true)) {
                            String displayName = ColorFormat.color(section.getString("displayName", "Unknown"));
                            List<String> lore = new ArrayList<>();
                            // List lore goes only into additionalLore, not into the lore shown in
                            // the menu.
                            List<String> brewXLore = null;
                            if (section.isList("lore")) {
                                brewXLore = new ArrayList<>();
                                for (String l : section.getStringList("lore")) {
                                    if (l != null && !l.trim().isEmpty()) {
                                        brewXLore.add(ColorFormat.color(l));
                                    }
                                }
                            } else {
                                String singleLore = section.getString("lore", "");
                                if (!(singleLore == null || singleLore.trim().isEmpty() || singleLore.equalsIgnoreCase("No Effects"))) {
                                    lore.add(ColorFormat.color(singleLore));
                                }
                            }
                            int slot = section.getInt("slot", 0);
                            // Unlike bar drinks, the price is read directly as a number, so a
                            // non-numeric value falls back to 0.0 instead of throwing.
                            double price = section.getDouble("price", 0.0);
                            // Null only when the key is absent; a key with a non-numeric value
                            // reads as 0.
                            Integer quality = section.contains("quality") ? section.getInt("quality") : null;
                            if (quality != null) {
                                lore.add(ColorFormat.color("&7Quality: &b" + quality));
                            }
                            String priceText = priceWord + ": &6" + currency + price;
                            lore.add(ColorFormat.color(priceText));
                            // BreweryX drinks always carry a sanity reduction of 0.
                            drinks.add(new DrinkMenuItem(key, displayName, lore, slot, price, DrinkMenuItem.Type.BREWERYX, 0, quality, brewXLore));
                        }
                    } catch (Exception e) {
                        System.out.println("[The Bartender] Failed to load BreweryX drink: " + key + " (" + e.getMessage() + ")");
                    }
                }
            }
        }

        // All bar drinks come first, then the BreweryX ones, each in the order getKeys returns
        // them.
        return drinks;
    }
}
