/*
 * Checks sanity regeneration with a one-second interval and one point per tick. A player outside
 * any tavern climbs through stage messages and effects. A player inside a tavern with recovery 10
 * climbs to the maximum, and the status answers and the sanity bar show both.
 */
package com.fenmetix.bartender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SanityTest {
    @TempDir Path folder;

    @Test
    void regeneratesEachIntervalFasterInATavernAndChangesStageOnTheWay() throws Exception {
        Path data = Files.createDirectories(folder.resolve("plugins/TheBartender"));
        // With an interval of 1 and an amount of 1, the three-second wait moves sanity by about
        // three points.
        Files.writeString(data.resolve("config.yml"), """
                settings: {updateCheckUrl: "http://127.0.0.1:9/", sanityRegenIntervalSeconds: 1, sanityRegenAmount: 1}
                """);
        // ALWAYS mode prints the sanity bar on every change, which the [Bob bar] and [Alex bar]
        // lines check.
        Files.writeString(data.resolve("messages.yml"), "sanity-display: {mode: ALWAYS}\n");
        // pos2 is set at 3 66 3, and Alex then waits inside at 1 64 1 while Bob stands far off at
        // 20 64 20. The setsanity commands are typed without the bar prefix.
        String out = StandinServer.run(folder, "Vault", "join Alex op", "join Bob", "wait 2",
                "cmd Alex bar tavern create pub", "tp Alex 3 66 3", "cmd Alex bar tavern pub pos2",
                "cmd Alex bar tavern pub recovery 10", "tp Alex 1 64 1", "tp Bob 20 64 20",
                "cmd console setsanity Alex 95", "cmd console setsanity Bob 60", "effects Bob",
                "wait 3", "effects Bob", "cmd Bob drunk", "cmd Alex drunk");
        // Bob at the Drunk stage's top (60), then one point a second (a tick may fall just short of it) into Tipsy
        assertTrue(out.contains("[Bob] Bartender » The room starts to spin."), out);
        // At 60, Bob gets nausea and slowness for 35 seconds, read before the wait.
        assertTrue(out.contains("Bob health 20.0 effects [nausea 35s amp 0, slowness 35s amp 0]"), out);
        // Splitting with limit -1 keeps trailing pieces, so the count of pieces minus one is the
        // number of Tipsy messages, which must be exactly one.
        assertEquals(1, out.split("You feel a little tipsy\\.", -1).length - 1, out);
        // After the wait only nausea is left, with 10 seconds or less remaining.
        assertTrue(Pattern.compile("Bob health 20.0 effects \\[nausea (10|[1-9])s amp 0]").matcher(out).find(), out);
        // Three seconds at one point a second from 60 lands between 61 and 64, allowing for tick
        // timing.
        assertTrue(Pattern.compile("\\[Bob bar] Tipsy \\| 6[1-4]/100").matcher(out).find(), out);
        assertTrue(Pattern.compile("\\[Bob] Bartender » Sanity: 6[1-4] \\(Tipsy\\)").matcher(out).find(), out);
        // Alex in the tavern: 1 + 10 recovery a regeneration, capped at the maximum, where the bar is cleared
        assertTrue(out.contains("[Alex] Bartender » Sanity: 100 (Clear-headed)"), out);
        assertTrue(out.contains("[Alex bar] \n"), out);
    }
}
