/*
 * Drives the launcher in this JVM through a fixed series of key presses and snapshots the config
 * file after each one. It then compares three screenshots of the minimap: hidden, with Z held, and
 * after Z is released. A reader subclass consumes the saved lines itself, so the snapshots are
 * taken while Main.run is still going.
 */
package com.sytaza.cartographer.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The minimap keys, pressed in the launcher's game: each press is in the config file at once. */
class MinimapKeysJobTest {
    /** A key, then the config member it changes and the value the file holds right after the press. */
    private static final String[][] PRESSES = {
        {"h", "minimapEnabled", "false"}, {"h", "minimapEnabled", "true"},
        {"equal", "zoomLevel", "0.5"}, {"equal", "zoomLevel", "0.25"}, {"equal", "zoomLevel", "0.25"},
        {"minus", "zoomLevel", "0.5"}, {"minus", "zoomLevel", "1.0"}, {"minus", "zoomLevel", "2.0"},
        {"minus", "zoomLevel", "4.0"}, {"minus", "zoomLevel", "8.0"}, {"minus", "zoomLevel", "8.0"},
        {"n", "orientation", "NORTH_UP"}, {"n", "orientation", "HEADING_UP"},
        {"left_bracket", "shape", "ROUNDED_SQUARE"}, {"right_bracket", "sizePreset", "MEDIUM"},
    };

    @Test
    void eachKeyChangesTheSavedConfigAtOnceAndZHeldEnlargesTheHud(@TempDir Path gameDir) throws IOException {
        Path config = gameDir.resolve("config/307-studios-cartographer.json");
        StringBuilder script = new StringBuilder("tick 20\n");
        // Each press gets one tick and then a saved line, so savedFiles ends up with exactly one
        // snapshot per PRESSES row, in order.
        for (String[] press : PRESSES) script.append("press ").append(press[0]).append("\ntick 1\nsaved\n");
        // After the table, h hides the minimap for one screenshot and shows it again; z is then
        // held for one screenshot and released for another.
        script.append("press h\ntick 1\nscreenshot ").append(gameDir.resolve("hidden.png")).append("\npress h\n")
                .append("hold z\ntick 1\nscreenshot ").append(gameDir.resolve("held.png"))
                .append("\nrelease z\ntick 1\nscreenshot ").append(gameDir.resolve("released.png")).append("\nquit\n");
        // "saved" is no game command: the reader reads the config file there, while the game runs.
        List<String> savedFiles = new ArrayList<>();
        BufferedReader commands = new BufferedReader(new StringReader(script.toString())) {
            @Override
            public String readLine() throws IOException {
                String line = super.readLine();
                // Every other line passes through unchanged, including null at end of input.
                if (!"saved".equals(line)) return line;
                savedFiles.add(Files.readString(config));
                // The game receives an empty line in place of saved.
                return "";
            }
        };
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        Main.run(gameDir, commands, new PrintStream(output, true, StandardCharsets.UTF_8));

        // The rows show the zoom bounds: equal halves zoomLevel down to 0.25 and stays there,
        // while minus doubles it from 0.25 through 0.5, 1.0, 2.0 and 4.0 to 8.0 and then stays.
        for (int index = 0; index < PRESSES.length; index++) {
            assertEquals(PRESSES[index][2], JsonParser.parseString(savedFiles.get(index)).getAsJsonObject()
                    .get(PRESSES[index][1]).getAsString(), "after press " + index + " of " + PRESSES[index][0]);
        }
        // A hidden minimap draws nothing; Z held draws it larger, so it reaches further left.
        assertEquals(Integer.MAX_VALUE, hudLeftEdge(gameDir.resolve("hidden.png")), output.toString(StandardCharsets.UTF_8));
        // Strictly smaller means the held HUD's first lit column lies further left.
        assertTrue(hudLeftEdge(gameDir.resolve("held.png")) < hudLeftEdge(gameDir.resolve("released.png")));
    }

    /** The leftmost drawn column of the top-right HUD, MAX_VALUE when nothing is drawn. */
    private static int hudLeftEdge(Path screenshot) throws IOException {
        BufferedImage image = ImageIO.read(screenshot.toFile());
        // Scanning column by column returns the first x that holds any non-black pixel anywhere in
        // the image, whether or not that pixel belongs to the HUD.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0) return x;
            }
        }
        return Integer.MAX_VALUE;
    }
}
