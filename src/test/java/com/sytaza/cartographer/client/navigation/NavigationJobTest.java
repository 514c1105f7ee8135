/*
 * Plays one scripted session in which a waypoint at the spawn becomes the target and the player
 * walks 48 blocks east. It takes a full-map screenshot with guidance on, then another after Smart
 * Routes and Breadcrumbs are switched off in settings. The printed info card, crumb pixels along
 * the walk and a count of route-coloured pixels are compared between the two shots.
 */
package com.sytaza.cartographer.client.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytaza.cartographer.GameSession;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.IntStream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Navigation to a target, played through the launcher. */
class NavigationJobTest {
    /** Breadcrumbs are brass with every fourth one ivory; the route is teal. */
    private static final Set<Integer> CRUMB = Set.of(0xD6B56B, 0xF2E7CB);
    /**
     * Pixels are masked to 24 bits before being compared with this colour.
     */
    private static final int ROUTE = 0x64D4CB;

    @Test
    void targetGivesGuidanceBreadcrumbsAndASmartRouteUntilSwitchedOff(@TempDir Path gameDir)
            throws IOException, InterruptedException {
        // A waypoint saved at the spawn (B, SAVE) is made the target in the manager (U, first row,
        // TARGET, DONE); then the player walks 48 blocks east along Z 0, standing on the ground.
        Path shots = gameDir.resolve("shots");
        String output = GameSession.play(gameDir, String.join("\n",
                "tick 100", "press b", "tick 1", "click 245 317", "press u", "tick 1",
                "click 150 122", "click 541 310", "click 541 336", "tick 1",
                "move 8.5 69 0.5", "tick 2", "move 16.5 71 0.5", "tick 2", "move 24.5 72 0.5", "tick 2",
                "move 32.5 74 0.5", "tick 2", "move 40.5 75 0.5", "tick 2", "move 48.5 76 0.5", "tick 400",
                "press m", "tick 1", "screenshot " + shots.resolve("on.png"),
                // Navigation tab: Smart Routes and Breadcrumbs off, Save.
                "press m", "press apostrophe", "tick 1", "click 411 12", "click 315 98", "click 315 123",
                "click 438 337", "press m", "tick 5", "screenshot " + shots.resolve("off.png"), "quit", ""));

        // The info card: distance and height to the target, then the turn and its compass bearing.
        String card = output.substring(output.indexOf("CARTOGRAPHER"));
        assertTrue(card.startsWith("CARTOGRAPHER\nWaypoint 0, 0 - 48 m - Y -7 m\nTURN RIGHT 90° - W 270°\n"
                + "ROUTE: READY\n"), output);
        // The full map, centred on the player at (232, 179) with 281 pixels for 256 blocks: a crumb
        // where each step ended, and the route's dots between the target's icon and the player.
        BufferedImage on = ImageIO.read(shots.resolve("on.png").toFile());
        BufferedImage off = ImageIO.read(shots.resolve("off.png").toFile());
        // The crumbs are at x 8.5, 16.5, 24.5, 32.5 and 40.5. For 8.5, 232 + (8.5 - 48) × 281 /
        // 256 ≈ 188.6, which rounds to column 189 on row 180.
        for (double x = 8.5; x < 48; x += 8) {
            int screenX = (int) Math.round(232 + (x - 48) * 281 / 256);
            assertTrue(CRUMB.contains(on.getRGB(screenX, 180) & 0xFFFFFF), "crumb at " + x);
            assertFalse(CRUMB.contains(off.getRGB(screenX, 180) & 0xFFFFFF), "crumb at " + x);
        }
        assertTrue(routeDots(on) > 0);
        assertEquals(0, routeDots(off));
        // Only the last card, printed after the switches are off, is checked for the ROUTE line.
        assertFalse(output.substring(output.lastIndexOf("CARTOGRAPHER")).contains("ROUTE:"), output);
    }

    /**
     * Counts exact route-colour pixels in columns 190 to 223 and rows 176 to 184. That band lies
     * between the target, near column 179, and the player at 232.
     */
    private static long routeDots(BufferedImage image) {
        return IntStream.range(190, 224).boxed()
                .flatMap(x -> IntStream.rangeClosed(176, 184).mapToObj(y -> image.getRGB(x, y) & 0xFFFFFF))
                .filter(rgb -> rgb == ROUTE).count();
    }
}
