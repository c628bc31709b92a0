/*
 * Checks brewing at a brewing stand end to end: a scripted StandinServer run prints chat, menus
 * and inventories, and the assertions search that output. It covers the refusal when no stand is
 * targeted, the recipe menu, the two-extra limit, bottling, and that only the recipe's ingredients
 * and extras are taken.
 */
package com.fenmetix.bartender;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrewingTest {
    @TempDir Path folder;

    @Test
    void brewsAtAStandWithExtrasAndTakesTheIngredients() throws Exception {
        // The first bar brew runs before any stand exists, so it must be refused. The final bar
        // brew ale runs after the ingredients were used up, so it prints what is missing.
        String out = StandinServer.run(folder, "Vault", "join Alex", "wait 2",
                "cmd Alex bar brew",
                "block 0 64 2 BREWING_STAND", "look Alex 0 64 2",
                "give Alex WHEAT 3", "give Alex SUGAR", "give Alex SWEET_BERRIES 2", "give Alex GLOWSTONE_DUST", "give Alex STONE",
                "cmd Alex bar brew", "show Alex",
                // ale, then berries and glowstone; honey is a third extra
                "click Alex 0", "click Alex 0", "click Alex 1", "click Alex 2", "show Alex",
                "click Alex 22", "show Alex",
                "cmd Alex bar brew ale");
        assertTrue(out.contains("[Alex] Bartender » Look at a brewing stand first."), out);
        assertTrue(out.contains("[console] open: Brewing (54)\n[console] 0 POTION x1 \"Home-brewed Ale\""), out);
        assertTrue(out.contains("[Alex] Bartender » You can add at most 2 extras."), out);
        assertTrue(out.contains("Extras: [berries, glowstone]"), out);
        assertTrue(out.contains("[Alex] Bartender » Brew bottled. It matures in 30 seconds."), out);
        // Slices from the last inventory dump, taken after bottling, up to the missing-ingredients
        // line, so only the inventory after brewing is checked.
        String after = out.substring(out.lastIndexOf("inventory: Alex"), out.indexOf("You need"));
        assertTrue(after.contains("POTION x1 \"Home-brewed Ale [Sweet Berries, Glowstone]\" | Brewed at your own stand. | Ready in 30 seconds"), out);
        assertTrue(after.contains("STONE x1"), out);
        assertFalse(after.contains("WHEAT") || after.contains("SUGAR") || after.contains("BERRIES") || after.contains("DUST"), out);
        // After bottling the wheat and sugar are gone, so the full requirement of 3 wheat and 1
        // sugar is listed.
        assertTrue(out.contains("[Alex] Bartender » You need: {WHEAT=3, SUGAR=1}"), out);
    }
}
