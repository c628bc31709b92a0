package com.fenmetix.bartender;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataTest {
    /**
     * One readable legacy record, with sanity 40.
     */
    private static final String VALID = "0b6c2f4e-8f0e-4a52-9d3a-2b1f6c1d7e11:\n  sanity: 40\n";

    @TempDir Path folder;

    private Path data(String file) throws Exception {
        return Files.createDirectories(folder.resolve("plugins/TheBartender")).resolve(file);
    }

    @Test
    void legacyDataLocksChangesUntilConvertedAndSanitySurvivesARestart() throws Exception {
        // a long flush interval: the sanity set last is saved by the shutdown
        Files.writeString(data("config.yml"), "settings: {updateCheckUrl: 'http://127.0.0.1:9/'}\nstorage: {flushIntervalSeconds: 600}\n");
        Path legacy = data("playerdata.yml");
        // A second record keyed by something other than a UUID makes the first conversion fail as
        // a whole.
        Files.writeString(legacy, VALID + "not-a-uuid:\n  sanity: 10\n");
        // The first setsanity comes before conversion, while player data is locked.
        String out = StandinServer.run(folder, "Vault", "join Alex", "wait 2",
                "cmd console setsanity Alex 37", "cmd console bar convert", "cmd console bar convert confirm", "wait 1",
                (StandinServer.Step) () -> Files.writeString(legacy, VALID),
                "cmd console bar convert confirm", "wait 1", "cmd console setsanity Alex 37");
        assertTrue(out.contains("[console] Bartender » Player data can't be changed now: it is still opening, failed to open, or legacy data waits for /bar convert."), out);
        assertTrue(out.contains("[console] Bartender » Found 1 legacy records (1 unreadable)."), out);
        assertTrue(out.contains("[console] Bartender » Failed: Migrated: 0, skipped: 0, failed: 1."), out);
        assertTrue(out.contains("[console] Bartender » Conversion done: 1 migrated, 0 skipped, 0 failed."), out);
        assertTrue(out.contains("[Alex] Bartender » Your Sanity is now 37."), out);

        // A second run on the same folder is a restart; 37 must survive it and the lock must be
        // gone.
        out = StandinServer.run(folder, "Vault", "join Alex op", "wait 2", "cmd Alex drunk");
        assertFalse(out.contains("locked"), out);
        assertTrue(out.contains("[Alex] Bartender » Sanity: 37"), out);
    }

    @Test
    void anExistingPlayerdataSqliteIsUsedWhileNoFileIsSet() throws Exception {
        // the stand-in server points the update check at this machine whenever config.yml leaves it unset
        Files.writeString(data("config.yml"), "storage: {sqlite: {file: playerdata.sqlite}}\n");
        StandinServer.run(folder, "Vault", "join Alex", "wait 2", "cmd console setsanity Alex 55", "wait 1");
        // With the sqlite file setting removed, the existing playerdata.sqlite must still be
        // found.
        Files.writeString(data("config.yml"), "");
        String out = StandinServer.run(folder, "Vault", "join Alex op", "wait 2", "cmd Alex drunk");
        assertTrue(out.contains("[Alex] Bartender » Sanity: 55"), out);
    }

    @Test
    void reloadShowsChangedDrinksButRefusesStorageChanges() throws Exception {
        String out = StandinServer.run(folder, "Vault", "join Alex", "wait 2",
                (StandinServer.Step) () -> Files.writeString(data("drinks.yml"),
                        "bar:\n  cider:\n    displayName: Cider\n    lore: [Crisp.]\n    slot: 11\n    price: 3\n"),
                "cmd console bar reload", "wait 1", "cmd Alex bar shop", "show Alex",
                (StandinServer.Step) () -> Files.writeString(data("config.yml"), "storage: {sqlite: {file: other.db}}\n"),
                "cmd console bar reload", "wait 1");
        assertTrue(out.contains("[console] Bartender » Configuration reloaded."), out);
        assertTrue(out.contains("[console] 11 POTION x1 \"Cider\" | Crisp. | Price: $3.00"), out);
        // The new drinks.yml replaces the defaults, so Beer is gone after the reload.
        assertFalse(out.contains("\"Beer\""), out);
        // Changing the storage file is refused on reload.
        assertTrue(out.contains("[console] Bartender » Failed: Storage changes require a server restart"), out);
    }
}
