/*
 * Immutable per-player values; a null threshold means none is recorded, and the shorter
 * constructors set the omitted fields to 0.
 */
package com.fenmetix.bartender.data;

public record PlayerState(int sanity, Integer threshold, long tavernXp, long lastRewardAt, long tavernSeconds) {
    public PlayerState(int sanity, Integer threshold, long tavernXp, long lastRewardAt) { this(sanity, threshold, tavernXp, lastRewardAt, 0); }
    public PlayerState(int sanity, Integer threshold) { this(sanity, threshold, 0, 0, 0); }
}
