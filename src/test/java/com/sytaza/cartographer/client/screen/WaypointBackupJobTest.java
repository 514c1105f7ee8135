/*
 * Plays one session that adds three waypoints at different positions, opens the backup screen from
 * the manager, previews the second backup and restores it. It then checks the printed text and the
 * files in the world's waypoints-v1 folder.
 */
package com.sytaza.cartographer.client.screen;

import com.sytaza.cartographer.GameSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Waypoint backups through the start: three waypoints saved one by one leave two backups, which
 * the backup screen lists with a preview; the older one is restored after confirming.
 */
class WaypointBackupJobTest {
    // Positions in the 640x360 GUI: the editor's SAVE, the manager's BACKUPS, the second backup
    // row and the backup screen's RESTORE.
    private static final String ADD = "press b\ntick 1\nclick 245 317\n";
    /**
     * Clicked twice: the first click asks for confirmation and the second one restores.
     */
    private static final String RESTORE = "click 320 340\ntick 1\nscreenshot SHOT\n";

    @TempDir
    Path gameDir;

    @Test
    void backupIsListedWithPreviewAndRestoredAfterConfirmingKeepingTheLiveFile() throws Exception {
        // Only the second and third saves produce backups, giving the two backups listed. SHOT is
        // replaced with the screenshot path before the script runs.
        String output = GameSession.play(gameDir, ("tick 20\n" + ADD + "move 100 70 0\n" + ADD + "move 200 70 0\n"
                + ADD + "tick 1\npress u\ntick 1\nclick 245 336\ntick 1\nscreenshot SHOT\n"
                + "click 320 120\n" + RESTORE + RESTORE + "quit\n")
                .replace("SHOT", gameDir.resolve("shot.png").toString()));

        List.of("Backup 1  •  ", "2 waypoints  •  0 deaths  •  1 dimensions  •  ",
                "Backup 2  •  ", "Includes: Waypoint 0, 0\n",
                "Press Confirm Restore to replace your waypoints with backup 2.",
                "Restored 1 waypoints.  Your previous waypoints were kept as a backup.")
                .forEach(text -> assertTrue(output.contains(text), text + " in\n" + output));
        assertFalse(output.contains("studios307_cartographer"), output);
        Path folder;
        try (Stream<Path> files = Files.walk(gameDir)) {
            // Walks the whole game folder and takes the first directory named waypoints-v1.
            folder = files.filter(path -> path.endsWith("waypoints-v1")).findFirst().orElseThrow();
        }
        String live = Files.readString(folder.resolve("waypoints.json"));
        // The restored backup holds only the first waypoint, so the later waypoints are gone from
        // the live file.
        assertTrue(live.contains("Waypoint 0, 0") && !live.contains("Waypoint 100, 0"), live);
        // This backup file holds Waypoint 200, 0, which existed only in the live set before the
        // restore.
        assertTrue(Files.readString(folder.resolve("backups-v1/waypoints-1.json")).contains("Waypoint 200, 0"));
    }
}
