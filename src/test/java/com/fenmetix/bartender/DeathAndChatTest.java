/*
 * Checks death by insanity and drunken chat through scripted StandinServer runs. Insanity must
 * kill once per life with its own broadcast instead of the vanilla line and then respawn the
 * player sober. Low sanity must slur ordinary chat but not answers to a menu's text prompt, and
 * once a prompt expires, chat must go out as normal chat again.
 */
package com.fenmetix.bartender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeathAndChatTest {
    @TempDir Path folder;

    @Test
    void insanityKillsOnceALifeWithoutTheVanillaLineAndRespawnsSober() throws Exception {
        String out = StandinServer.run(folder, "Vault", "join Alex", "join Bob", "wait 2",
                "cmd console setsanity Alex 0", "wait 1.5", "respawn Alex", "cmd Alex drunk",
                "cmd console setsanity Alex 0", "wait 1.5");
        // Two deaths are expected, one after each setsanity 0 with a respawn in between, so every
        // new life can die of insanity again.
        assertEquals(2, out.split("\\[all] Alex died of alcohol poisoning\\.", -1).length - 1, out);
        assertFalse(out.contains("[all] Alex died\n"), out);
        assertTrue(out.contains("[Alex] Bartender » Sanity: 100 (Clear-headed)"), out);
    }

    @Test
    void lowSanitySlursChatButNotPromptAnswers() throws Exception {
        String out = StandinServer.run(folder, "Vault", "join Alex op", "join Bob", "wait 2",
                "chat Bob this is so nice", "cmd console setsanity Bob 10", "chat Bob this is so nice",
                "cmd console setsanity Alex 10", "cmd Alex bar tavern", "click Alex 49", "chat Alex sunset",
                "cmd Alex bar tavern list");
        assertTrue(out.contains("[chat] <Bob> this is so nice\n"), out);
        // Every "s" gains an "h", so "is" and "so" always show up as "ish" and "sho" even though
        // letter doubling and the hiccup are random.
        assertTrue(out.matches("(?s).*\\[chat] <Bob> [^\\n]*sh[^\\n]*sho[^\\n]*\\n.*"), out);
        // At sanity 10, Alex's "sunset" is taken as the tavern name without slurring and never
        // shows up as chat.
        assertTrue(out.contains("[Alex] Bartender » Taverns: sunset"), out);
        assertFalse(out.contains("[chat] <Alex>"), out);
    }

    @Test
    void chatAfterAnIgnoredPromptExpiredIsSentAsChat() throws Exception {
        // The sleep outlasts the prompt, so the later chat line is sent as chat and no cancel
        // message appears.
        String out = StandinServer.run(folder, "Vault", "join Alex op", "wait 2", "cmd Alex bar tavern", "click Alex 49",
                (StandinServer.Step) () -> Thread.sleep(121_000), "chat Alex cheers");
        assertTrue(out.contains("[chat] <Alex> cheers\n"), out);
        assertFalse(out.contains("[Alex] Bartender » Cancelled."), out);
    }
}
