/*
 * Reads and validates the legacy playerdata.yml format without changing it. Each top-level UUID
 * section becomes a PlayerState, and every record that fails adds a message to the errors instead.
 * The SHA-256 fingerprint of the raw bytes identifies those exact file contents, so a caller can
 * tell whether this file was already imported.
 */
package com.fenmetix.bartender.data;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LegacyMigration {
    /**
     * An absent file gives an empty fingerprint and no records; records and errors are
     * unmodifiable copies.
     */
    public record Source(Map<UUID, PlayerState> records, List<String> errors, String fingerprint) {}

    public static Source inspect(Path legacy, int defaultSanity) throws Exception {
        if (!Files.exists(legacy)) return new Source(Map.of(), List.of(), "");
        byte[] bytes = Files.readAllBytes(legacy);
        String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        YamlConfiguration yaml = new YamlConfiguration();
        // Malformed YAML throws out of inspect instead of becoming per-record errors, since only
        // IllegalArgumentException is caught below.
        yaml.loadFromString(new String(bytes, StandardCharsets.UTF_8));
        Map<UUID, PlayerState> records = new HashMap<>();
        List<String> errors = new ArrayList<>();
        for (String key : yaml.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                // UUID.fromString accepts short forms such as 1-2-3-4-5, which prints back as
                // 00000001-0002-0003-0004-000000000005; comparing the round trip rejects such
                // keys.
                if (!id.toString().equalsIgnoreCase(key)) throw new IllegalArgumentException("Expected a full UUID");
                ConfigurationSection section = yaml.getConfigurationSection(key);
                if (section == null) throw new IllegalArgumentException("Expected player section");
                for (String child : section.getKeys(false)) {
                    if (!Set.of("sanity", "lastSanityThreshold", "tavernXp", "lastRewardAt").contains(child)) {
                        throw new IllegalArgumentException("Unknown field " + child);
                    }
                    if (!(section.get(child) instanceof Number)) {
                        throw new IllegalArgumentException("Invalid number for " + child);
                    }
                    // A decimal such as 1.5 passes the Number check but fails here; only values
                    // YAML parsed as whole numbers are accepted.
                    if (!(section.get(child) instanceof Integer) && !(section.get(child) instanceof Long)) {
                        throw new IllegalArgumentException("Expected integer for " + child);
                    }
                }
                long sanity = section.getLong("sanity", defaultSanity);
                // MAX_VALUE only serves the range check below; an absent threshold is stored as
                // null.
                long threshold = section.getLong("lastSanityThreshold", Integer.MAX_VALUE);
                if (section.getLong("tavernXp", 0) < 0 || section.getLong("lastRewardAt", 0) < 0) {
                    throw new IllegalArgumentException("Negative progression value");
                }
                if (sanity < 0 || sanity > Integer.MAX_VALUE
                        || threshold < Integer.MIN_VALUE || threshold > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("Value out of range");
                }
                // tavernSeconds is not part of the legacy format, so the four-field constructor
                // sets it to 0.
                records.put(id, new PlayerState((int) sanity,
                        section.contains("lastSanityThreshold")
                                ? (int) threshold : null,
                        section.getLong("tavernXp", 0),
                        section.getLong("lastRewardAt", 0)));
            } catch (IllegalArgumentException e) {
                // A bad record adds one error and the loop goes on with the remaining keys.
                errors.add(key + ": " + e.getMessage());
            }
        }
        return new Source(Map.copyOf(records), List.copyOf(errors), fingerprint);
    }
}
