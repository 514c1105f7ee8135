/*
 * Shares one game folder across all tests. exportInSingleplayer runs first: it saves a waypoint
 * and a death in singleplayer, exports them, and keeps the exported text in export. Each test then
 * plays a server world on that folder, previews and imports through the transfer screen, and
 * checks the printed text. The two tests use different server addresses, so their imports land in
 * separate worlds.
 */
package com.sytaza.cartographer.client.screen;

import com.sytaza.cartographer.GameSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Waypoint transfer through the start: a waypoint and a death point exported in the singleplayer
 * world are previewed and imported in server worlds on the same game folder.
 */
class WaypointTransferJobTest {
    // Positions in the 640x360 GUI: the manager's TRANSFER button, then the transfer screen's.
    private static final String OPEN = "press u\ntick 1\nclick 392 336\ntick 1\n";
    private static final String PREVIEW = "click 319 119\ntick 1\nscreenshot SHOT\n";
    private static final String POLICY = "click 519 119\n";
    /**
     * Import is clicked twice, with the second click confirming, before the result is captured.
     */
    private static final String IMPORT = "click 170 340\nclick 170 340\ntick 1\nscreenshot SHOT\n";

    /**
     * Static, so the same folder lasts from the BeforeAll export through both tests.
     */
    @TempDir
    static Path gameDir;
    static String export;

    @BeforeAll
    static void exportInSingleplayer() throws Exception {
        String output = play(
                "tick 20\npress b\ntick 1\nclick 245 317\ntick 1\ndie\ntick 5\nrespawn\ntick 1\n"
                        + OPEN + "click 320 54\ntick 1\nscreenshot SHOT\nquit\n");
        // Two waypoints: the saved one and the death recorded by die.
        assertTrue(output.contains("Exported 2 waypoints to "), output);
        try (Stream<Path> files = Files.list(gameDir.resolve("307-studios-cartographer/waypoint-transfers"))) {
            // Takes the first file in waypoint-transfers, the only export made.
            export = Files.readString(files.findFirst().orElseThrow());
        }
    }

    @Test
    void latestExportImportsIntoAnotherWorldUnderEachPolicy() throws Exception {
        // Runs three rounds on the same world. The first imports both entries as new. After that
        // both UUIDs exist, so one POLICY click replaces them, and two POLICY clicks copy them
        // under new ids, raising the total from 2 to 4.
        String output = play("tick 5\n"
                + OPEN + PREVIEW + IMPORT
                + OPEN + POLICY + PREVIEW + IMPORT
                + OPEN + POLICY + POLICY + PREVIEW + IMPORT + "quit\n", "--server", "127.0.0.1");

        List.of("New: 2 • Replaced: 0 • Skipped: 0 • Copied: 0 • Conflicts: 0 • Old deaths: 0 • Total: 2",
                "New: 0 • Replaced: 2 • Skipped: 0 • Copied: 0 • Conflicts: 2 • Old deaths: 0 • Total: 2",
                "New: 0 • Replaced: 0 • Skipped: 0 • Copied: 2 • Conflicts: 2 • Old deaths: 0 • Total: 4",
                "Imported 2 waypoints (0 skipped, 0 old deaths removed)", "4 CHART MARKERS", "Deaths  •  DEATH")
                .forEach(text -> assertTrue(output.contains(text), text + " in\n" + output));
    }

    @Test
    void badFilesAreReportedOnTheScreenAndOneBadEntryLeavesTheRest() throws Exception {
        // Changing one colour to nope makes one entry invalid; the preview then counts the
        // remaining waypoint as valid and no deaths.
        Files.writeString(gameDir.resolve("bad-entry.json"), export.replace("\"#D84A4A\"", "\"nope\""));
        Files.writeString(gameDir.resolve("version.json"), export.replaceFirst("\"version\": 1,", "\"version\": 99,"));
        // Keeping only the first 60 characters cuts the document off, so it no longer parses as
        // JSON.
        Files.writeString(gameDir.resolve("broken.json"), export.substring(0, 60));
        StringBuilder script = new StringBuilder("tick 5\n" + OPEN);
        for (String file : List.of("version.json", "broken.json", "missing.json", "bad-entry.json")) {
            // Clicks the path box and deletes up to 200 characters before typing the next name,
            // which the expected messages show is resolved against the game folder.
            script.append("click 320 91\n").append("press backspace\n".repeat(200)).append("type ").append(file)
                    .append('\n').append(PREVIEW);
        }
        String output = play(script + IMPORT + "quit\n", "--server", "127.0.0.2");

        List.of("Unsupported transfer file version 99: " + gameDir.resolve("version.json"),
                "Preview failed: document is not valid JSON",
                "Preview failed: " + gameDir.resolve("missing.json"),
                "Valid: 1 of 2  •  Waypoints: 1  •  Deaths: 0  •  Invalid: 1", "Errors: 1  •  [",
                "Imported 1 waypoints", "1 CHART MARKERS")
                .forEach(text -> assertTrue(output.contains(text), text + " in\n" + output));
        // After the import, the session ends on the manager.
        assertEquals("WaypointManagerScreen", output.lines().toList().getLast());
    }

    private static String play(String script, String... options) throws Exception {
        return GameSession.play(gameDir, script.replace("SHOT", gameDir.resolve("shot.png").toString()), options);
    }
}
