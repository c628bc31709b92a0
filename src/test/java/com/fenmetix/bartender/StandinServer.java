package com.fenmetix.bartender;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in server in a child JVM in a folder, feeds it console lines (then stop) and returns its output. */
final class StandinServer {
    /** A step run in the test JVM once the server has processed the lines before it (e.g. a file edit). */
    interface Step { void run() throws Exception; }

    private StandinServer() {}

    /**
     * The cast passes the lines as the varargs array itself, not as one element of it.
     */
    static String run(Path folder, String with, String... lines) throws Exception { return run(folder, with, (Object[]) lines); }

    /** Like run(folder, with, lines), where a step may also be a Step. */
    static String run(Path folder, String with, Object... steps) throws Exception {
        // Uses the test's own java and class path, so the child loads the same classes. stdout is
        // UTF-8 to match the reader below.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dbstats.relocatecheck=false", "-Dstdout.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
                "standin.Server", folder.toString()));
        // A null with adds no --with at all. StartTest uses this to run without Vault.
        if (with != null) command.addAll(List.of("--with", with));
        // stderr goes to a file so a full pipe cannot block the child. It is read only for a
        // failure message.
        Path errors = Files.createTempFile("standin", ".err");
        Process process = new ProcessBuilder(command).redirectError(errors.toFile()).start();
        // StringBuffer, because the reader thread appends while this thread polls for markers.
        StringBuffer seen = new StringBuffer();
        CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null;) seen.append(line).append('\n');
                return seen.toString();
            } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            int marks = 0;
            for (Object step : steps) {
                if (!(step instanceof Step action)) { in.write(step + "\n"); continue; }
                // An unknown word as a marker: its echo shows that the server has run every line before it.
                String mark = "sync" + ++marks;
                in.write(mark + "\n");
                in.flush();
                // Waits up to 30 s for the marker's echo, polling every 20 ms, and fails at once
                // if the child has died.
                for (long end = System.nanoTime() + 30_000_000_000L; !seen.toString().contains("Unknown word: " + mark + "\n"); Thread.sleep(20))
                    if (System.nanoTime() > end || !process.isAlive()) throw new AssertionError("Stand-in server did not reach " + mark + "\n" + seen);
                action.run();
            }
            // Closing the writer after stop ends the child's input.
            in.write("stop\n");
        }
        boolean stopped = process.waitFor(60, TimeUnit.SECONDS);
        // A child that misses the 60 s limit is killed, and the run fails with all output and
        // stderr.
        if (!stopped) process.destroyForcibly().waitFor();
        if (!stopped || process.exitValue() != 0)
            throw new AssertionError("Stand-in server " + (stopped ? "exited with " + process.exitValue() : "did not stop") + "\n"
                    + output.get() + "\n" + Files.readString(errors));
        return output.get();
    }
}
