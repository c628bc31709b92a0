/*
 * Builds the connection pool and the storage provider from the plugin configuration. `create`
 * reads `storage.type` (default sqlite) to set the provider's dialect flag. `createPool` uses the
 * same value to choose the driver, JDBC URL, timeouts and pool size. SQLite files must lie inside
 * the plugin folder. MySQL and MariaDB read host, port, database, credentials and SSL from
 * `storage.mysql` or `storage.mariadb`.
 */
package com.fenmetix.bartender.data.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

public final class StorageFactory {
    private StorageFactory() {
    }

    /**
     * The `true` argument ignores configuration defaults. MariaDB uses its own section only when
     * one is actually set; otherwise, and for MySQL, settings come from `storage.mysql`.
     */
    static String remoteSettingsPath(ConfigurationSection config, String type) {
        return type.equals("mariadb") && config.contains("storage.mariadb", true) ? "storage.mariadb." : "storage.mysql.";
    }

    public static StorageProvider create(Path folder, ConfigurationSection config) throws Exception {
        return new SqlStorageProvider(createPool(folder, config), config.getString("storage.type", "sqlite").equalsIgnoreCase("sqlite"));
    }

    public static HikariDataSource createPool(Path folder, ConfigurationSection config) throws Exception {
        String type = config.getString("storage.type", "sqlite").toLowerCase(Locale.ROOT);
        HikariConfig pool = new HikariConfig();
        pool.setPoolName("TheBartender-" + type);
        // These shared values are set before the per-type branches. Timeouts are in milliseconds,
        // and pool startup fails if no connection is obtained within 10 seconds.
        pool.setMinimumIdle(1);
        pool.setMaximumPoolSize(4);
        pool.setConnectionTimeout(10_000);
        pool.setInitializationFailTimeout(10_000);
        if (type.equals("sqlite")) {
            String filename = config.getString("storage.sqlite.file", "bartender.db");
            // When no file is set explicitly and `playerdata.sqlite` already exists in the folder,
            // that file is used in place of `bartender.db`.
            if (!config.contains("storage.sqlite.file", true) && Files.exists(folder.resolve("playerdata.sqlite"))) {
                filename = "playerdata.sqlite";
            }
            Path root = folder.toAbsolutePath().normalize();
            Path file = root.resolve(filename).normalize();
            // Both paths are normalized, so `../x.db` resolves outside the folder and is rejected,
            // and `.` resolves to the folder itself and is rejected too.
            if (!file.startsWith(root) || file.equals(root)) {
                throw new IllegalArgumentException("storage.sqlite.file must stay inside the plugin directory");
            }
            Files.createDirectories(file.getParent());
            pool.setDriverClassName("org.sqlite.JDBC");
            pool.setJdbcUrl("jdbc:sqlite:" + file);
            // One connection serializes all access to the file. busy_timeout makes SQLite wait up
            // to 5 seconds on a locked database before failing.
            pool.setMaximumPoolSize(1);
            pool.setConnectionInitSql("PRAGMA busy_timeout=5000");
        } else if (type.equals("mysql") || type.equals("mariadb")) {
            String path = remoteSettingsPath(config, type);
            String host = config.getString(path + "host", "localhost");
            String database = config.getString(path + "database", "bartender");
            int port = config.getInt(path + "port", 3306);
            // The patterns keep characters such as `/`, `?` and `&` out of the URL, and the port
            // must be 1 to 65535.
            if (!host.matches("[a-zA-Z0-9_.:-]+") || !database.matches("[a-zA-Z0-9_-]+") || port < 1 || port > 65535) {
                throw new IllegalArgumentException("Invalid storage host, port or database name");
            }
            boolean ssl = config.getBoolean(path + "ssl", false);
            pool.setDriverClassName(type.equals("mysql") ? "com.mysql.cj.jdbc.Driver" : "org.mariadb.jdbc.Driver");
            // The two drivers use different `sslMode` values. With ssl on, MySQL verifies identity
            // and MariaDB verifies fully; with ssl off, both disable SSL.
            pool.setJdbcUrl("jdbc:" + type + "://" + host + ":" + port + "/" + database + "?"
                    + (type.equals("mysql") ? "sslMode=" + (ssl ? "VERIFY_IDENTITY" : "DISABLED") : "sslMode=" + (ssl ? "verify-full" : "disable")));
            pool.addDataSourceProperty("connectTimeout", "10000");
            pool.addDataSourceProperty("socketTimeout", "10000");
            pool.setUsername(config.getString(path + "username", "root"));
            pool.setPassword(config.getString(path + "password", ""));
            // Replaces the default of 4 with the configured size limited to 1–16, so 32 becomes 16
            // and 0 becomes 1.
            pool.setMaximumPoolSize(Math.clamp(config.getInt(path + "pool-size", 4), 1, 16));
        } else {
            throw new IllegalArgumentException("storage.type must be sqlite, mysql or mariadb");
        }

        return new HikariDataSource(pool);
    }
}
