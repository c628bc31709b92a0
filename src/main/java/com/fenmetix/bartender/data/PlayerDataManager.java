/*
 * Gives game code access to per-player sanity, threshold, tavern XP and tavern time, delegating
 * storage to PlayerDataRepository. Every setter builds a new PlayerState from the current one
 * through repository.update, which silently ignores changes while the repository is not writable.
 * Getters fall back to a full-sanity state for unknown players. The maximum sanity is reread from
 * config on each call.
 */
package com.fenmetix.bartender.data;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.data.storage.StorageFactory;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Façade over the asynchronous repository. Reads are served from the
 * repository cache and saves are requested as background flushes.
 */
public final class PlayerDataManager implements AutoCloseable {

    private final PlayerDataRepository repository;
    private final TheBartender plugin;

    public PlayerDataManager(TheBartender plugin) {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfig();
        Path folder = plugin.getDataFolder().toPath();
        // The factory lambda captures this config object and folder; storage is opened later on
        // the repository's worker thread, not here. The current maximum becomes the repository's
        // default sanity.
        this.repository = new PlayerDataRepository(
                () -> StorageFactory.create(folder, config),
                folder,
                max(),
                config.getInt("storage.flushIntervalSeconds", 5),
                plugin.getLogger());
    }

    public PlayerDataRepository repository() { return repository; }

    public boolean writable() { return repository.writable(); }

    public int getSanity(UUID uuid) { return repository.get(uuid, max()).sanity(); }

    public void setSanity(UUID uuid, int value) {
        // Clamped to 0..max(); with a max of 100, 150 stores 100 and -5 stores 0.
        repository.update(uuid, max(), s -> new PlayerState(Math.clamp(value, 0, max()),
                s.threshold(), s.tavernXp(), s.lastRewardAt(), s.tavernSeconds()));
    }

    public Integer getLastSanityThreshold(UUID uuid) { return repository.get(uuid, max()).threshold(); }

    public void setLastSanityThreshold(UUID uuid, Integer value) {
        repository.update(uuid, max(), s -> new PlayerState(s.sanity(), value, s.tavernXp(), s.lastRewardAt(), s.tavernSeconds()));
    }

    public long getTavernXp(UUID uuid) { return repository.get(uuid, max()).tavernXp(); }

    public void awardTavernXp(UUID uuid, int amount, long cooldownMillis) {
        if (amount <= 0) return;
        long now = System.currentTimeMillis();
        // now is read once, outside the lambda. Within the cooldown the same state is returned,
        // which the repository treats as no change: with a 60000 ms cooldown and a reward 30 s
        // ago, nothing is awarded. Otherwise XP rises, capped at Integer.MAX_VALUE, and the reward
        // time becomes now.
        repository.update(uuid, max(), s -> now - s.lastRewardAt() < cooldownMillis ? s
                : new PlayerState(s.sanity(), s.threshold(),
                        Math.min(Integer.MAX_VALUE, s.tavernXp() + Math.max(0, amount)), now, s.tavernSeconds()));
    }

    public long getTavernSeconds(UUID uuid) { return repository.get(uuid, max()).tavernSeconds(); }

    public void addTavernSeconds(UUID uuid, long seconds) {
        if (seconds <= 0) return;
        repository.update(uuid, max(), s -> new PlayerState(s.sanity(), s.threshold(),
                s.tavernXp(), s.lastRewardAt(), Math.min(Integer.MAX_VALUE, s.tavernSeconds() + seconds)));
    }

    public void resetTavernSeconds(UUID uuid) {
        repository.update(uuid, max(), s -> new PlayerState(s.sanity(), s.threshold(), s.tavernXp(), s.lastRewardAt(), 0));
    }

    /**
     * Flushes are batched, so the id is unused and all pending changes are flushed.
     */
    public void save(UUID ignored) { repository.requestFlush(); }

    public void saveAll() { repository.requestFlush(); }

    /**
     * Read on each call so that config reloads apply; a configured 0 or negative maximum becomes
     * 1.
     */
    private int max() { return Math.max(1, plugin.getConfig().getInt("settings.maxSanity", 100)); }

    @Override public void close() { repository.close(); }
}
