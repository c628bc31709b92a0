/*
 * Tests taverns. In the first test a tavern is built from two corners and its type, pricing and
 * reward XP are set. A player then buys, drinks and levels up for a discount, and the tavern is
 * left and deleted. In the second test a tavern from taverns.yml applies its effect and takes
 * money once the grace time has passed.
 */
package com.fenmetix.bartender;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TavernTest {
    @TempDir Path folder;

    @Test
    void createsEditsPricesAndDeletesATavern() throws Exception {
        // pub spans 10 64 10 to 14 66 14. The xp prompt is answered with 100 in chat. Alex buys
        // and drinks inside pub, leaves at 0 64 0, and after the delete 12 65 12 is no longer a
        // tavern.
        String out = StandinServer.run(folder, "Vault", "join Alex op", "wait 2",
                "cmd Alex bar tavern create pub",
                "tp Alex 10 64 10", "cmd Alex bar tavern pub pos1",
                "tp Alex 14 66 14", "cmd Alex bar tavern pub pos2", "wait 1",
                "cmd Alex bar tavern pub type negative",
                "cmd Alex bar tavern pub pricing fixed 5",
                // the menu's "Edit xp" button asks in chat
                "cmd Alex bar tavern pub", "click Alex 22", "chat Alex 100", "show Alex",
                "money Alex 100", "cmd Alex bar shop", "click Alex 10", "drink Alex", "click Alex 10",
                "cmd Alex bar tavern info",
                "tp Alex 0 64 0", "wait 1",
                "cmd Alex bar tavern pub delete", "tp Alex 12 65 12", "cmd Alex bar tavern info");
        assertTrue(out.contains("[Alex] Bartender » Tavern pub saved."), out);
        assertTrue(out.contains("[Alex] Bartender » Welcome to pub!"), out);
        assertTrue(out.contains("[Alex] Bartender » Enter xp"), out);
        // The tavern menu's sign sums up type, pricing and the reward XP just entered.
        assertTrue(out.contains("[console] open: pub (36)\n[console] 4 OAK_SIGN x1 \"pub\" | NEGATIVE | Pricing: FIXED 5.0 | Reward XP: 100"), out);
        // fixed +5, then the 2% discount of patron level 1; a negative tavern makes a drink 1.5 times as strong
        assertTrue(out.contains("[Alex] Bartender » You bought Beer for $10.00."), out);
        assertTrue(out.contains("[Alex] Bartender » You drank Beer. Sanity: 85"), out);
        assertTrue(out.contains("[Alex] Bartender » You reached patron level 1!"), out);
        // 2 percent off 10.00 gives 9.80.
        assertTrue(out.contains("[Alex] Bartender » You bought Beer for $9.80."), out);
        // The 100 reward XP from the drink gave patron level 1.
        assertTrue(out.contains("[Alex] Bartender » Tavern: pub | Level 1 (100 XP) | Discount 2%"), out);
        assertTrue(out.contains("[Alex] Bartender » You left pub."), out);
        assertTrue(out.contains("[Alex] Bartender » Tavern pub deleted.\n[Alex] Bartender » Tavern: Outside a tavern"), out);
    }

    @Test
    void appliesTheTavernsEffectsAndTakesMoneyAfterTheGraceTime() throws Exception {
        Path data = Files.createDirectories(folder.resolve("plugins/TheBartender"));
        // The loss is fixed at 5 per check, with one-second grace and one-second checks.
        Files.writeString(data.resolve("config.yml"), """
                settings: {updateCheckUrl: "http://127.0.0.1:9/"}
                taverns:
                  money-loss: {minimum: 5, maximum: 5, grace-seconds: 1, check-interval-seconds: 1, guaranteed-after-seconds: 2}
                """);
        Files.writeString(data.resolve("taverns.yml"), """
                taverns:
                  inn:
                    world: %s
                    pos1: {x: -5, y: 60, z: -5}
                    pos2: {x: 5, y: 70, z: 5}
                    effects: ["luck:30"]
                """.formatted(UUID.nameUUIDFromBytes("world".getBytes(StandardCharsets.UTF_8))));
        // Alex is expected to be inside the inn's box after joining, since the luck effect is
        // asserted later.
        String out = StandinServer.run(folder, "Vault", "join Alex", "wait 2", "money Alex 100", "wait 4",
                "tp Alex 20 64 20", "effects Alex", "money Alex");
        assertTrue(out.contains("[console] Alex health 20.0 effects [luck "), out);
        // The number of losses in four seconds depends on timing, so the messages are counted
        // instead.
        int losses = out.split("You lost \\$5.00 at inn. Mind your purse!", -1).length - 1;
        assertTrue(losses > 0, out);
        // Each loss takes 5.00, so two losses leave 90.00. Locale.ROOT keeps the dot as the
        // decimal separator.
        assertTrue(out.contains(String.format(Locale.ROOT, "Alex balance %.2f", 100 - 5.0 * losses)), out);
    }
}
