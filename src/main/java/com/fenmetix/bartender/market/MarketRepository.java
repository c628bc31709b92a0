/*
 * Stores a player-to-player brew market in SQL: listings, seller wallets of earnings in cents,
 * payout records and registered barrels. Every database task runs on one daemon worker thread and
 * is queued behind startup, so tasks run one at a time and each returns a CompletableFuture.
 * Listings move through string states such as DEPOSIT, AVAILABLE, RESERVED, SOLD, DELIVERING and
 * DELIVERED; most in-game steps are bracketed by a begin call and a finish call that each change
 * state. Startup moves work left mid-step into REVIEW states, which admins list with review and
 * settle with resolve. The AVAILABLE catalog and the barrel map are cached as volatile immutable
 * snapshots rebuilt by refresh.
 */
package com.fenmetix.bartender.market;

import com.fenmetix.bartender.data.storage.StorageFactory;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

public final class MarketRepository implements AutoCloseable {
    /**
     * buyer is null until a reservation; after a seller cancel it equals seller, which is how
     * undelivered tells a return from a sale.
     */
    public record Listing(String id, UUID seller, String sellerName, UUID buyer, byte[] item, long cents, String state) {}
    public record Payout(String id, UUID seller, long cents, String state) {}
    /**
     * Lets task bodies throw checked SQL exceptions; work wraps them in CompletionException.
     */
    @FunctionalInterface private interface Work<T> { T run() throws Exception; }
    /**
     * One thread means queued tasks never overlap, so a read followed by an update inside one task
     * is not interleaved with another task. Daemon, so it does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TheBartender-Market"); t.setDaemon(true); return t;
    });
    /**
     * pool is assigned on the worker during startup, and later tasks run on that same thread after
     * startup, so they see it set.
     */
    private final CompletableFuture<Void> startup; private HikariDataSource pool;
    private final boolean sqlite; private volatile boolean ready;
    /**
     * Replaced wholesale by refresh, never mutated, so callers on other threads can read it
     * without locking.
     */
    private volatile List<Listing> catalog = List.of();
    private volatile Map<String,UUID> barrels = Map.of();

    /**
     * Starts storage setup at once, with no prerequisite future to wait on.
     */
    public MarketRepository(Path folder, ConfigurationSection config, Logger logger) {
        this(folder, config, logger, CompletableFuture.completedFuture(null));
    }

    public MarketRepository(Path folder, ConfigurationSection config, Logger logger,
                            CompletableFuture<Void> storageReady) {
        // A missing storage.type counts as sqlite; any other value selects the InnoDB, ON
        // DUPLICATE KEY and CONCAT dialect used below.
        this.sqlite = config.getString("storage.type", "sqlite").equalsIgnoreCase("sqlite");
        // Runs after storageReady on the worker; if storageReady fails, this stage is skipped,
        // startup fails, and every later work call fails with it.
        this.startup = storageReady.thenRunAsync(() -> {
            try {
                pool = StorageFactory.createPool(folder, config);
                String engine = sqlite ? "" : " ENGINE=InnoDB";
                try (Connection c = pool.getConnection(); Statement s = c.createStatement()) {
                    // Write-ahead logging lets readers proceed while the worker writes.
                    if (sqlite) s.execute("PRAGMA journal_mode=WAL");
                    // LONGBLOB is used outside SQLite so serialized items up to the 1,000,000-byte
                    // deposit limit fit.
                    s.execute("CREATE TABLE IF NOT EXISTS bartender_market (id VARCHAR(50) PRIMARY KEY,seller VARCHAR(36) NOT NULL,"
                            + "seller_name VARCHAR(64) NOT NULL,buyer VARCHAR(36),item " + (sqlite ? "BLOB" : "LONGBLOB")
                            + " NOT NULL,cents BIGINT NOT NULL,state VARCHAR(32) NOT NULL)" + engine);
                    s.execute("CREATE TABLE IF NOT EXISTS bartender_wallet (seller VARCHAR(36) PRIMARY KEY,cents BIGINT NOT NULL)" + engine);
                    s.execute("CREATE TABLE IF NOT EXISTS bartender_payouts (id VARCHAR(50) PRIMARY KEY,seller VARCHAR(36) NOT NULL,"
                            + "cents BIGINT NOT NULL,state VARCHAR(32) NOT NULL)" + engine);
                    s.execute("CREATE TABLE IF NOT EXISTS bartender_barrels (location VARCHAR(128) PRIMARY KEY,seller VARCHAR(36) NOT NULL)" + engine);
                    // Operations left in flight by a previous run are moved into manual review
                    for (String state : List.of("DEPOSIT", "RESERVED", "DELIVERING"))
                        s.executeUpdate("UPDATE bartender_market SET state='REVIEW_" + state + "' WHERE state='" + state + "'");
                    // A payout left in INTENT may or may not have reached the economy, so it is
                    // parked for an admin instead of being retried.
                    s.executeUpdate("UPDATE bartender_payouts SET state='REVIEW' WHERE state='INTENT'");
                }
                // The cache is filled before ready turns true, so ready callers never see an empty
                // catalog by mistake.
                refresh(); ready = true;
            } catch (Exception error) { logger.log(Level.SEVERE, "Player brew market unavailable", error); throw new CompletionException(error); }
        }, worker);
    }

    public CompletableFuture<Void> startup() { return startup; }
    public boolean ready() { return ready; }
    public List<Listing> catalog() { return catalog; }
    public Map<String,UUID> barrels() { return barrels; }

    /**
     * Chains each task after startup on the worker; if startup failed, the action never runs and
     * the returned future completes exceptionally.
     */
    private <T> CompletableFuture<T> work(Work<T> action) {
        return startup.thenApplyAsync(v -> {
            try { return action.run(); } catch (Exception e) { throw new CompletionException(e); }
        }, worker);
    }

    private static Listing read(ResultSet r) throws SQLException {
        String buyer = r.getString("buyer");
        return new Listing(r.getString("id"), UUID.fromString(r.getString("seller")), r.getString("seller_name"),
                buyer == null ? null : UUID.fromString(buyer), r.getBytes("item"), r.getLong("cents"), r.getString("state"));
    }

    /**
     * Builds into local collections and publishes copies only at the end, so a failing query
     * leaves the previous snapshots in place.
     */
    private void refresh() throws SQLException {
        List<Listing> next = new ArrayList<>(); Map<String,UUID> nextBarrels = new HashMap<>();
        try (Connection c = pool.getConnection(); Statement s = c.createStatement()) {
            try (ResultSet r = s.executeQuery("SELECT * FROM bartender_market WHERE state='AVAILABLE' ORDER BY id"))
            { while (r.next()) next.add(read(r)); }
            try (ResultSet r = s.executeQuery("SELECT * FROM bartender_barrels"))
            { while (r.next()) nextBarrels.put(r.getString("location"), UUID.fromString(r.getString("seller"))); }
        }
        catalog = List.copyOf(next); barrels = Map.copyOf(nextBarrels);
    }

    /**
     * Reads the row whatever its state; callers check state themselves or through transition.
     */
    private Listing find(Connection c, String id) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("SELECT * FROM bartender_market WHERE id=?")) {
            s.setString(1, id);
            try (ResultSet r = s.executeQuery()) {
                if (!r.next()) throw new MarketActionException("Listing no longer available");
                return read(r);
            }
        }
    }

    /**
     * A compare-and-set on state: any row count but 1 means the listing is gone or its state
     * changed since it was read, and the step aborts.
     */
    private void transition(Connection c, String id, String from, String to) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("UPDATE bartender_market SET state=? WHERE id=? AND state=?")) {
            s.setString(1, to); s.setString(2, id); s.setString(3, from);
            if (s.executeUpdate() != 1) throw new MarketActionException("Listing changed; reopen the market");
        }
    }

    /**
     * Returns the new listing id; the row starts in DEPOSIT and stays out of the catalog until
     * finishDeposit.
     */
    public CompletableFuture<String> deposit(UUID seller, String name, byte[] item, long cents, int maximumListings) {
        return work(() -> {
            // Example: a price of 0 cents or an item of 1,000,001 bytes is rejected before any
            // database access.
            if (cents <= 0 || item.length > 1_000_000) throw new MarketActionException("Invalid listing");
            // The l- prefix marks listings and p- marks payouts; quarantine and resolve branch on
            // that prefix.
            String id = "l-" + UUID.randomUUID();
            try (Connection c = pool.getConnection()) {
                // Example: with maximumListings 3 and a seller holding two AVAILABLE and one
                // RESERVED listing, the count is 3 and the deposit is refused; SOLD and later
                // states do not count.
                try (PreparedStatement count = c.prepareStatement("SELECT COUNT(*) FROM bartender_market WHERE seller=? "
                        + "AND state IN ('AVAILABLE','DEPOSIT','RESERVED')")) {
                    count.setString(1, seller.toString());
                    try (ResultSet r = count.executeQuery()) { r.next(); if (r.getInt(1) >= maximumListings) throw new MarketActionException("Your listing limit has been reached"); }
                }
                try (PreparedStatement s = c.prepareStatement("INSERT INTO bartender_market(id,seller,seller_name,item,cents,state) VALUES(?,?,?,?,?,'DEPOSIT')")) {
                    s.setString(1, id); s.setString(2, seller.toString()); s.setString(3, name); s.setBytes(4, item); s.setLong(5, cents); s.executeUpdate();
                }
            }
            return id;
        });
    }

    public CompletableFuture<Void> finishDeposit(String id, boolean removed) {
        // removed true means the item was taken from the seller, so the listing opens; false
        // cancels it.
        return work(() -> { try (Connection c = pool.getConnection()) { transition(c, id, "DEPOSIT", removed ? "AVAILABLE" : "CANCELLED"); } refresh(); return null; });
    }

    /**
     * Returns the row as read before the update, so its state still reads AVAILABLE and its buyer
     * is the old value.
     */
    public CompletableFuture<Listing> reserve(String id, UUID buyer) {
        return work(() -> {
            Listing listing; try (Connection c = pool.getConnection()) {
                listing = find(c, id); if (listing.seller().equals(buyer)) throw new MarketActionException("You cannot buy your own listing");
                // Conditional on AVAILABLE, so of two buyers racing for one listing only the first
                // update matches a row.
                try (PreparedStatement s = c.prepareStatement("UPDATE bartender_market SET state='RESERVED',buyer=? WHERE id=? AND state='AVAILABLE'")) {
                    s.setString(1, buyer.toString()); s.setString(2, id);
                    if (s.executeUpdate() != 1) throw new MarketActionException("Another player already reserved this brew");
                }
            } refresh(); return listing;
        });
    }

    public CompletableFuture<Void> release(String id) {
        // Gives up a reservation, typically after a failed purchase, and puts the listing back in
        // the catalog.
        return work(() -> { try (Connection c = pool.getConnection()) { transition(c, id, "RESERVED", "AVAILABLE"); } refresh(); return null; });
    }

    /**
     * Adds to the wallet row, creating it if absent: a wallet at 500 credited 250 becomes 750,
     * while a seller with no row gets one at 250.
     */
    private void credit(Connection c, UUID seller, long cents) throws SQLException {
        String upsert = sqlite ? " ON CONFLICT(seller) DO UPDATE SET cents=bartender_wallet.cents+excluded.cents"
                : " ON DUPLICATE KEY UPDATE cents=cents+VALUES(cents)";
        try (PreparedStatement s = c.prepareStatement("INSERT INTO bartender_wallet(seller,cents) VALUES(?,?)" + upsert)) {
            s.setString(1, seller.toString()); s.setLong(2, cents); s.executeUpdate();
        }
    }

    public CompletableFuture<Void> paid(String id) {
        return work(() -> { try (Connection c = pool.getConnection()) {
            // Manual commit makes the SOLD transition and the seller credit land together or not
            // at all.
            c.setAutoCommit(false);
            try { Listing listing = find(c, id);
                transition(c, id, "RESERVED", "SOLD"); credit(c, listing.seller(), listing.cents());
                c.commit(); } catch (Exception e) { c.rollback(); throw e; } } return null; });
    }

    public CompletableFuture<Void> cancel(String id, UUID seller) {
        return work(() -> { try (Connection c = pool.getConnection()) {
            Listing listing = find(c, id); if (!listing.seller().equals(seller)) throw new MarketActionException("This is not your listing");
            // Only an AVAILABLE listing can be cancelled; setting buyer to seller routes the item
            // back to the seller through inbox.
            try (PreparedStatement s = c.prepareStatement("UPDATE bartender_market SET state='RETURNED',buyer=seller WHERE id=? AND state='AVAILABLE'")) {
                s.setString(1, id); if (s.executeUpdate() != 1) throw new MarketActionException("This listing is not available to cancel");
            }
        } refresh(); return null; });
    }

    /**
     * Lists items waiting to be handed to owner: purchases in SOLD and the owner's own cancelled
     * listings in RETURNED.
     */
    public CompletableFuture<List<Listing>> inbox(UUID owner) {
        return work(() -> {
            List<Listing> result = new ArrayList<>();
            try (Connection c = pool.getConnection(); PreparedStatement s = c.prepareStatement("SELECT * FROM bartender_market WHERE buyer=? AND state IN ('SOLD','RETURNED') ORDER BY id")) {
                s.setString(1, owner.toString());
                try (ResultSet r = s.executeQuery()) { while (r.next()) result.add(read(r)); }
            }
            return List.copyOf(result);
        });
    }

    /**
     * Locks an inbox item in DELIVERING before the caller gives it out, so a second delivery of
     * the same row fails in transition.
     */
    public CompletableFuture<Listing> beginDelivery(String id, UUID owner) {
        return work(() -> { try (Connection c = pool.getConnection()) {
            Listing listing = find(c, id); if (!owner.equals(listing.buyer()) || !Set.of("SOLD", "RETURNED").contains(listing.state()))
                throw new MarketActionException("That delivery is unavailable");
            transition(c, id, listing.state(), "DELIVERING"); return listing;
        }});
    }

    public CompletableFuture<Void> finishDelivery(Listing listing, boolean given) {
        // A failed hand-over restores the row to its earlier SOLD or RETURNED state so it
        // reappears in the inbox.
        return work(() -> { try (Connection c = pool.getConnection()) { transition(c, listing.id(), "DELIVERING", given ? "DELIVERED" : undelivered(listing)); } return null; });
    }

    // A cancelled listing (buyer = seller) goes back to RETURNED; a bought one back to SOLD
    private static String undelivered(Listing listing) { return listing.seller().equals(listing.buyer()) ? "RETURNED" : "SOLD"; }

    public CompletableFuture<Long> balance(UUID owner) {
        // A seller with no wallet row reads as 0.
        return work(() -> { try (Connection c = pool.getConnection(); PreparedStatement s = c.prepareStatement("SELECT cents FROM bartender_wallet WHERE seller=?")) {
            s.setString(1, owner.toString());
            try (ResultSet r = s.executeQuery()) { return r.next() ? r.getLong(1) : 0L; }
        }});
    }

    /**
     * Zeroes the wallet and records an INTENT payout in one transaction; the caller then deposits
     * the money and reports back through finishPayout.
     */
    public CompletableFuture<Payout> beginPayout(UUID seller) {
        return work(() -> { try (Connection c = pool.getConnection()) {
            c.setAutoCommit(false);
            try { long cents;
                try (PreparedStatement s = c.prepareStatement("SELECT cents FROM bartender_wallet WHERE seller=?")) {
                    s.setString(1, seller.toString()); try (ResultSet r = s.executeQuery()) { cents = r.next() ? r.getLong(1) : 0L; } }
                if (cents <= 0) throw new MarketActionException("You have no unclaimed earnings");
                String id = "p-" + UUID.randomUUID();
                // Matching on the amount just read makes the zeroing fail if the balance changed
                // in between, and the whole transaction rolls back.
                try (PreparedStatement s = c.prepareStatement("UPDATE bartender_wallet SET cents=0 WHERE seller=? AND cents=?")) {
                    s.setString(1, seller.toString()); s.setLong(2, cents); if (s.executeUpdate() != 1) throw new MarketActionException("Balance changed; retry");
                }
                try (PreparedStatement s = c.prepareStatement("INSERT INTO bartender_payouts(id,seller,cents,state) VALUES(?,?,?,'INTENT')")) {
                    s.setString(1, id); s.setString(2, seller.toString()); s.setLong(3, cents); s.executeUpdate();
                }
                c.commit(); return new Payout(id, seller, cents, "INTENT");
            } catch (Exception e) { c.rollback(); throw e; }
        }});
    }

    /**
     * Only an INTENT payout can be finished, so a second call for the same payout throws and
     * changes nothing.
     */
    public CompletableFuture<Void> finishPayout(Payout payout, boolean deposited) {
        return work(() -> { try (Connection c = pool.getConnection()) {
            c.setAutoCommit(false);
            try {
                try (PreparedStatement s = c.prepareStatement("UPDATE bartender_payouts SET state=? WHERE id=? AND state='INTENT'")) {
                    s.setString(1, deposited ? "DONE" : "FAILED"); s.setString(2, payout.id());
                    if (s.executeUpdate() != 1) throw new MarketActionException("Payout already processed");
                }
                // A failed deposit returns the amount to the seller's wallet
                if (!deposited) credit(c, payout.seller(), payout.cents()); c.commit();
            } catch (Exception e) { c.rollback(); throw e; }
        } return null; });
    }

    /**
     * Registering an already-registered location breaks the primary key and fails; unregistering
     * removes the row only when owner matches and is silent otherwise.
     */
    public CompletableFuture<Void> barrel(String location, UUID owner, boolean register) {
        return work(() -> { try (Connection c = pool.getConnection()) {
            if (register) try (PreparedStatement s = c.prepareStatement("INSERT INTO bartender_barrels(location,seller) VALUES(?,?)")) {
                s.setString(1, location); s.setString(2, owner.toString()); s.executeUpdate();
            } else try (PreparedStatement s = c.prepareStatement("DELETE FROM bartender_barrels WHERE location=? AND seller=?")) {
                s.setString(1, location); s.setString(2, owner.toString()); s.executeUpdate();
            }
        } refresh(); return null; });
    }

    /**
     * Returns one display line per item needing attention; INTENT payouts are included because
     * they may still be awaiting a reply.
     */
    public CompletableFuture<List<String>> review() {
        return work(() -> { List<String> result = new ArrayList<>();
            try (Connection c = pool.getConnection(); Statement s = c.createStatement()) {
                try (ResultSet r = s.executeQuery("SELECT id,state,seller,cents FROM bartender_market WHERE state LIKE 'REVIEW_%'"))
                { while (r.next()) result.add(r.getString(1)+" | "+r.getString(2)+" | seller "+r.getString(3)+" | "+r.getLong(4)+" cents"); }
                try (ResultSet r = s.executeQuery("SELECT id,state,seller,cents FROM bartender_payouts WHERE state='REVIEW' OR state='INTENT'"))
                { while (r.next()) result.add(r.getString(1)+" | payout "+r.getString(2)+" | "+r.getString(3)+" | "+r.getLong(4)+" cents"); }
            } return result; });
    }

    public CompletableFuture<Void> quarantine(String id) {
        // Payout ids move from INTENT to REVIEW; all other ids are treated as listings, with the
        // REVIEW_ prefix added to their current state.
        return work(() -> { if (id.startsWith("p-")) {
            try (Connection c = pool.getConnection(); PreparedStatement s = c.prepareStatement("UPDATE bartender_payouts SET state='REVIEW' WHERE id=? AND state='INTENT'"))
            { s.setString(1, id); s.executeUpdate(); } return null; }
            // SQLite concatenates with the || operator, other engines with CONCAT; the state
            // filter stops a listing from being prefixed twice.
            try (Connection c = pool.getConnection(); PreparedStatement s = c.prepareStatement(
                    "UPDATE bartender_market SET state=" + (sqlite ? "'REVIEW_' || state" : "CONCAT('REVIEW_',state)")
                            + " WHERE id=? AND state IN ('DEPOSIT','RESERVED','DELIVERING')"))
            { s.setString(1, id); s.executeUpdate(); } refresh(); return null; });
    }

    /**
     * Applies an admin decision to a quarantined item in one transaction; the accepted decision
     * words depend on the REVIEW state found.
     */
    public CompletableFuture<Void> resolve(String id, String decision) {
        return work(() -> { try (Connection c = pool.getConnection()) { c.setAutoCommit(false);
            try { if (id.startsWith("p-")) {
                UUID seller; long cents;
                try (PreparedStatement s = c.prepareStatement("SELECT seller,cents FROM bartender_payouts WHERE id=? AND state='REVIEW'"))
                { s.setString(1, id); try (ResultSet r = s.executeQuery()) { if (!r.next()) throw new MarketActionException("No quarantined payout");
                    seller = UUID.fromString(r.getString(1)); cents = r.getLong(2); } }
                // Checked after the lookup, so an id that is not a quarantined payout reports that
                // first.
                if (!Set.of("paid", "unpaid").contains(decision)) throw new MarketActionException("Use paid or unpaid after checking economy logs");
                try (PreparedStatement s = c.prepareStatement("UPDATE bartender_payouts SET state=? WHERE id=?")) {
                    s.setString(1, decision.equals("paid") ? "DONE" : "FAILED"); s.setString(2, id); s.executeUpdate(); }
                // unpaid means the money never reached the seller, so the amount goes back into
                // the wallet.
                if (decision.equals("unpaid")) credit(c, seller, cents);
            } else { Listing listing = find(c, id); String target = switch (listing.state()) {
                case "REVIEW_DEPOSIT" -> switch (decision) {
                    case "listed" -> "AVAILABLE"; case "kept" -> "CANCELLED"; default -> throw new MarketActionException("Use listed (seller item removed) or kept"); };
                case "REVIEW_RESERVED" -> switch (decision) {
                    case "paid" -> "SOLD"; case "unpaid" -> "AVAILABLE"; default -> throw new MarketActionException("Use paid or unpaid after checking economy logs"); };
                case "REVIEW_DELIVERING" -> switch (decision) {
                    case "delivered" -> "DELIVERED"; case "undelivered" -> undelivered(listing); default -> throw new MarketActionException("Use delivered or undelivered after checking inventory"); };
                default -> throw new MarketActionException("Listing does not need review"); };
                // Only a reserved sale confirmed as paid credits the seller, mirroring paid; other
                // outcomes move no money.
                transition(c, id, listing.state(), target); if (listing.state().equals("REVIEW_RESERVED") && target.equals("SOLD")) credit(c, listing.seller(), listing.cents()); }
            c.commit(); } catch (Exception e) { c.rollback(); throw e; } } refresh(); return null; });
    }

    /**
     * Stops new work, lets queued tasks finish for up to 30 seconds, then closes the pool; pool
     * may be null if startup never created it.
     */
    @Override public void close() {
        ready = false; startup.cancel(false); worker.shutdown();
        try { if (!worker.awaitTermination(30, TimeUnit.SECONDS))
            throw new IllegalStateException("Market writes pending at shutdown"); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        finally { ready = false; if (pool != null) pool.close(); }
    }
}
