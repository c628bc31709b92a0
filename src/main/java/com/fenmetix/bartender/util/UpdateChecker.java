/*
 * Fetches version text on the async scheduler from the configured URL, with {id} replaced by the
 * resource id, and passes the callback either the trimmed body or an error. The callback is
 * invoked on that async task's thread, so a callback that touches game state has to schedule that
 * work itself.
 */
package com.fenmetix.bartender.util;

import com.fenmetix.bartender.TheBartender;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.bukkit.Bukkit;

/** Reads the version published for a resource from settings.updateCheckUrl, off the main thread. */
public final class UpdateChecker {
    public interface VersionCallback {
        void onSuccess(String version);
        void onFailure(Throwable error);
    }

    private final TheBartender plugin;
    private final int resourceId;

    public UpdateChecker(TheBartender plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    public void getVersion(VersionCallback callback) {
        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            String url = plugin.getConfig().getString("settings.updateCheckUrl",
                "https://api.spigotmc.org/legacy/update.php?resource={id}").replace("{id}", String.valueOf(resourceId));
            // The client is closed by try-with-resources. Both the connection and the request have
            // a 5-second timeout.
            try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()) {
                HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(5)).GET().build(), HttpResponse.BodyHandlers.ofString());
                String version = response.body().trim();
                // A status other than 200, or a blank body, counts as a failure, e.g. a 404 gives
                // "HTTP 404 from" followed by the URL.
                if (response.statusCode() != 200 || version.isEmpty())
                    throw new IOException("HTTP " + response.statusCode() + " from " + url);
                callback.onSuccess(version);
            } catch (Exception error) {
                // A refused connection carries no message of its own.
                callback.onFailure(error.getMessage() != null ? error : new IOException(error.getClass().getSimpleName() + " for " + url, error));
            }
        });
    }
}
