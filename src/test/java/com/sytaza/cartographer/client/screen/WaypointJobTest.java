/*
 * Four launcher sessions exercise the waypoint editor, the manager, death records and per-world
 * storage by clicking the GUI positions listed below and typing into text boxes. Each test reads
 * the session's printed text for screen names and labels. Where storage matters, it then reads
 * waypoints.json through waypoints to check what was actually saved.
 */
package com.sytaza.cartographer.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytaza.cartographer.GameSession;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Waypoints through the launcher. Positions are in the 640x360 GUI space. Editor: name box 100,80,
 * group 100,117, note 400,117, X 100,154, dimension 100,191, colour/icon/visibility/scope buttons
 * at y 231, promote 300,258, SAVE 245,317. Manager: search 300,58, VIEW 170,84, SORT 470,84, rows
 * at y 124 and 164, ADD 90,310, EDIT 245,310, SHOW/HIDE 390,310, TARGET 540,310, DELETE 95,336,
 * DONE 540,336.
 */
class WaypointJobTest {
    @Test
    void editorRefusesABadCoordinateAndSavesTheTypedFields(@TempDir Path gameDir) throws Exception {
        // Each backspace count matches the text it removes, for example 19 for
        // minecraft:overworld. After the refused SAVE the X box keeps focus, so three backspaces
        // delete abc before 120 is typed. The four clicks at y 231 step colour, icon, visibility
        // and scope once each.
        String output = GameSession.play(gameDir, "tick 5\npress b\ntick 1\n"
                + "click 100 80\n" + backspaces(13) + "type Base Camp\n"
                + "click 100 117\n" + backspaces(7) + "type Homes\n"
                + "click 400 117\ntype by the lake\n"
                + "click 100 154\n" + backspaces(5) + "type abc\n"
                + "click 245 317\ntick 1\nscreenshot " + gameDir.resolve("shot.png") + "\n"
                + backspaces(3) + "type 120\n"
                + "click 100 191\n" + backspaces(19) + "type minecraft:the_nether\n"
                + "click 120 231\nclick 250 231\nclick 380 231\nclick 500 231\n"
                + "click 245 317\nquit\n");

        // Keeps the lines that name the open screen, or none when no screen is open.
        List<String> screens = output.lines().filter(line -> line.equals("none") || line.endsWith("Screen")).toList();
        // The editor stays open from B through the refused SAVE until the good one closes it.
        assertTrue(screens.subList(2, screens.size() - 1).stream().allMatch("WaypointEditorScreen"::equals), output);
        assertEquals("none", screens.getLast());
        assertTrue(output.contains("CHECK NAME, COORDINATES, DIMENSION, AND TEXT LENGTHS"), output);
        JsonObject saved = waypoints(gameDir).getFirst();
        assertEquals(List.of("Base Camp", "Homes", "by the lake", "minecraft:the_nether", "#D6B56B", "home"),
                Stream.of("name", "group", "description", "dimension", "color", "icon")
                        .map(key -> saved.get(key).getAsString()).toList());
        // Y and Z are never typed, so they keep the editor's starting values.
        assertEquals(List.of(120.0, 69.0, 0.5), Stream.of("x", "y", "z").map(key -> saved.get(key).getAsDouble()).toList());
        assertEquals(List.of(false, true), List.of(saved.get("visible").getAsBoolean(), saved.get("global").getAsBoolean()));
    }

    @Test
    void managerAddsSortsSearchesHidesTargetsAndDeletes(@TempDir Path gameDir) throws Exception {
        String shot = "tick 1\nscreenshot " + gameDir.resolve("shot.png") + "\n";
        // Adds Waypoint 10, 10 and then Waypoint 200, 0 from the player's positions. A screenshot
        // follows each of these states: default order, name sort, search for 200, and the hidden
        // view. The hidden view is reached by three VIEW clicks after hiding the first row and
        // targeting the second.
        String output = GameSession.play(gameDir, "tick 5\nmove 10 70 10\npress u\ntick 1\n"
                + "click 90 310\nclick 245 317\nmove 200 70 0\nclick 90 310\nclick 245 317\n" + shot
                + "click 470 84\n" + shot
                + "click 300 58\ntype 200\n" + shot + backspaces(3)
                + "click 200 124\nclick 390 310\nclick 200 164\nclick 540 310\n"
                + "click 170 84\nclick 170 84\nclick 170 84\n" + shot
                + "click 200 124\nclick 95 336\nclick 95 336\nclick 540 336\nmove 200 70 100\ntick 2\n" + shot
                + "quit\n");

        // Each manager frame, from its header to its last button.
        List<String> frames = Stream.of(output.split("ATLAS FORGE")).skip(1)
                .map(part -> part.substring(0, part.indexOf("\nDONE"))).toList();
        // In the default order, the waypoint added later is listed first.
        assertTrue(frames.get(0).indexOf("Waypoint 200, 0") < frames.get(0).indexOf("Waypoint 10, 10"), frames.get(0));
        // Names compare as text, so 10, 10 sorts before 200, 0.
        assertTrue(frames.get(1).contains("SORT: NAME")
                && frames.get(1).indexOf("Waypoint 10, 10") < frames.get(1).indexOf("Waypoint 200, 0"), frames.get(1));
        assertTrue(frames.get(2).contains("1 CHART MARKERS") && frames.get(2).contains("Waypoint 200, 0"), frames.get(2));
        // Under name sort the first row was Waypoint 10, 10, so that is the one hidden, and the
        // hidden view lists only it.
        assertTrue(frames.get(3).contains("VIEW: HIDDEN") && frames.get(3).contains("1 CHART MARKERS")
                && frames.get(3).contains("Waypoint 10, 10"), frames.get(3));
        // After DONE, 100 blocks away, the info card guides to the target.
        assertTrue(output.contains("Waypoint 200, 0 - 100 m"), output);
        // Two DELETE clicks remove the hidden waypoint, leaving only the targeted one. The player
        // finally stands at Z 100, exactly 100 blocks along Z from the target at Z 0.
        assertEquals(List.of("Waypoint 200, 0"), waypoints(gameDir).stream().map(value -> value.get("name").getAsString()).toList());
    }

    @Test
    void deathIsRecordedAndPromotedInTheEditor(@TempDir Path gameDir) throws Exception {
        // Two VIEW clicks reach the death history; the row is then opened with EDIT, promoted at
        // 300, 258 and saved.
        String output = GameSession.play(gameDir, "tick 5\nmove 50 70 -20\ntick 2\ndie\ntick 3\nrespawn\ntick 2\n"
                + "press u\ntick 1\nclick 170 84\nclick 170 84\ntick 1\nscreenshot " + gameDir.resolve("shot.png") + "\n"
                + "click 200 124\nclick 245 310\nclick 300 258\nclick 245 317\nquit\n");

        assertTrue(output.contains("VIEW: DEATH HISTORY") && output.contains("1 CHART MARKERS")
                && output.contains("X 50  Y 70  Z -20"), output);
        JsonObject promoted = waypoints(gameDir).getFirst();
        // Promotion turns kind DEATH into USER and keeps the death's X and Z; JSON numbers read as
        // strings appear as 50.0.
        assertEquals(List.of("USER", "50.0", "-20.0"),
                Stream.of("kind", "x", "z").map(key -> promoted.get(key).getAsString()).toList());
    }

    @Test
    void waypointsAreKeptPerWorld(@TempDir Path gameDir) throws Exception {
        // The first singleplayer session saves one waypoint, listed later as Waypoint 0, 0.
        GameSession.play(gameDir, "tick 5\npress b\ntick 1\nclick 245 317\nquit\n");
        // The manager with VIEW: ALL DIMENSIONS.
        String manager = "tick 5\npress u\ntick 1\nclick 170 84\ntick 1\nscreenshot " + gameDir.resolve("shot.png") + "\nquit\n";

        // Both sessions share gameDir, but the server address selects a different world, so its
        // manager finds none of the singleplayer waypoints.
        String server = GameSession.play(gameDir, manager, "--server", "127.0.0.1");
        String singleplayer = GameSession.play(gameDir, manager);

        assertTrue(server.contains("0 CHART MARKERS") && !server.contains("Waypoint 0, 0"), server);
        assertTrue(singleplayer.contains("1 CHART MARKERS") && singleplayer.contains("Waypoint 0, 0"), singleplayer);
    }

    private static String backspaces(int count) {
        return "press backspace\n".repeat(count);
    }

    private static List<JsonObject> waypoints(Path gameDir) throws IOException {
        // Path.endsWith matches whole file names, so backup files such as waypoints-1.json are not
        // picked; findFirst relies on one world holding a waypoints.json.
        try (Stream<Path> files = Files.walk(gameDir.resolve("307-studios-cartographer/maps/worlds-v1"))) {
            Path file = files.filter(path -> path.endsWith("waypoints.json")).findFirst().orElseThrow();
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("waypoints")
                    .asList().stream().map(element -> element.getAsJsonObject()).toList();
        }
    }
}
