/*
 * Checks drinking from a custom brewing.yml. A bought whiskey lowers sanity, crosses the first
 * stage and applies its effects. A freshly bottled ale with a glowstone extra is refused until its
 * 2-second maturing time has passed, and then both the recipe's and the extra's sanity loss and
 * the extra's effect apply.
 */
package com.fenmetix.bartender;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DrinkingTest {
    @TempDir Path folder;

    @Test
    void drinksApplySanityLossEffectsStagesAndBrewExtrasOnlyWhenMatured() throws Exception {
        Path data = Files.createDirectories(folder.resolve("plugins/TheBartender"));
        // The ale matures in 2 seconds. The first drink at hold 1 happens before that and is
        // refused, while the one after wait 2 succeeds.
        Files.writeString(data.resolve("brewing.yml"), """
                recipes:
                  ale: {displayName: Ale, ingredients: {WHEAT: 1}, seconds: 2, sanityReduce: 10}
                additives:
                  glowstone: {material: GLOWSTONE_DUST, count: 1, name: Glowstone, sanity-adjustment: -5, effects: ["glowing:10"]}
                """);
        String out = StandinServer.run(folder, "Vault", "join Alex op", "wait 2",
                "money Alex 100", "cmd Alex bar shop", "click Alex 14", "click Alex 49",
                "drink Alex", "effects Alex",
                "block 0 64 2 BREWING_STAND", "look Alex 0 64 2", "give Alex WHEAT 1", "give Alex GLOWSTONE_DUST 1",
                "cmd Alex bar brew ale glowstone", "hold Alex 1", "drink Alex", "show Alex",
                "wait 2", "drink Alex", "effects Alex");
        // Whiskey: sanityReduce 25 takes 100 to 75, past the first stage (80), with its extraEffects
        assertTrue(out.contains("[Alex] Bartender » You drank Whiskey. Sanity: 75"), out);
        assertTrue(out.contains("[Alex] Bartender » You feel a little tipsy."), out);
        assertTrue(out.contains("effects [strength 30s amp 0"), out);
        // The refusal comes from drinking the just-bottled ale held in slot 1 before it has
        // matured.
        assertTrue(out.contains("[Alex] Bartender » This brew is not ready yet."), out);
        assertTrue(out.contains("[console] 1* POTION x1 \"Ale [Glowstone]\""), out);
        // matured: 75 - 10 (recipe) - 5 (extra) and the extra's effect
        assertTrue(out.contains("[Alex] Bartender » You drank Ale. Sanity: 60"), out);
        assertTrue(out.contains("glowing 10s amp 0"), out);
    }
}
