/*
 * Runs the plugin against a real MariaDB server. It checks that imported legacy YAML sanity, a set
 * sanity and a market sale are stored there and read back, switching the storage type between
 * mariadb and mysql on one database. The test is skipped when BARTENDER_MARIADB is unset, and it
 * drops the plugin's tables first so it starts from an empty database.
 */
package com.fenmetix.bartender;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the MariaDB server named by BARTENDER_MARIADB (host:port), database bartender_test, user/password bartender. */
class SqlStorageTest {
    private static final String SERVER = System.getenv("BARTENDER_MARIADB");

    @TempDir Path folder;

    private Path data(String file) { return folder.resolve("plugins/TheBartender").resolve(file); }

    /**
     * Writes a config that selects type, with host and port taken from SERVER, then runs the
     * server. SERVER must contain a colon, because the port is the second part.
     */
    private String run(String type, String... lines) throws Exception {
        String[] hostPort = SERVER.split(":");
        Files.createDirectories(data(""));
        Files.writeString(data("config.yml"), "settings: {updateCheckUrl: 'http://127.0.0.1:9/'}\nstorage:\n  type: " + type
                + "\n  mysql: {host: " + hostPort[0] + ", port: " + hostPort[1] + ", database: bartender_test, username: bartender, password: bartender}\n");
        return StandinServer.run(folder, "Vault", lines);
    }

    @Test
    void mariadbKeepsSanityImportsLegacyDataAndCreditsSalesAndMysqlReadsAndSaves() throws Exception {
        assumeTrue(SERVER != null, "BARTENDER_MARIADB is not set");
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + SERVER + "/bartender_test", "bartender", "bartender");
             Statement s = c.createStatement()) {
            // All six tables are dropped so the conversion counts and the market start from
            // nothing.
            for (String table : new String[] {"players", "bartender_imports", "bartender_market", "bartender_wallet", "bartender_payouts", "bartender_barrels"})
                s.execute("DROP TABLE IF EXISTS " + table);
        }
        // Legacy's id is the offline-mode UUID derived from the name, so joining later as Legacy
        // picks up this entry.
        UUID legacy = UUID.nameUUIDFromBytes("OfflinePlayer:Legacy".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(data(""));
        Files.writeString(data("playerdata.yml"), legacy + ": {sanity: 42}\n");

        // The conversion runs first, then SELL, Alex's sanity set to 37, Buyer's purchase and
        // Seller's withdrawal.
        String out = run("mariadb", MarketTest.lines(new String[] {"wait 3", "cmd console bar convert confirm", "wait 0.5"},
                MarketTest.lines(MarketTest.SELL, "join Alex", "wait 0.5", "cmd console bar setsanity Alex 37", "money Buyer 20",
                        "cmd Buyer bar market", "wait 0.5", "click Buyer 0", "wait 0.5", "cmd Seller bar market withdraw", "wait 0.5")));
        // The YAML file has one entry, so the conversion reports one migrated.
        assertTrue(out.contains("[console] Bartender » Conversion done: 1 migrated, 0 skipped, 0 failed."), out);
        assertTrue(out.contains("[Buyer] Bartender » You bought Seller's brew for $12.50"), out);
        assertTrue(out.contains("[Seller] Bartender » You withdrew $12.50 of market earnings."), out);

        // the next start reads only the database: the legacy file is gone
        Files.delete(data("playerdata.yml"));
        // The mysql type reads the same database: Alex's 37 and Legacy's imported 42 come back
        // even though the YAML file is gone. Alex is then set to 55.
        out = run("mysql", "join Alex", "join Legacy", "wait 3", "cmd Alex bar status", "cmd Legacy bar status", "cmd console bar setsanity Alex 55");
        assertTrue(out.contains("[Alex] Bartender » Sanity: 37 "), out);
        assertTrue(out.contains("[Legacy] Bartender » Sanity: 42 "), out);

        out = run("mariadb", "join Alex", "wait 3", "cmd Alex bar status");
        // Back on mariadb, the 55 written under mysql is read.
        assertTrue(out.contains("[Alex] Bartender » Sanity: 55 "), out);
    }
}
