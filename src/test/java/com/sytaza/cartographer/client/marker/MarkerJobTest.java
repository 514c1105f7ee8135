/*
 * Plays scripted sessions through GameSession.play, saves screenshots, and checks exact pixels of
 * the minimap and the full map. The waypoint, a zombie and a breadcrumb must each sit at a
 * computed spot and vanish after the move to another dimension. writeConfig fixes the HUD layout
 * before play so the pixel positions are stable. assertDrawn reads each PNG and compares the
 * colour at every expected spot. The first test also splits the printed output at each card header
 * to check the last two cards.
 */
package com.sytaza.cartographer.client.marker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytaza.cartographer.GameSession;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Waypoint, radar and breadcrumb markers on both maps, through the launcher. */
class MarkerJobTest {
    /**
     * Colours carry no alpha because assertDrawn masks pixels to their low 24 bits.
     */
    private static final int WAYPOINT = 0x2EB8B8;
    private static final int ZOMBIE = 0xFF695F;
    private static final int CRUMB = 0xD6B56B;

    @Test
    void markersSitAtTheirPlacesOnBothMapsAndOtherDimensionsAreLeftOut(@TempDir Path gameDir)
            throws IOException, InterruptedException {
        // A square north-up minimap at twice the large size: 218 pixels for 128 blocks, centred at
        // (502, 138). No labels or route to cover the markers.
        writeConfig(gameDir);
        // A waypoint saved 48 blocks east of the spawn becomes the target; the player walks back
        // to the spawn, leaving crumbs, then goes to the Nether.
        Path shots = gameDir.resolve("shots");
        // The return walk stops every 8 blocks for two ticks, which leaves the crumb checked at 24
        // east.
        String output = GameSession.play(gameDir, String.join("\n",
                "tick 100", "move 48.5 76 0.5", "tick 20", "press b", "tick 1", "click 245 317",
                "press u", "tick 1", "click 150 122", "click 541 310", "click 541 336", "tick 1",
                "move 40.5 75 0.5", "tick 2", "move 32.5 74 0.5", "tick 2", "move 24.5 72 0.5", "tick 2",
                "move 16.5 71 0.5", "tick 2", "move 8.5 69 0.5", "tick 2", "move 0.5 69 0.5", "tick 100",
                "screenshot " + shots.resolve("hud.png"), "press m", "tick 20", "screenshot " + shots.resolve("map.png"),
                "press m", "dimension minecraft:the_nether", "tick 300", "screenshot " + shots.resolve("netherHud.png"),
                "press m", "tick 20", "screenshot " + shots.resolve("netherMap.png"), "quit", ""));

        // Waypoint at 48 east, the zombie 6 east and 4 south, the crumb at 24 east; the full map
        // is centred on the player's block at (232, 179) with 281 pixels for 256 blocks.
        Map<Integer, int[]> minimap = Map.of(WAYPOINT, new int[] {584, 138}, ZOMBIE, new int[] {512, 145},
                CRUMB, new int[] {543, 138});
        // The full map uses 281 pixels per 256 blocks. For the zombie, x is 232 + 6.5 × 281 / 256
        // ≈ 239.1, giving 239, and y is 179 + 4.5 × 281 / 256 ≈ 183.9, giving 184. On the minimap
        // the zombie's x is 502 + 6 × 218 / 128 ≈ 512.2, giving 512.
        Map<Integer, int[]> fullMap = Map.of(WAYPOINT, new int[] {285, 180}, ZOMBIE, new int[] {239, 184},
                CRUMB, new int[] {259, 180});
        assertDrawn(true, "hud.png", minimap, shots);
        assertDrawn(true, "map.png", fullMap, shots);
        // In the Nether the same pixels must not hold the marker colour. This only rules out that
        // colour; it does not require the pixels to be empty.
        assertDrawn(false, "netherHud.png", minimap, shots);
        assertDrawn(false, "netherMap.png", fullMap, shots);
        // In the Nether the charted map is ready and the card names the target's dimension
        // instead of a distance.
        String[] cards = output.split("CARTOGRAPHER\n");
        // Splitting on four headers gives five pieces, and cards[3] and cards[4] are the last two,
        // printed after the move to the Nether.
        assertEquals(5, cards.length, output);
        for (String card : List.of(cards[3], cards[4])) {
            assertTrue(card.startsWith("CAVE Y 32..47\nTARGET - Waypoint 48, 0 - Overworld\n"), output);
        }
    }

    @Test
    void aWaypointStraightNorthIsDrawnWhenThePlayerStandsARoundingStepEastOfIt(@TempDir Path gameDir)
            throws IOException, InterruptedException {
        // A waypoint saved at the spawn, (0.5, 0.5), then the player 40 blocks south and one
        // rounding step east of it: the arrow angle of the marker comes out a hair below 2π.
        writeConfig(gameDir);
        Path shot = gameDir.resolve("hud.png");
        GameSession.play(gameDir, String.join("\n",
                "tick 100", "press b", "tick 1", "click 245 317", "tick 1", "move 0.5000000000000001 69 40.5",
                "tick 20", "screenshot " + shot, "quit", ""));

        // The waypoint is 40 blocks north on the minimap: 138 - 40 × 218 / 128 = 69.875, giving
        // row 70 in the centre column 502.
        assertDrawn(true, "hud.png", Map.of(WAYPOINT, new int[] {502, 70}), gameDir);
    }

    /**
     * The file is written before the session starts, so the launcher reads this layout on
     * start-up.
     */
    private static void writeConfig(Path gameDir) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/307-studios-cartographer.json"), """
                {"version": 4, "shape": "SQUARE", "orientation": "NORTH_UP", "sizePreset": "LARGE",
                 "hud": {"anchor": "TOP_RIGHT", "offsetX": 12, "offsetY": 12, "scale": 2.0, "opacity": 0.95},
                 "navigation": {"smartRoutesEnabled": false, "breadcrumbsEnabled": true, "radarLabelsEnabled": false}}
                """);
    }

    /**
     * When drawn is false, each spot only has to differ from its colour, so any terrain shade
     * there passes.
     */
    private static void assertDrawn(boolean drawn, String shot, Map<Integer, int[]> places, Path shots)
            throws IOException {
        BufferedImage image = ImageIO.read(shots.resolve(shot).toFile());
        places.forEach((color, at) -> {
            int rgb = image.getRGB(at[0], at[1]) & 0xFFFFFF;
            if (drawn) assertEquals(color, rgb, shot);
            else assertNotEquals(color, rgb, shot);
        });
    }
}
