/*
 * Buys from the shop menu and checks the price paid. It also checks that a refused shift-click
 * leaves the item in the menu and that a tavern's percentage pricing raises the price.
 */
package com.fenmetix.bartender;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShopTest {
    @TempDir Path folder;

    @Test
    void buysDrinksAtTheTavernPriceAndNothingMovesInTheMenu() throws Exception {
        // Slot 10 holds the Beer and slot 12 the Red Wine. The tavern spans -5 60 -5 to 5 70 5, so
        // the last purchase at 0 64 0 is made inside it.
        String out = StandinServer.run(folder, "Vault", "join Alex op", "wait 1",
                "money Alex 100", "cmd Alex bar shop", "click Alex 10", "money Alex",
                // too poor for the wine: a shift-click must neither buy it nor move it out of the menu
                "money Alex 3", "click Alex 12 shift", "money Alex", "show Alex",
                "click Alex 49", "show Alex",
                "tp Alex -5 60 -5", "cmd Alex bar tavern create inn", "cmd Alex bar tavern inn pos1",
                "tp Alex 5 70 5", "cmd Alex bar tavern inn pos2", "cmd Alex bar tavern inn pricing percentage 50",
                "tp Alex 0 64 0", "money Alex 100", "cmd Alex bar shop", "click Alex 10", "money Alex");
        assertTrue(out.contains("[Alex] Bartender » You bought Beer for $5.00.\n[console] Alex balance 95.00"), out);
        // With 3.00, the 12.50 wine is refused and the balance is unchanged.
        assertTrue(out.contains("[Alex] Bartender » You need $12.50 for this drink.\n[console] Alex balance 3.00"), out);
        assertTrue(out.contains("[console] 12 POTION x1 \"Red Wine\""), out);
        assertTrue(out.contains("[console] 0* POTION x1 \"Beer\" | A cold pint of ale. [drink_id=beer]"), out);
        assertTrue(out.contains("[console] open: Crafting (5)"), out);
        // No wine reached Alex's inventory, so the shift-click moved nothing out of the menu.
        assertFalse(out.contains("drink_id=wine"), out);
        // 50 percent on the 5.00 Beer gives 7.50, and 100 minus 7.50 gives 92.50.
        assertTrue(out.contains("[Alex] Bartender » You bought Beer for $7.50.\n[console] Alex balance 92.50"), out);
    }
}
