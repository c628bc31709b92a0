package com.fenmetix.bartender;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NpcTest {
    @TempDir Path folder;

    @Test
    void bartendersAreManagedOpenTheShopAndKeepTheirTavern() throws Exception {
        // The named create becomes #0 and the one made at 0 64 4 becomes #1. #1 is given an
        // unknown tavern and #7 does not exist. Remove from 0 64 20 finds nothing within 5 blocks.
        // From 0 64 3 it removes #1, which is one block away, rather than #0, which is three.
        String out = StandinServer.run(folder, "Vault,Citizens", "join Alex op", "join Steve", "wait 1",
                "cmd Alex bar tavern create inn", "cmd Alex bar npc create Bob", "tp Alex 0 64 4", "cmd Alex bar npc create",
                "cmd Alex bar npc edit 0 name Sam", "cmd Alex bar npc edit 0 tavern inn",
                "cmd Alex bar npc edit 1 tavern nope", "cmd Alex bar npc edit 7 name X", "cmd Alex bar npc list",
                "perm Steve bartender.use false", "npc-click Steve 0", "npc-click Alex 0", "show Alex",
                "tp Alex 0 64 20", "cmd Alex bar npc remove", "tp Alex 0 64 3", "cmd Alex bar npc remove", "cmd Alex bar npc list");
        // Each expected line is checked separately, so a failure names the missing line.
        for (String line : new String[] {"NPC #0 created.", "NPC #1 created.", "No tavern named nope.", "No bartender NPC #7.",
                "Bartender NPCs: 2", "#0 Sam at world 0 64 0 tavern: inn", "#1 Bartender at world 0 64 4 tavern: none",
                "[Steve] Bartender » You don't have permission", "[console] open: Bar's Menu (54)",
                "No bartender NPC within 5 blocks.", "NPC #1 removed.", "Bartender NPCs: 1"})
            assertTrue(out.contains(line), line + "\n" + out);

        // npcs.yml keeps the bartender and its tavern over a restart (the stand-in Citizens forgets its NPCs)
        out = StandinServer.run(folder, "Vault,Citizens", "cmd console bar npc list");
        assertTrue(out.contains("Bartender NPCs: 1") && out.contains("#0 - at - tavern: inn"), out);
    }

    @Test
    void answersNoCitizensWithoutCitizens() throws Exception {
        String out = StandinServer.run(folder, "Vault", "cmd console bar npc list");
        assertTrue(out.contains("[console] Bartender » Citizens is not installed"), out);
    }
}
