/*
 * Plays one launcher session that charts spawn, moves the player onto an ocean and then switches
 * to the nether, taking a screenshot after each stage. The printed screen texts must match the
 * expected place. So must the colours in a 40 by 40 pixel box around the player on each
 * screenshot.
 */
package com.sytaza.cartographer.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytaza.cartographer.GameSession;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The minimap HUD, played through the launcher: charted terrain that follows the player. */
class MinimapJobTest {
    @Test
    void minimapShowsChartedTerrainFollowsThePlayerAndClearsOnAnotherWorld(@TempDir Path gameDir)
            throws IOException, InterruptedException {
        // A large north-up square at the top left, scale 2: the 218 px map spans (21, 21) to
        // (239, 239), so the player sits at (130, 130), 1.7 px a block. Spawn (0, 0) is snowy
        // plains, (200, 50) the middle of an ocean.
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/307-studios-cartographer.json"), """
                {"version": 4, "shape": "SQUARE", "orientation": "NORTH_UP", "sizePreset": "LARGE",
                 "hud": {"anchor": "TOP_LEFT", "offsetX": 4, "offsetY": 4, "scale": 2.0, "opacity": 1.0}}""");
        Path shots = gameDir.resolve("shots");
        // Screenshots come one tick after the move and again 200 ticks later, so both the kept old
        // frame and the redrawn one are checked.
        String output = GameSession.play(gameDir, ("tick 200\nscreenshot %1$s/spawn.png\n"
                + "move 200 80 50\ntick 1\nscreenshot %1$s/moved.png\ntick 200\nscreenshot %1$s/followed.png\n"
                + "dimension the_nether\ntick 1\nscreenshot %1$s/nether.png\nquit\n").formatted(shots));

        // The texts of the four screenshots, in order (every command prints the screen, "none").
        List<String> cards = Arrays.stream(output.split("none\n")).filter(texts -> !texts.isBlank()).toList();
        assertEquals(4, cards.size(), output);
        // Each card lists X, Y and Z separated by three spaces, with the biome name on the next
        // line.
        assertTrue(cards.get(0).contains("X 0   Y 69   Z 0\nSnowy Plains"), cards.get(0));
        assertTrue(cards.get(1).contains("X 200   Y 80   Z 50\nOcean"), cards.get(1));
        // In the nether the card shows the charting notice and no longer shows the old X 200
        // coordinates.
        assertTrue(cards.get(3).contains("CHARTING LOCAL TERRAIN\u2026") && !cards.get(3).contains("X 200"), cards.get(3));

        // Channel tests on the packed colour: snow has all three channels above 200, water is
        // strongly blue with little red, and unexplored has every channel below 60.
        IntPredicate snow = rgb -> red(rgb) > 200 && green(rgb) > 200 && blue(rgb) > 200;
        IntPredicate water = rgb -> blue(rgb) > 150 && red(rgb) < 120;
        IntPredicate unexplored = rgb -> Math.max(red(rgb), Math.max(green(rgb), blue(rgb))) < 60;
        assertTrue(mostAroundPlayer(shots.resolve("spawn.png"), snow));
        // A frame for the new place is on its way: the last one stays up meanwhile.
        assertTrue(mostAroundPlayer(shots.resolve("moved.png"), snow));
        assertTrue(mostAroundPlayer(shots.resolve("followed.png"), water));
        assertTrue(mostAroundPlayer(shots.resolve("nether.png"), unexplored));
    }

    /** Whether nine in ten pixels within 20 px of the player (about 12 blocks) pass the test. */
    private static boolean mostAroundPlayer(Path screenshot, IntPredicate test) throws IOException {
        BufferedImage image = ImageIO.read(screenshot.toFile());
        int passing = 0;
        // x and y run from 110 to 149, a 40 by 40 box centred on the player pixel (130, 130).
        for (int y = 110; y < 150; y++) {
            for (int x = 110; x < 150; x++) {
                if (test.test(image.getRGB(x, y))) passing++;
            }
        }
        // Worked example: 40 * 40 = 1600 pixels, so at least 1440 must pass.
        return passing >= 40 * 40 * 9 / 10;
    }

    private static int red(int rgb) {
        // getRGB gives a packed ARGB int; the shift brings the channel down, and the mask drops
        // alpha and the higher channels.
        return rgb >> 16 & 0xFF;
    }

    private static int green(int rgb) {
        return rgb >> 8 & 0xFF;
    }

    private static int blue(int rgb) {
        return rgb & 0xFF;
    }
}
