/*
 * Contract for player-state backends: call `initialize` before use, `loadAll`/`save` for regular
 * state, `imported`/`importMissing` for fingerprint-keyed imports, and `close` to release
 * resources.
 */
package com.fenmetix.bartender.data.storage;

import com.fenmetix.bartender.data.PlayerState;

import java.util.Map;
import java.util.UUID;

public interface StorageProvider extends AutoCloseable {
    default String description() {
        return "configured database";
    }
    void initialize() throws Exception;
    Map<UUID, PlayerState> loadAll() throws Exception;
    void save(Map<UUID, PlayerState> changes) throws Exception;
    boolean imported(String fingerprint) throws Exception;
    MigrationResult importMissing(Map<UUID, PlayerState> records, String fingerprint) throws Exception;
    @Override
    void close() throws Exception;

    record MigrationResult(int migrated, int skipped, int failed) {
    }
}
