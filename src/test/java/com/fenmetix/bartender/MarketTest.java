/*
 * Exercises the player brew market. A bought Beer is listed from a linked barrel. The seller, a
 * non-owner and a buyer without money are refused, a buyer pays into an inbox and collects, and
 * the seller withdraws the earnings. A second test edits the SQLite database between two server
 * runs to leave a purchase reserved. It then checks that the console review queue holds that
 * purchase until it is resolved as paid. SELL is the shared opening scenario, and lines appends
 * further steps to it; SqlStorageTest reuses both.
 */
package com.fenmetix.bartender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketTest {
    /** Seller buys a Beer at the bar, links the barrel ahead of them and lists the Beer for 12.50. */
    static final String[] SELL = {"join Seller", "join Buyer", "wait 2", "money Seller 100", "cmd Seller bar shop", "click Seller 10",
            "block 0 64 2 BARREL", "look Seller 0 64 2", "cmd Seller bar market barrel", "wait 0.5", "cmd Seller bar market sell 12.50", "wait 0.5"};

    @TempDir Path folder;

    /**
     * Builds a new array of first followed by then, so SELL itself is never changed when a test
     * appends its own steps.
     */
    static String[] lines(String[] first, String... then) {
        return Stream.concat(Stream.of(first), Stream.of(then)).toArray(String[]::new);
    }

    @Test
    void sellerListsABrewThatABuyerBuysAtTheBarrelAndCollectsAndTheSellerWithdraws() throws Exception {
        // Seller clicking slot 0 of their own market tries to buy their own listing. Poor has no
        // money set and breaks the barrel, which is refused before Poor tries to buy. Buyer is
        // given 20 and reaches the listing by using the barrel.
        String out = StandinServer.run(folder, "Vault", lines(SELL, "join Poor", "money Buyer 20", "wait 0.5", "show Seller",
                "cmd Seller bar market", "wait 0.5", "click Seller 0", "wait 0.5",
                "look Poor 0 64 2", "break Poor", "cmd Poor bar market", "wait 0.5", "click Poor 0", "wait 0.5", "money Poor",
                "look Buyer 0 64 2", "use Buyer", "wait 0.5", "click Buyer 0", "wait 0.5", "money Buyer",
                "cmd Buyer bar market inbox", "wait 0.5", "click Buyer 0", "wait 0.5", "show Buyer",
                "cmd Seller bar market withdraw", "wait 0.5", "money Seller"));
        // The 12.50 comes from the sell command at the end of SELL.
        assertTrue(out.contains("[Seller] Bartender » Your brew is now listed for $12.50."), out);
        // the listed Beer left the seller's hand: their inventory is empty
        assertTrue(Pattern.compile("inventory: Seller \\(held 0\\)\n(?!\\[console] \\d)").matcher(out).find(), out);
        assertTrue(out.contains("[Seller] Bartender » Failed: You cannot buy your own listing"), out);
        assertTrue(out.contains("[Poor] Bartender » This market barrel belongs to another player."), out);
        // a buyer without the money is refused and the listing stays for the next buyer
        assertTrue(out.contains("[Poor] Bartender » The purchase failed.\n[console] Poor balance 0.00"), out);
        // 20 minus 12.50 leaves 7.50, and the brew goes to the inbox rather than straight into
        // Buyer's inventory.
        assertTrue(out.contains("[Buyer] Bartender » You bought Seller's brew for $12.50; collect it from /bar market inbox.\n[console] Buyer balance 7.50"), out);
        assertTrue(out.contains("[Buyer] Bartender » The brew is now in your inventory."), out);
        // Once collected, the Beer sits in Buyer's first slot and still carries its drink_id tag.
        assertTrue(Pattern.compile("inventory: Buyer \\(held 0\\)\n\\[console] 0\\* POTION x1 \"Beer\".*\\[drink_id=beer]").matcher(out).find(), out);
        // SELL gave Seller 100, and 100 minus the bar's Beer plus 12.50 gives 107.50, so the Beer
        // cost 5.00.
        assertTrue(out.contains("[Seller] Bartender » You withdrew $12.50 of market earnings.\n[console] Seller balance 107.50"), out);
    }

    @Test
    void aPurchaseLeftInFlightIsHeldForReviewAndResolvedAsPaid() throws Exception {
        // This run only lists the Beer; its database stays in the folder for the next run.
        StandinServer.run(folder, "Vault", SELL);
        // as if the server stopped while Buyer's purchase was reserved
        String id, buyer = UUID.nameUUIDFromBytes("OfflinePlayer:Buyer".getBytes(StandardCharsets.UTF_8)).toString();
        // The server has stopped, so the plugin's SQLite file is opened directly. The single
        // listing's id is read, and its row is marked RESERVED with Buyer's offline-mode UUID as
        // buyer.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/TheBartender/bartender.db"));
             ResultSet r = c.createStatement().executeQuery("SELECT id FROM bartender_market")) {
            id = r.getString(1);
            // The update has no WHERE clause, so a count of 1 also proves that exactly one market
            // row exists.
            assertEquals(1, c.createStatement().executeUpdate("UPDATE bartender_market SET state='RESERVED',buyer='" + buyer + "'"));
        }
        // After the restart, Buyer opens the market first. The console then lists the review
        // queue, resolves the held entry as paid and lists the queue again.
        String out = StandinServer.run(folder, "Vault", "join Seller", "join Buyer", "wait 2", "cmd Buyer bar market", "wait 0.5", "show Buyer",
                "cmd console bar market review", "wait 0.5", "cmd console bar market resolve " + id + " paid", "wait 0.5",
                "cmd console bar market review", "cmd Seller bar market withdraw", "cmd Buyer bar market inbox", "wait 0.5", "show Buyer", "money Seller");
        // The reserved row shows up in the queue as REVIEW_RESERVED, with its id first.
        assertTrue(out.contains("[console] Bartender » 1 market entries await review.\n[console] Bartender » " + id + " | REVIEW_RESERVED | seller "), out);
        assertTrue(out.contains("[console] Bartender » " + id + " resolved as paid.\n[console] Bartender » 0 market entries await review."), out);
        // Only the withdrawn 12.50 shows in the balance, so the first run's money did not carry
        // into this run.
        assertTrue(out.contains("[Seller] Bartender » You withdrew $12.50 of market earnings.") && out.contains("[console] Seller balance 12.50"), out);
        // Resolving as paid put the Beer into Buyer's inbox.
        assertTrue(out.contains("open: Market inbox (54)\n[console] 0 POTION x1 \"Beer\""), out);
        // while held, the listing is out of the catalog
        assertTrue(out.contains("open: Player brew market (54)\n[console] 48 COMPASS"), out);
    }
}
