/*
 * Checks that the plugin enables with Vault and writes its bundled files into its data folder. It
 * also checks that without Vault it disables itself, leaving its command unknown.
 */
package com.fenmetix.bartender;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    /**
     * Matches the start banner for any version string.
     */
    private static final Pattern BANNER = Pattern.compile("TheBartender v\\S+ by ");

    @TempDir Path folder;

    @Test
    void enablesFromItsBundledFilesAndWritesThemToItsDataFolder() throws Exception {
        String out = StandinServer.run(folder, "Vault");
        assertTrue(BANNER.matcher(out).find(), out);
        assertFalse(out.contains("could not start"), out);
        // Each of the six bundled files must exist in the data folder after enabling.
        for (String file : List.of("config.yml", "messages.yml", "drinks.yml", "sanity.yml", "brewing.yml", "taverns.yml"))
            assertTrue(Files.isRegularFile(folder.resolve("plugins/TheBartender").resolve(file)), file);
    }

    @Test
    void disablesItselfWithoutVault() throws Exception {
        // A null with passes no --with option, so not even Vault is loaded.
        String out = StandinServer.run(folder, null, "cmd console bar help");
        assertTrue(out.contains("[SEVERE] The Bartender could not start"), out);
        assertTrue(out.contains("[INFO] Disabling TheBartender"), out);
        assertTrue(out.contains("[console] Unknown command"), out);
        assertFalse(BANNER.matcher(out).find(), out);
    }
}
