/*
 * Each session runs a GameSession script with SHOT replaced by a screenshot path. config reads the
 * saved JSON and hud reads one field of its hud object, so the assertions compare stored values as
 * strings. The second session reuses the folder, so it starts from what the first one saved.
 */
package com.sytaza.cartographer.client.screen.settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytaza.cartographer.GameSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The settings screen through the start: an option changed on each tab, an invalid offset that
 * keeps Save from closing the screen, a preset and a save; then Reset and a save in a second game.
 */
class SettingsJobTest {
    // Positions in the 640x360 GUI: the tabs along the top, Reset and Save in the footer.
    private static final String OPEN = "tick 5\npress apostrophe\ntick 1\n";
    private static final String SAVE = "click 438 342\ntick 1\n";

    @TempDir
    Path gameDir;

    @Test
    void eachTabPresetAndInvalidOffsetThenResetAreSavedToTheConfig() throws Exception {
        // The offset box starts with two characters, 12 by the reset check, so two backspaces
        // empty it. After the refused Save the same box still has focus, so two more backspaces
        // remove x9 before -40 is typed.
        String output = play(OPEN
                + "click 315 208\n" // Minimap: zoom 1 -> 2
                + "click 245 12\nclick 315 81\n" // HUD: anchor -> bottom left
                + "click 315 169\npress backspace\npress backspace\ntype x9\ntick 1\nscreenshot SHOT\n" + SAVE
                + "press backspace\npress backspace\ntype -40\n"
                + "click 320 12\nclick 315 163\n" // Performance: player radar on
                + "click 395 12\nclick 315 123\n" // Navigation: breadcrumbs off
                + "click 468 12\nclick 315 102\n" // Presets: high visibility
                + "tick 1\nscreenshot SHOT\n" + SAVE + "quit\n");

        // Shown by the refused Save, since x9 is not a whole number.
        assertTrue(output.contains("Offsets must be whole numbers from -8192 to 8192."), output);
        assertTrue(output.contains("A larger, high-contrast square map, north up, with more readouts."), output);
        assertFalse(output.contains("studios307_cartographer"), output);
        JsonObject saved = config();
        // getAsString renders numbers as JSON text, so zoom 2 reads 2.0. The preset sets shape
        // SQUARE and theme HIGH_CONTRAST while the earlier edits, such as offset -40, remain.
        assertEquals(List.of("2.0", "BOTTOM_LEFT", "-40", "true", "false", "SQUARE", "HIGH_CONTRAST"), List.of(
                saved.get("zoomLevel").getAsString(), hud(saved, "anchor"), hud(saved, "offsetX"),
                saved.getAsJsonObject("fairPlay").get("playerRadarEnabled").getAsString(),
                saved.getAsJsonObject("navigation").get("breadcrumbsEnabled").getAsString(),
                saved.get("shape").getAsString(), saved.get("theme").getAsString()));

        // Opening the screen shows the saved zoom; 202, 342 is Reset, and the following SAVE
        // stores its defaults.
        output = play(OPEN + "screenshot SHOT\nclick 202 342\ntick 1\n" + SAVE + "quit\n");

        assertTrue(output.contains("Zoom: 2 blocks/px"), output);
        JsonObject reset = config();
        assertEquals(List.of("1.0", "TOP_RIGHT", "12", "CIRCLE"), List.of(reset.get("zoomLevel").getAsString(),
                hud(reset, "anchor"), hud(reset, "offsetX"), reset.get("shape").getAsString()));
    }

    /**
     * SHOT is replaced before the script runs, so every screenshot goes to the same file.
     */
    private String play(String script) throws Exception {
        return GameSession.play(gameDir, script.replace("SHOT", gameDir.resolve("shot.png").toString()));
    }

    private JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/307-studios-cartographer.json")))
                .getAsJsonObject();
    }

    private static String hud(JsonObject config, String name) {
        return config.getAsJsonObject("hud").get(name).getAsString();
    }
}
