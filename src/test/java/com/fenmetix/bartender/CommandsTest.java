/*
 * Checks the /bar hub, help, status, sanity commands and tab completion by running scripted
 * StandinServer sessions and matching their printed output. Permissions vary between players: Alex
 * is op, Bob is a plain player, and Carl has bartender.market denied. This shows how each command
 * filters what it offers. screens condenses each shown menu into a title followed by slot and
 * material pairs, so whole layouts can be compared as one string.
 */
package com.fenmetix.bartender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    @TempDir Path folder;

    @Test
    void hubShowsThePermittedButtonsAndEachOpensItsMenu() throws Exception {
        // Screens 0 to 2 are the hubs of Bob, Carl and Alex in that order. The next five are the
        // menus opened by clicking slots 11, 13, 15, 21 and 23.
        String out = StandinServer.run(folder, "Vault,Citizens", "join Alex op", "join Bob", "join Carl", "wait 2",
                "perm Carl bartender.market false", "cmd Bob bar", "show Bob", "cmd Carl bar", "show Carl",
                "block 0 64 2 BREWING_STAND", "look Alex 0 64 2", "cmd Alex bar", "show Alex",
                "click Alex 11", "show Alex", "cmd Alex bar", "click Alex 13", "show Alex",
                "cmd Alex bar", "click Alex 15", "wait 0.5", "show Alex",
                "cmd Alex bar", "click Alex 21", "show Alex", "cmd Alex bar", "click Alex 23", "show Alex");
        List<String> screens = screens(out);
        // the rows stay centred: Market only with bartender.market
        assertEquals("The Bartender (36) 11 POTION 13 BREWING_STAND 15 BARREL 21 OAK_SIGN 23 PLAYER_HEAD", screens.get(0), out);
        // Without bartender.market, Carl's top row loses the barrel and its two remaining buttons
        // move to slots 12 and 14.
        assertEquals("The Bartender (36) 12 POTION 14 BREWING_STAND 21 OAK_SIGN 23 PLAYER_HEAD", screens.get(1), out);
        assertEquals("The Bartender (36) 11 POTION 13 BREWING_STAND 15 BARREL 21 OAK_SIGN 23 PLAYER_HEAD", screens.get(2), out);
        List<String> opened = List.of("Bar's Menu (54)", "Brewing (54)", "Player brew market (54)", "Taverns (54)", "Bartender NPCs (54)");
        // Screens 3 to 7 follow the click order, so each title must match the button clicked just
        // before it.
        for (int i = 0; i < opened.size(); i++) assertTrue(screens.get(3 + i).startsWith(opened.get(i)), out);
    }

    @Test
    void helpListsTheTopicsEntriesTheSenderMayUse() throws Exception {
        String out = StandinServer.run(folder, "Vault", "join Alex op", "join Bob", "join Carl", "wait 1",
                "perm Carl bartender.market false", "cmd Bob bar help", "cmd Carl bar help", "cmd Alex bar help",
                "cmd console bar help", "cmd Bob bar help admin", "cmd Alex bar help admin",
                "cmd Carl bartender", "cmd Bob bartender list");
        // Bob may use the market, so its help entry is listed. Carl, with bartender.market denied,
        // must not see it.
        assertTrue(out.contains("[Bob] Bartender » /bar market — Open the player brew market."), out);
        assertTrue(out.contains("[Bob] Bartender » /bar help npc — Bartender NPCs."), out);
        assertFalse(out.contains("[Bob] Bartender » /bar help admin"), out);
        assertFalse(out.contains("[Carl] Bartender » /bar market"), out);
        assertTrue(out.contains("[Alex] Bartender » /bar help admin — Admin commands."), out);
        // the console sees no player-only entries
        assertTrue(out.contains("[console] The Bartender - help: main\n[console] Bartender » /bar help npc"), out);
        // Bob can open the admin topic but sees only the entries he may use. Reload stays hidden
        // from him, while the op sees it.
        assertTrue(out.contains("[Bob] The Bartender - help: admin\n[Bob] Bartender » /bar breweryrecipes"), out);
        assertFalse(out.contains("[Bob] Bartender » /bar reload"), out);
        assertTrue(out.contains("[Alex] Bartender » /bar reload — Reload the configuration."), out);
        // The deprecated alias warns first and then behaves like /bar. Bob's bartender list also
        // reports that Citizens is missing, since this run loads only Vault.
        assertTrue(out.contains("[Carl] Bartender » /bartender is deprecated; use /bar instead.\n[Carl] The Bartender - help: main"), out);
        assertTrue(out.contains("[Bob] Bartender » /bartender is deprecated; use /bar instead.\n"
                + "[Bob] Bartender » Citizens is not installed; bartender NPCs are unavailable."), out);
    }

    @Test
    void statusShowsStageSanityAndPatronLevel() throws Exception {
        Path data = Files.createDirectories(folder.resolve("plugins/TheBartender"));
        // The written config sets taverns.xpPerLevel to 4, which gives the patron level in the
        // expected status line after the drink.
        Files.writeString(data.resolve("config.yml"), """
                settings: {updateCheckUrl: "http://127.0.0.1:9/"}
                taverns: {xpPerLevel: 4}
                """);
        String out = StandinServer.run(folder, "Vault", "join Alex op", "join Bob", "wait 2",
                "cmd Bob drunk", "cmd Alex bar tavern create pub", "tp Alex 3 66 3", "cmd Alex bar tavern pub pos2",
                "money Bob 50", "cmd Bob bar shop", "click Bob 10", "drink Bob", "cmd Bob bar status", "cmd console drunk");
        // Bob's status before any drink shows full sanity and no patron XP.
        assertTrue(out.contains("[Bob] Bartender » Sanity: 100 (Clear-headed) | Patron level 0 (0 XP)"), out);
        // a beer in a positive tavern: 10 XP (level 10 / 4) and 75% of its 10 sanity
        assertTrue(out.contains("[Bob] Bartender » Sanity: 92 (Clear-headed) | Patron level 2 (10 XP)"), out);
        assertTrue(out.contains("[console] Bartender » Only players can do that."), out);
    }

    @Test
    void setsAndResetsSanityWithinItsRangeForOnlinePlayers() throws Exception {
        // Covers out-of-range values, an offline target, console without a player, resetting
        // others and oneself, and a non-op trying setsanity.
        String out = StandinServer.run(folder, "Vault", "join Alex op", "join Bob", "wait 2",
                "cmd Alex setsanity Bob 50", "wait 0.2", "cmd Bob drunk", "effects Bob",
                "cmd Alex bar setsanity Bob 101", "cmd Alex setsanity Bob -1", "cmd console setsanity Carl 5",
                "cmd console resetsanity", "cmd console bar resetsanity Bob", "wait 0.2", "cmd Bob drunk",
                "cmd Alex setsanity Alex 30", "cmd Alex bar resetsanity", "wait 0.2", "cmd Alex drunk",
                "cmd Bob bar setsanity Bob 5");
        assertTrue(out.contains("[Bob] Bartender » Your Sanity is now 50."), out);
        assertTrue(out.contains("[Bob bar] Drunk | 50/100"), out);
        assertTrue(out.contains("[Alex] Bartender » Set Bob's Sanity to 50."), out);
        assertTrue(out.contains("[Bob] Bartender » Sanity: 50 (Drunk)"), out);
        assertTrue(out.contains("Bob health 20.0 effects [nausea 35s amp 0, slowness 35s amp 0]"), out);
        // Both 101 and -1 must be refused. Splitting with limit -1 keeps trailing pieces, so the
        // piece count minus one counts the occurrences exactly.
        assertEquals(2, out.split("\\[Alex] Bartender » Sanity must be a whole number from 0 to 100\\.", -1).length - 1, out);
        // Carl never joined in this run, so he counts as offline.
        assertTrue(out.contains("[console] Bartender » That player is not online."), out);
        assertTrue(out.contains("[console] Bartender » Usage: /resetsanity [player]"), out);
        assertTrue(out.contains("[console] Bartender » Reset Bob's Sanity to 100."), out);
        assertTrue(out.contains("[Bob] Bartender » Sanity: 100 (Clear-headed)"), out);
        assertTrue(out.contains("[Alex] Bartender » Reset Alex's Sanity to 100."), out);
        assertTrue(out.contains("[Alex] Bartender » Sanity: 100 (Clear-headed)"), out);
        // Bob is not op, so even setting his own sanity is refused.
        assertTrue(out.contains("[Bob] Bartender » You don't have permission to do that."), out);
    }

    @Test
    void tabCompletesOnlyWhatTheSenderMayUse() throws Exception {
        String out = StandinServer.run(folder, "Vault", "join Alex op", "join Bob", "wait 1",
                "cmd Alex bar tavern create pub", "tab Alex bar ", "tab Bob bar ", "tab Alex bar tavern ", "tab Bob bar tavern ",
                "tab Alex bar tavern pub ", "tab Bob bar tavern pub ", "tab Alex bar tavern pub type ", "tab Alex bar re",
                "tab Alex setsanity ", "tab Bob setsanity ");
        // Keeps only the completion lists, which are printed as console lines starting with "[".
        // It drops the 10-character "[console] " prefix so each entry compares as the bare list.
        List<String> lists = out.lines().filter(line -> line.startsWith("[console] [")).map(line -> line.substring(10)).toList();
        // Expected lists follow the tab steps in order. Bob gets nothing under tavern pub or
        // setsanity, and "re" narrows Alex's list to reload and resetsanity.
        assertEquals(List.of(
                "[brew, breweryrecipes, convert, help, market, menu, npc, reload, resetsanity, sanity, setsanity, shop, status, tavern]",
                "[brew, breweryrecipes, help, market, menu, npc, sanity, shop, status, tavern]",
                "[create, info, list, pub]", "[info, list, pub]",
                "[delete, duration, enabled, entry, exit, loss, losses, menu, name, pos1, pos2, pricing, priority, recovery, type, xp]",
                "[]", "[negative, positive]", "[reload, resetsanity]", "[Alex, Bob]", "[]"), lists, out);
    }

    /** Each `show`'s title, then the slot and material of each item in the open menu. */
    private static List<String> screens(String out) {
        List<String> screens = new ArrayList<>();
        boolean top = false;
        for (String line : out.split("\n")) {
            // "[console] open: " is 16 characters, so the rest of the line is the title. Item
            // lines are collected only until an inventory dump begins, so the player's own items
            // are left out.
            if (line.startsWith("[console] open: ")) { screens.add(line.substring(16)); top = true; }
            else if (line.startsWith("[console] inventory: ")) top = false;
            else if (top) screens.add(screens.removeLast() + line.replaceFirst("\\[console] (\\d+) (\\w+) .*", " $1 $2"));
        }
        // For example, the lines "open: Brewing (54)" then "0 POTION x1 ..." become "Brewing (54)
        // 0 POTION".
        return screens;
    }
}
