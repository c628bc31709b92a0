/*
 * Stores each player's state in a `players` table and records finished imports in a
 * `bartender_imports` table, using SQLite or MySQL/MariaDB through one JDBC DataSource.
 * `initialize` must run first: it creates both tables and adds `tavern_seconds` to an existing
 * table that lacks it. `loadAll`, `save` and `importMissing` then move rows through the shared
 * `read` and `bind` helpers, which fix how columns map to `PlayerState` fields. The `sqlite` flag
 * picks the dialect-specific SQL. `save` and `importMissing` each run as one transaction and roll
 * back when a statement fails.
 */
package com.fenmetix.bartender.data.storage;

import com.fenmetix.bartender.data.PlayerState;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

public class SqlStorageProvider implements StorageProvider {
    private final DataSource source;
    private final boolean sqlite;

    public SqlStorageProvider(DataSource source, boolean sqlite) {
        this.source = source;
        this.sqlite = sqlite;
    }

    @Override
    public String description() {
        // A Hikari pool reports its JDBC URL; any other source reports only the dialect name.
        if (source instanceof HikariDataSource pool) {
            return pool.getJdbcUrl();
        }
        return sqlite ? "SQLite" : "MySQL/MariaDB";
    }

    @Override
    public void initialize() throws SQLException {
        try (Connection c = source.getConnection(); Statement s = c.createStatement()) {
            if (sqlite) {
                // WAL lets readers keep working while one writer commits, and synchronous=FULL
                // makes SQLite sync to disk on each commit.
                s.execute("PRAGMA journal_mode=WAL");
                s.execute("PRAGMA synchronous=FULL");
            }
            // `IF NOT EXISTS` leaves an existing table unchanged, so an older table without
            // `tavern_seconds` would keep missing it; the next call adds it.
            s.execute("CREATE TABLE IF NOT EXISTS players (uuid VARCHAR(36) PRIMARY KEY, sanity INTEGER NOT NULL, threshold INTEGER, tavern_xp BIGINT NOT NULL DEFAULT 0, last_reward_at BIGINT NOT NULL DEFAULT 0, tavern_seconds BIGINT NOT NULL DEFAULT 0)" + (sqlite ? "" : " ENGINE=InnoDB"));
            ensureTavernSeconds(c);
            s.execute("CREATE TABLE IF NOT EXISTS bartender_imports (fingerprint VARCHAR(64) PRIMARY KEY)" + (sqlite ? "" : " ENGINE=InnoDB"));
        }
    }

    @Override
    public Map<UUID, PlayerState> loadAll() throws SQLException {
        Map<UUID, PlayerState> result = new HashMap<>();
        // A `uuid` value that `UUID.fromString` cannot parse throws, which aborts the whole load.
        try (Connection c = source.getConnection(); Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT * FROM players")) {
            while (r.next()) {
                result.put(UUID.fromString(r.getString("uuid")), read(r));
            }
        }
        return result;
    }

    /**
     * Finds the column by reading the metadata of a query that returns no rows, which works on
     * both dialects. Adding it with DEFAULT 0 gives existing rows 0.
     */
    private static void ensureTavernSeconds(Connection c) throws SQLException {
        boolean found = false;
        try (Statement statement = c.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM players WHERE 1=0")) {
            ResultSetMetaData columns = rows.getMetaData();
            for (int i = 1; i <= columns.getColumnCount(); i++) {
                if (columns.getColumnName(i).equalsIgnoreCase("tavern_seconds")) {
                    found = true;
                }
            }
        }
        if (!found) {
            try (Statement statement = c.createStatement()) {
                statement.execute("ALTER TABLE players ADD COLUMN tavern_seconds BIGINT NOT NULL DEFAULT 0");
            }
        }
    }

    private static PlayerState read(ResultSet r) throws SQLException {
        // `getInt` returns 0 for SQL NULL, so `wasNull`, called right after it, tells a stored 0
        // apart from an unset threshold.
        int threshold = r.getInt("threshold");
        Integer nullable = r.wasNull() ? null : threshold;
        return new PlayerState(r.getInt("sanity"), nullable, r.getLong("tavern_xp"), r.getLong("last_reward_at"), r.getLong("tavern_seconds"));
    }

    /**
     * Parameters 1 to 6 follow the column order of both INSERT statements in this class.
     */
    private static void bind(PreparedStatement s, UUID id, PlayerState state) throws SQLException {
        s.setString(1, id.toString());
        s.setInt(2, state.sanity());
        if (state.threshold() == null) {
            s.setNull(3, Types.INTEGER);
        } else {
            s.setInt(3, state.threshold());
        }
        s.setLong(4, state.tavernXp());
        s.setLong(5, state.lastRewardAt());
        s.setLong(6, state.tavernSeconds());
    }

    @Override
    public void save(Map<UUID, PlayerState> changes) throws SQLException {
        // An empty map returns without taking a connection from the pool.
        if (changes.isEmpty()) return;
        // This is an upsert. A new uuid is inserted, and an existing row has all five value
        // columns overwritten with the incoming ones.
        String update = sqlite
                ? " ON CONFLICT(uuid) DO UPDATE SET sanity=excluded.sanity,threshold=excluded.threshold,tavern_xp=excluded.tavern_xp,last_reward_at=excluded.last_reward_at,tavern_seconds=excluded.tavern_seconds"
                : " ON DUPLICATE KEY UPDATE sanity=VALUES(sanity),threshold=VALUES(threshold),tavern_xp=VALUES(tavern_xp),last_reward_at=VALUES(last_reward_at),tavern_seconds=VALUES(tavern_seconds)";
        try (Connection c = source.getConnection()) {
            // With autocommit off, the whole batch commits together, and a failure rolls back
            // every row in it.
            c.setAutoCommit(false);
            try (PreparedStatement s = c.prepareStatement("INSERT INTO players(uuid,sanity,threshold,tavern_xp,last_reward_at,tavern_seconds) VALUES(?,?,?,?,?,?)" + update)) {
                for (Map.Entry<UUID, PlayerState> entry : changes.entrySet()) {
                    bind(s, entry.getKey(), entry.getValue());
                    s.addBatch();
                }
                s.executeBatch();
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
        }
    }

    @Override
    public boolean imported(String fingerprint) throws SQLException {
        try (Connection c = source.getConnection(); PreparedStatement s = c.prepareStatement("SELECT 1 FROM bartender_imports WHERE fingerprint=?")) {
            s.setString(1, fingerprint);
            try (ResultSet r = s.executeQuery()) {
                return r.next();
            }
        }
    }

    @Override
    public MigrationResult importMissing(Map<UUID, PlayerState> records, String fingerprint) throws SQLException {
        int migrated = 0;
        int skipped = 0;
        try (Connection c = source.getConnection()) {
            c.setAutoCommit(false);
            try (PreparedStatement select = c.prepareStatement("SELECT * FROM players WHERE uuid=?");
                 PreparedStatement insert = c.prepareStatement("INSERT INTO players(uuid,sanity,threshold,tavern_xp,last_reward_at,tavern_seconds) VALUES(?,?,?,?,?,?)");
                 PreparedStatement mark = c.prepareStatement("INSERT INTO bartender_imports(fingerprint) VALUES(?)")) {
                for (Map.Entry<UUID, PlayerState> entry : records.entrySet()) {
                    select.setString(1, entry.getKey().toString());
                    try (ResultSet r = select.executeQuery()) {
                        if (r.next()) {
                            skipped++;
                            continue;
                        }
                    }
                    bind(insert, entry.getKey(), entry.getValue());
                    insert.executeUpdate();
                    try (ResultSet r = select.executeQuery()) {
                        // Compares with `PlayerState.equals`, so a value that does not survive the
                        // round trip through the columns stops the whole import.
                        if (!r.next() || !entry.getValue().equals(read(r))) {
                            throw new SQLException("Migration verification failed for " + entry.getKey());
                        }
                    }
                    migrated++;
                }
                // The marker is checked on the same connection, so an import repeated with the
                // same fingerprint does not hit the primary key and roll back the rows it just
                // inserted.
                if (!hasMarker(c, fingerprint)) {
                    mark.setString(1, fingerprint);
                    mark.executeUpdate();
                }
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
        }
        return new MigrationResult(migrated, skipped, 0);
    }

    private boolean hasMarker(Connection c, String fingerprint) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("SELECT 1 FROM bartender_imports WHERE fingerprint=?")) {
            s.setString(1, fingerprint);
            try (ResultSet r = s.executeQuery()) {
                return r.next();
            }
        }
    }

    @Override
    public void close() throws Exception {
        // A HikariDataSource is AutoCloseable, so closing shuts down its pool.
        if (source instanceof AutoCloseable closable) closable.close();
    }
}
