/*
 * Runs the game's launcher in this JVM with a legacy key binding and an older config in place.
 * After a scripted stop it checks that the binding was moved, that the config was rewritten at the
 * current version with its values kept, and that terrain tiles were written.
 */
package com.sytaza.cartographer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytaza.cartographer.client.config.CartographerConfigCodec;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started as a player starts it: the stand-in game loads it through fabric.mod.json. */
class CartographerStartTest {
    @Test
    void gameLoadsTheModTicksItAndTheModWritesItsConfigAndTilesOnStop(@TempDir Path gameDir) throws IOException {
        // A settings binding left on the legacy O key is moved to apostrophe at start; an older
        // config is rewritten at the current version, keeping its settings.
        Files.writeString(gameDir.resolve("options.txt"), "key_key.studios307_cartographer.open_settings:o\n");
        // The config starts at version 3 with only zoomLevel set, and that value must survive the
        // rewrite.
        Path config = Files.createDirectories(gameDir.resolve("config")).resolve("307-studios-cartographer.json");
        Files.writeString(config, "{\"version\": 3, \"zoomLevel\": 2.0}");
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Main.run takes its commands from the reader and prints to the stream; quit ends the run,
        // and the tiles checked below are written at that stop.
        Main.run(gameDir, new BufferedReader(new StringReader("tick 100\nquit\n")),
                new PrintStream(output, true, StandardCharsets.UTF_8));

        // The whole printed output is a single line, none.
        assertEquals(List.of("none"), output.toString(StandardCharsets.UTF_8).lines().toList());
        JsonObject written = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        assertEquals(CartographerConfigCodec.CURRENT_VERSION, written.get("version").getAsInt());
        assertEquals(2.0, written.get("zoomLevel").getAsDouble());
        // The options file is read back whole, and the binding line must now name apostrophe.
        assertTrue(Files.readAllLines(gameDir.resolve("options.txt"))
                .contains("key_key.studios307_cartographer.open_settings:apostrophe"));
        // The worker flushes on its own only every 30 s: the tiles on disk come from the stop.
        try (Stream<Path> files = Files.walk(gameDir.resolve("307-studios-cartographer/maps"))) {
            // Any .ctile file at any depth under maps passes.
            assertTrue(files.anyMatch(file -> file.toString().endsWith(".ctile")));
        }
    }
}
