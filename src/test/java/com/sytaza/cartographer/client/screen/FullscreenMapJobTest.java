/*
 * Drives one scripted game session through the full map screen, then checks three kinds of
 * evidence: the printed text, the files left under the game folder, and one screenshot. The
 * printed output is searched in order with next, so each panel reading must appear after the one
 * before it, in the same order as the script's steps. The saved waypoint file and the LOD tile
 * files show that placing a waypoint and zooming out reached the disk. allDrawn then checks the
 * zoomed-out picture for drawn terrain.
 */
package com.sytaza.cartographer.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytaza.cartographer.GameSession;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The full map (M), played through the launcher. */
class FullscreenMapJobTest {
    /** Colours of the unexplored checkerboard; anything else inside the map square is drawn content. */
    private static final Set<Integer> UNEXPLORED = Set.of(0xFF11171C, 0xFF182126, 0xFF202A30);

    @Test
    void fullMapZoomsPansSwitchesLayerRecentresPlacesWaypointAndCloses(@TempDir Path gameDir)
            throws IOException, InterruptedException {
        // The 640x360 GUI puts the map square at x 92..372, y 39..319, centred on the player at
        // (232, 179): 256 texture pixels over 281 screen pixels. SAVE of the editor is at (245, 317).
        Path shots = gameDir.resolve("shots");
        // At 256 / 281 texture pixels per screen pixel, a click 68 px right and 79 px up from the
        // centre lands at 68 * 256 / 281 = 61.9 and 79 * 256 / 281 = 72.0 blocks, which round to X
        // 62 and Z -72.
        String output = String.join("\n", GameSession.play(gameDir, String.join("\n",
                "tick 150", "press m", "tick 40", "screenshot " + shots.resolve("near.png"),
                // B places a waypoint under the cursor: 68 px right and 79 px up are X 62, Z -72.
                "click 300 100", "tick 1", "press b", "click 245 317", "tick 1",
                "screenshot " + shots.resolve("pinned.png"),
                // Wheel, key, wheel out at the centre: 8 blocks a pixel, drawn from LOD level 2.
                "scroll 232 179 -1", "tick 1", "press minus", "scroll 232 179 -1", "tick 100",
                "screenshot " + shots.resolve("far.png"),
                "drag 232 179 300 179", "tick 1", "screenshot " + shots.resolve("panned.png"),
                "press r", "tick 1", "screenshot " + shots.resolve("returned.png"),
                "press c", "tick 1", "screenshot " + shots.resolve("layer.png"),
                "press escape", "tick 1", "press m", "tick 1", "press m", "quit", "")).lines().toList());

        // Side panel: zoom with its LOD level, and the cache statistics of the charted tiles.
        Matcher cache = Pattern.compile("CACHE  \n([\\d,]+) tiles").matcher(output);
        // The tile count may contain thousands separators, which are stripped before parsing; the
        // count only has to be positive.
        assertTrue(cache.find(), output);
        assertTrue(Integer.parseInt(cache.group(1).replace(",", "")) > 0, output);
        int at = next(output, 0, "ZOOM  \n1:1 / L0");
        // After SAVE, the printed screen names go from the editor back to the full map.
        at = next(output, at, "WaypointEditorScreen\nFullscreenMapScreen");
        at = next(output, at, "Waypoint 62, -72  95 m");
        at = next(output, at, "ZOOM  \n1:8 / L2");
        // Dragging 68 px right moves the centre 68 * 8 * 256 / 281 blocks west; R comes back.
        at = next(output, at, "CENTER  \nX -496   Z 0");
        at = next(output, at, "CENTER  \nX 0   Z 0");
        at = next(output, at, "MAP  \nOVERWORLD / CAVE...");
        // Esc closes, M opens again at the next tick, M closes.
        assertTrue(output.endsWith("FullscreenMapScreen\nnone\nnone\nnone\nFullscreenMapScreen\nnone"), output);

        Path world;
        // The session creates a single world, so the first folder listed under worlds-v1 is the
        // one that was played.
        try (Stream<Path> worlds = Files.list(gameDir.resolve("307-studios-cartographer/maps/worlds-v1"))) {
            world = worlds.findFirst().orElseThrow();
        }
        String waypoints = Files.readString(world.resolve("waypoints-v1/waypoints.json"));
        assertTrue(waypoints.contains("\"x\": 62.0") && waypoints.contains("\"z\": -72.0"), waypoints);
        try (Stream<Path> files = Files.walk(world)) {
            // A .ctile file under the level 2 folder shows that the 1:8 view wrote LOD level 2
            // tiles to disk.
            assertTrue(files.anyMatch(file -> file.toString().contains("/lod-v1/")
                    && file.toString().contains("/l.2/tiles-v1/") && file.toString().endsWith(".ctile")));
        }
        // West of the player, the terrain of the LOD tiles is drawn over the unexplored pattern.
        assertTrue(allDrawn(ImageIO.read(shots.resolve("far.png").toFile())));
    }

    /**
     * Returns the position just past the match, so chained calls require each text to appear after
     * the previous one; a missing text fails and prints the whole output.
     */
    private static int next(String output, int from, String text) {
        int index = output.indexOf(text, from);
        assertTrue(index >= 0, "missing after " + from + ": " + text + "\n" + output);
        return index + text.length();
    }

    private static boolean allDrawn(BufferedImage image) {
        // The 13 x 21 pixel window sits 10 to 22 screen pixels left of the centre at 232, 179; a
        // single checkerboard colour anywhere in it fails the check.
        for (int y = 170; y <= 190; y++) {
            for (int x = 210; x <= 222; x++) {
                if (UNEXPLORED.contains(image.getRGB(x, y))) return false;
            }
        }
        return true;
    }
}
