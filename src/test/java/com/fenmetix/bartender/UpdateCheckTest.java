/*
 * Checks the update check against a local HTTP server. The plugin fetches the configured URL with
 * {id} filled in, logs the published version and tells the opped player, but not the other player,
 * when they join. When nothing answers, it warns and still enables.
 */
package com.fenmetix.bartender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckTest {
    @TempDir Path folder;

    /**
     * Points updateCheckUrl at url, then starts the server with Alex as op and Bob not, waiting so
     * the check can finish.
     */
    private String start(String url) throws Exception {
        Path data = Files.createDirectories(folder.resolve("plugins/TheBartender"));
        Files.writeString(data.resolve("config.yml"), "settings:\n  updateCheckUrl: \"" + url + "\"\n");
        return StandinServer.run(folder, "Vault", "wait 1", "join Alex op", "join Bob", "wait 0.5");
    }

    @Test
    void logsThePublishedVersionAndTellsAdminsOnJoin() throws Exception {
        // Port 0 binds a free loopback port. The handler records each query and answers " 9.9.9"
        // with a newline, and the expected log line shows the text trimmed.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        List<String> asked = new CopyOnWriteArrayList<>();
        http.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getQuery());
            byte[] body = " 9.9.9\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        String out;
        // Stopping in finally closes the HTTP server even if the run throws.
        try { out = start("http://127.0.0.1:" + http.getAddress().getPort() + "/update?resource={id}"); }
        finally { http.stop(0); }
        // Exactly one request was made, with {id} replaced by 82688.
        assertEquals(List.of("resource=82688"), asked);
        assertTrue(out.contains("TheBartender v3.0.0 by "), out);
        assertTrue(out.contains("[INFO] SpigotMC published version: 9.9.9; running 3.0.0"), out);
        assertTrue(out.contains("[Alex] Bartender » A new TheBartender version is available on SpigotMC: 9.9.9"), out);
        assertFalse(out.contains("[Bob] Bartender » A new"), out);
    }

    @Test
    void stillEnablesWhenTheCheckFails() throws Exception {
        int port;
        // The socket is closed before use, so its free port is left with nothing listening.
        try (ServerSocket unused = new ServerSocket(0)) { port = unused.getLocalPort(); }
        String out = start("http://127.0.0.1:" + port + "/");
        assertTrue(out.contains("[WARNING] Could not check for updates"), out);
        assertTrue(out.contains("TheBartender v3.0.0 by "), out);
        assertFalse(out.contains("could not start") || out.contains("A new TheBartender version"), out);
    }
}
