/*
 * Renders help pages: a topic picks a fixed list of entries, each holding a command pattern, a
 * description message key, a permission node and a player-only flag. show prints a heading, then
 * every entry the sender may see, then shared footer messages with the plugin version. Players get
 * clickable lines that pre-fill the command in chat; other senders get plain text.
 */
package com.fenmetix.bartender.command;

import com.fenmetix.bartender.TheBartender;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class HelpMenu {
    /**
     * description is looked up under messages. in the config, and the key itself is shown when
     * that path is missing.
     */
    private record Entry(String command, String description, String permission, boolean playerOnly) {}
    private static Entry e(String c, String d, String p, boolean pl) { return new Entry(c,d,p,pl); }
    /**
     * Keys are lowercase to match the lowercased lookup in show; several entries share one
     * description key, for example npc menu and npc list both use help-npc.
     */
    private static final Map<String,List<Entry>> TOPICS = Map.of(
            "main", List.of(e("/bar","menuHub","bartender.use",true), e("/bar shop","help-menu","bartender.use",true),
                e("/bar brew","help-brew","bartender.brew",true), e("/bar tavern","help-tavern","bartender.tavern",true),
                e("/bar market","help-market","bartender.market",true), e("/bar status","help-status","bartender.use",true),
                e("/bar help npc","help-npc","bartender.npc",false), e("/bar help admin","help-admin","bartender.admin",false)),
            "npc", List.of(e("/bar npc menu","help-npc","bartender.npc",true), e("/bar npc create [name]","help-npc-create","bartender.npc.create",true),
                e("/bar npc list","help-npc","bartender.npc",false), e("/bar npc edit <id> <name|skin|tavern> <value>","help-npc-edit","bartender.npc.edit",true),
                e("/bar npc remove [id]","help-npc-remove","bartender.npc.remove",true)),
            "tavern", List.of(e("/bar tavern","help-tavern","bartender.tavern",true), e("/bar tavern list","help-tavern","bartender.tavern",false),
                e("/bar tavern create <name>","help-tavern-create","bartender.tavern.admin",true), e("/bar tavern <name> pos1","help-tavern-pos1","bartender.tavern.admin",true),
                e("/bar tavern <name> pos2","help-tavern-pos2","bartender.tavern.admin",true), e("/bar tavern <name> menu","help-tavern-edit","bartender.tavern",true),
                e("/bar tavern <name> type <positive|negative>","help-tavern-type","bartender.tavern.admin",true),
                e("/bar tavern <name> pricing <fixed|percentage> <amount>","help-tavern-pricing","bartender.tavern.admin",true),
                e("/bar tavern <name> delete","help-tavern-delete","bartender.tavern.admin",true)),
            "market", List.of(e("/bar market","help-market","bartender.market",true), e("/bar market barrel","help-market-barrel","bartender.market.sell",true),
                e("/bar market sell <price>","help-market-sell","bartender.market.sell",true), e("/bar market inbox","help-market-inbox","bartender.market",true),
                e("/bar market withdraw","help-market-withdraw","bartender.market.sell",true)),
            "admin", List.of(e("/bar convert","help-convert","bartender.convert",false), e("/bar convert confirm","help-convert","bartender.convert",false),
                e("/bar reload","help-reload","bartender.admin",false), e("/bar setsanity <player> <amount>","help-setsanity","bartender.admin",false),
                e("/bar resetsanity [player]","help-resetsanity","bartender.admin",false), e("/bar breweryrecipes","help-brewery","bartender.use",false),
                e("/bar market review","help-market-review","bartender.admin",false)));

    public static void show(TheBartender plugin, CommandSender sender, String topic) {
        // Unknown topics fall back to main, yet the heading names the topic as typed, so help foo
        // lists the main entries under a heading for foo.
        List<Entry> entries = TOPICS.getOrDefault(topic.toLowerCase(Locale.ROOT), TOPICS.get("main"));
        sender.sendMessage(plugin.getMessageUtil().text("helpHeading", "topic", topic));
        for (Entry entry : entries) {
            // Entries are hidden when the sender lacks the node (admin passes all) or when a
            // non-player meets a player-only entry.
            if (!BarCommand.allowed(sender, entry.permission()) || (entry.playerOnly() && !(sender instanceof Player))) continue;
            String description = plugin.getConfig().getString("messages." + entry.description(), entry.description());
            String line = plugin.getMessageUtil().prefix("&e" + entry.command() + " &8— &7" + description);
            if (sender instanceof Player player) {
                // The suggestion keeps the command up to its first < or [, so /bar tavern <name>
                // pos1 becomes "/bar tavern " with a trailing space for the player to finish.
                String suggestion = entry.command().split("[<\\[]",2)[0];
                // The line is parsed as section-sign text, while the hover is parsed from & codes
                // with a click hint appended.
                player.sendMessage(LegacyComponentSerializer.legacySection().deserialize(line)
                        .hoverEvent(HoverEvent.showText(LegacyComponentSerializer.legacyAmpersand().deserialize(description + "\n&7Click to put this command in chat.")))
                        .clickEvent(ClickEvent.suggestCommand(suggestion)));
            } else sender.sendMessage(line);
        }
        // The footer follows every page, whatever the topic and however many entries were shown.
        plugin.getMessageUtil().send(sender, "helpTopics");
        plugin.getMessageUtil().send(sender, "helpVersion", "version", plugin.getDescription().getVersion());
        plugin.getMessageUtil().send(sender, "helpSponsor");
    }
}
