/*
 * Builds a fresh potion item for a drink id from its config section, setting its name, lore,
 * optional model data, colour and a drink_id tag. An unknown id throws IllegalArgumentException,
 * which the brewing code catches to skip or refuse that drink.
 */
package com.fenmetix.bartender.gameplay;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.util.ColorFormat;

import java.util.List;
import java.util.Locale;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;

public final class DrinkItems {
    public static ItemStack create(TheBartender plugin, String id) {
        ConfigurationSection c = plugin.drinkConfig(id);
        if (c == null) throw new IllegalArgumentException("Unknown drink: "+id);
        ItemStack item = new ItemStack(Material.POTION);
        PotionMeta meta=(PotionMeta)item.getItemMeta();meta.setDisplayName(ColorFormat.color(c.getString("displayName",id)));
        // lore may be a list or a single string; when lore is missing, the potion gets one empty
        // lore line.
        List<String> lore=c.isList("lore")?c.getStringList("lore"):List.of(c.getString("lore",""));
        meta.setLore(lore.stream().map(ColorFormat::color).toList());
        if(c.contains("customModelData"))meta.setCustomModelData(c.getInt("customModelData"));
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin,"drink_id"),PersistentDataType.STRING,id);
        // The colour comes from effects.previewColor, else from color: #RRGGBB is parsed as hex,
        // and any other text is looked up as a Color constant by its upper-cased name, so red
        // becomes Color.RED. A value that cannot be parsed leaves the potion uncoloured instead of
        // failing.
        String color=c.getString("effects.previewColor",c.getString("color",""));try{if(color.startsWith("#"))meta.setColor(Color.fromRGB(Integer.parseInt(color.substring(1),16)));else if(!color.isBlank())meta.setColor((Color)Color.class.getField(color.toUpperCase(Locale.ROOT)).get(null));}catch(ReflectiveOperationException|IllegalArgumentException ignored){}
        // The tooltip-hiding flag is on unless the config turns it off.
        if(plugin.getConfig().getBoolean("menus.hide-potion-tooltip",true))meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);item.setItemMeta(meta);return item;
    }
}
