/*
 * Plays one session that opens the full map five times while the radar switches are flipped in
 * settings. It checks which contact labels each map prints and that contacts are still drawn
 * without labels. The printed output is split at each map heading and cut at the chart reading
 * that follows, and NAMES entries found as whole lines give the labels for that frame.
 */
package com.sytaza.cartographer.client.radar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sytaza.cartographer.GameSession;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The entity radar, played through the launcher with the switches flipped in the settings screen. */
class EntityRadarJobTest {
    /**
     * Each name counts only when followed by a newline, so a name inside a longer line does not
     * match.
     */
    private static final List<String> NAMES = List.of("Zombie", "Cow", "Wolf", "Alex", "Diamond");

    @Test
    void fairPlaySwitchesDecideWhichContactsAndLabelsTheMapsDraw(@TempDir Path gameDir)
            throws IOException, InterruptedException {
        // The stand-in world puts a zombie, a cow, the player's tamed wolf, the player Alex and a
        // dropped diamond near the spawn. Settings: Performance tab (320, 12) holds the entity,
        // player and dropped-item switches at y 138, 163, 188; Navigation tab (411, 12) the radar
        // labels at y 148; Save is at (438, 337).
        Path shots = gameDir.resolve("shots");
        // Opens settings on the Performance tab; the test appends the switch click that follows.
        String settings = "press apostrophe\ntick 1\nclick 320 12\n";
        // Saves, opens the map, takes a screenshot named by formatted, and closes the map again.
        String saveAndOpenMap = "click 438 337\npress m\ntick 10\nscreenshot " + shots + "/%s.png\npress m\n";
        // The steps are defaults, then players on, then items on, then the radar off, and finally
        // the radar back on with labels off. Clicking 138 a second time restores the radar, so the
        // last map shows contacts without names.
        String output = GameSession.play(gameDir, "tick 150\npress m\ntick 5\nscreenshot " + shots
                + "/defaults.png\npress m\n"
                + settings + "click 315 163\n" + saveAndOpenMap.formatted("players")
                + settings + "click 315 188\n" + saveAndOpenMap.formatted("items")
                + settings + "click 315 138\n" + saveAndOpenMap.formatted("radarOff")
                + settings + "click 315 138\nclick 411 12\nclick 315 148\n" + saveAndOpenMap.formatted("labelsOff")
                + "quit\n");

        // The labels drawn on each of the five full maps, in order.
        List<Set<String>> labels = Arrays.stream(output.split("\nFull Map\n")).skip(1)
                .map(frame -> NAMES.stream().filter(name -> frame.substring(0, frame.indexOf("CHART READING"))
                        .contains(name + "\n")).collect(Collectors.toSet()))
                .toList();
        // Defaults: mobs only; then players (with the pet); then items too; then nothing with the
        // radar off, whatever the other switches say; then no labels.
        assertEquals(List.of(Set.of("Zombie", "Cow"), Set.of("Zombie", "Cow", "Wolf", "Alex"), Set.copyOf(NAMES),
                Set.of(), Set.of()), labels, output);
        // Without labels the contacts are still drawn: the zombie's red cross, 6.5 blocks east and
        // 4.5 south of the map centre (232, 179), at 281 screen pixels for 256 blocks.
        var unlabelled = ImageIO.read(shots.resolve("labelsOff.png").toFile());
        // 232 + 6.5 × 281 / 256 ≈ 239.1 gives column 239, and 179 + 4.5 × 281 / 256 ≈ 183.9 gives
        // row 184.
        assertEquals(0xFF695F, unlabelled.getRGB(239, 184) & 0xFFFFFF);
        // A second pixel three columns left on the same row must also be the zombie colour.
        assertEquals(0xFF695F, unlabelled.getRGB(236, 184) & 0xFFFFFF);
    }
}
