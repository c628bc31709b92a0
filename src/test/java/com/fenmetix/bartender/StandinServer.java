package com.fenmetix.bartender;

import java.io.IOException;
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
    private StandinServer() {}

    static String run(Path folder, String with, String... lines) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dbstats.relocatecheck=false", "-Dstdout.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
                "standin.Server", folder.toString()));
        if (with != null) command.addAll(List.of("--with", with));
        Path errors = Files.createTempFile("standin", ".err");
        Process process = new ProcessBuilder(command).redirectError(errors.toFile()).start();
        CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> {
            try { return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        });
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line : lines) in.write(line + "\n");
            in.write("stop\n");
        }
        boolean stopped = process.waitFor(60, TimeUnit.SECONDS);
        if (!stopped) process.destroyForcibly().waitFor();
        if (!stopped || process.exitValue() != 0)
            throw new AssertionError("Stand-in server " + (stopped ? "exited with " + process.exitValue() : "did not stop") + "\n"
                    + output.get() + "\n" + Files.readString(errors));
        return output.get();
    }
}
