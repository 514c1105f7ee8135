package com.sytaza.cartographer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started as a player starts it: the stand-in game loads it through fabric.mod.json. */
class CartographerStartTest {
    @Test
    void gameLoadsTheModTicksItAndTheModWritesItsConfig(@TempDir Path gameDir) throws IOException {
        // A settings binding left on the legacy O key is moved to apostrophe at start.
        Files.writeString(gameDir.resolve("options.txt"), "key_key.studios307_cartographer.open_settings:o\n");
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        Main.run(gameDir, new BufferedReader(new StringReader("tick 20\nquit\n")),
                new PrintStream(output, true, StandardCharsets.UTF_8));

        assertEquals(List.of("none"), output.toString(StandardCharsets.UTF_8).lines().toList());
        assertTrue(Files.isRegularFile(gameDir.resolve("config/307-studios-cartographer.json")));
        assertTrue(Files.readAllLines(gameDir.resolve("options.txt"))
                .contains("key_key.studios307_cartographer.open_settings:apostrophe"));
    }
}
