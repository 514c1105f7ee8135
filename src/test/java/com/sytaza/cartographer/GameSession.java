/*
 * Runs one launcher session in a child JVM and returns its standard output, failing the calling
 * test when the process exits with a non-zero status.
 */
package com.sytaza.cartographer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in game's launcher as a player would, in a JVM of its own (the mod keeps its
 * state in statics), feeds it a command script and returns what it printed.
 */
public final class GameSession {
    private GameSession() {
    }

    public static String play(Path gameDir, String script, String... options) throws IOException, InterruptedException {
        // The child uses this JVM's java binary and class path, so it loads the same launcher and
        // mod classes; extra options follow the game directory.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main", gameDir.toString()));
        command.addAll(List.of(options));
        // Discarding standard error keeps the child from stalling on a full error pipe that nobody
        // reads.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        process.getOutputStream().write(script.getBytes(StandardCharsets.UTF_8));
        // Closing stdin after the script lets the launcher's reader reach end of input.
        process.getOutputStream().close();
        // Output is read to end of stream before waiting, so a child that prints a lot cannot
        // block on a full output pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(2, TimeUnit.MINUTES);
        assertEquals(0, process.exitValue(), output);
        return output;
    }
}
