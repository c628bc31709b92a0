package com.fenmetix.bartender;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HooksTest {
    @TempDir Path folder;

    @Test
    void worldGuardTavernGreetsInsideItsRegionOnly() throws Exception {
        // The first create names a region that does not exist and is expected to fail. The second
        // uses Inn, which runs from 5 60 5 to 10 70 10. Alex is then sent to 7 64 7 inside it, and
        // then to 11 64 7, just past x 10.
        String out = StandinServer.run(folder, "Vault,WorldGuard", "join Alex op", "wait 1", "region Inn 5 60 5 10 70 10",
                "cmd Alex bar tavern create inn worldguard nowhere", "cmd Alex bar tavern create inn worldguard Inn",
                "wait 1.5", "cmd Alex bar tavern info", "tp Alex 7 64 7", "wait 1.5", "tp Alex 11 64 7", "wait 1.5");
        assertTrue(out.contains("Failed: WorldGuard or region unavailable"), out);
        int outside = out.indexOf("Tavern: Outside a tavern"), welcome = out.indexOf("Welcome to inn!");
        // The order of the three indexes matters: the info answer must come before the welcome, so
        // Alex was outside Inn when info ran. The leave message must come after the welcome.
        assertTrue(outside > 0 && welcome > outside && out.indexOf("You left inn.") > welcome, out);
    }

    @Test
    void placeholdersResolveUnderBothIdentifiers() throws Exception {
        String out = StandinServer.run(folder, "Vault,PlaceholderAPI", "join Alex op", "wait 2",
                "cmd console bar setsanity Alex 30", "wait 0.5",
                "papi Alex %bartender_sanity%/%bartender_max_sanity% %thebartender_stage% [%bartender_tavern%] %bartender_bogus%",
                "cmd Alex bar breweryrecipes");
        // Both the bartender and thebartender prefixes resolve. 30 is the value set just before,
        // 100 is the maximum and Wasted is the stage shown for 30. The tavern placeholder is empty
        // outside a tavern, and an unknown placeholder is left as written.
        assertTrue(out.contains("[console] 30/100 Wasted [] %bartender_bogus%"), out);
        // Without BreweryX loaded, the recipe command answers with a notice instead of a list.
        assertTrue(out.contains("BreweryX is not available."), out);
    }

    @Test
    void breweryRecipesAreListedAndSoldInTheShop() throws Exception {
        String out = StandinServer.run(folder, "Vault,BreweryX", "join Alex op", "wait 1", "brewery-recipe Wheatbeer",
                "brewery-recipe Stout", "cmd Alex bar breweryrecipes", "money Alex 100", "cmd Alex bar shop",
                "click Alex 30", "wait 0.5", "click Alex 28", "wait 0.5", "show Alex", "money Alex");
        assertTrue(out.contains("BreweryX recipes: Wheatbeer, Stout"), out);
        // Mead is in breweryx-brews.yml but unknown to BreweryX
        assertTrue(out.contains("The purchase failed.") && out.contains("You bought Wheat Beer for $15.00."), out);
        assertTrue(out.contains("0* POTION x1 \"Wheatbeer\" | Quality 8/10 | Brewed with BreweryX."), out);
        // 100 minus the 15.00 Wheat Beer gives 85.00, so the failed purchase took no money.
        assertTrue(out.contains("Alex balance 85.00"), out);
    }

    @Test
    void brewingAwardsTheRecipesMcMMOAlchemyXp() throws Exception {
        // Alex looks at the brewing stand at 0 64 2 and brews ale, then cider, each from
        // ingredients given just before it. Each xp line prints the Alchemy XP total at that
        // point.
        String out = StandinServer.run(folder, "Vault,mcMMO", "join Alex op", "wait 2", "block 0 64 2 BREWING_STAND",
                "look Alex 0 64 2", "give Alex WHEAT 3", "give Alex SUGAR 1", "cmd Alex bar brew ale", "xp Alex",
                "give Alex APPLE 3", "give Alex SUGAR 1", "cmd Alex bar brew cider", "xp Alex");
        // ale has mcmmo-xp 50, cider none
        int ale = out.indexOf("Alex Alchemy XP 50"), cider = out.indexOf("matures in 60 seconds");
        // The total of 50 appears before cider's maturing message and again after it, so brewing
        // cider left the total at 50.
        assertTrue(ale > 0 && cider > ale && out.indexOf("Alex Alchemy XP 50", cider) > cider, out);
    }
}
