/*
 * Charts a folder in one launcher session, then runs TerrainCacheMaintenance on it in stages. The
 * stages are audit, repair after damaging two tiles, removal of aged auxiliary files, and trimming
 * to a disk limit. Each stage checks exact counts derived from the files the test listed itself,
 * and each works on what the previous one left, so the stages must run in this order.
 */
package com.sytaza.cartographer.client.map.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytaza.cartographer.GameSession;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public maintenance calls on the maps folder a game session charted. */
class TerrainCacheMaintenanceJobTest {
    @Test
    void maintenanceCountsRepairsCleansAndTrimsTheChartedFolder(@TempDir Path gameDir)
            throws IOException, InterruptedException {
        GameSession.play(gameDir, "tick 150\nquit\n");
        Path root = gameDir.resolve("307-studios-cartographer/maps");
        // Sorted paths give a stable order, so marked.get(0), 1 and 2 name the same tiles
        // throughout.
        List<Path> files = regularFiles(root);
        List<Path> tiles = files.stream().filter(file -> file.toString().endsWith(".ctile")).toList();
        // Level-zero tiles carry a style marker; LOD tiles have none.
        List<Path> marked = tiles.stream().filter(tile -> Files.exists(marker(tile))).toList();
        long bytes = 0L;
        for (Path file : files) bytes += Files.size(file);
        // One maintenance object over the maps root serves every stage below.
        TerrainCacheMaintenance maintenance = new TerrainCacheMaintenance(root);

        TerrainCacheMaintenance.AuditReport audit = maintenance.audit();
        // Three marked tiles are needed: one is overwritten, one damaged, and one holds the
        // temporary and is later trimmed.
        assertTrue(marked.size() >= 3, files.toString());
        // Before any damage, the audit must match the test's own count of files, bytes and tiles,
        // with the markers counted as auxiliary files.
        assertEquals(List.of((long) files.size(), bytes, (long) tiles.size(), (long) marked.size()),
                List.of(audit.totalFiles(), audit.totalBytes(), audit.activeTiles(), audit.auxiliaryFiles()));
        assertEquals(List.of(), audit.failures());

        // One tile overwritten, one with a damaged body behind a good header, and a left-over temporary.
        Files.writeString(marked.get(0), "not a tile");
        try (RandomAccessFile raw = new RandomAccessFile(marked.get(1).toFile(), "rw")) {
            // The byte three from the end is XORed with 0x5A, which always changes it, while the
            // start of the file stays intact.
            raw.seek(raw.length() - 3);
            int value = raw.read();
            raw.seek(raw.length() - 3);
            raw.write(value ^ 0x5A);
        }
        // A partial file with a temporary name; repair leaves it alone, and the aged cleanup later
        // deletes it.
        Path temporary = marked.get(2).resolveSibling(".cartographer-tile-12345.tmp");
        Files.writeString(temporary, "partial");

        TerrainCacheMaintenance.RepairReport repair = maintenance.repair();
        // Every tile except the two damaged ones is valid; both damaged tiles are quarantined, and
        // no tile is kept for being from a newer format.
        assertEquals(List.of((long) tiles.size() - 2, 2L, 2L, 0L),
                List.of(repair.validTiles(), repair.invalidTiles(), repair.quarantinedTiles(),
                        repair.preservedFutureVersionTiles()));
        assertFalse(Files.exists(marked.get(0)) || Files.exists(marked.get(1)));
        List<Path> corrupt = regularFiles(root).stream()
                .filter(file -> file.getFileName().toString().contains(".ctile.corrupt-")).toList();
        assertEquals(2, corrupt.size());

        // Aged past 30 days: the temporary, the quarantined copies and the two markers left without
        // a tile go; markers of tiles still present stay.
        FileTime old = FileTime.from(Instant.now().minus(Duration.ofDays(40)));
        // The aged set holds the temporary, both quarantined copies and every marker, including
        // the markers of tiles still present.
        for (Path file : Stream.concat(Stream.of(temporary), Stream.concat(corrupt.stream(), marked.stream().map(
                TerrainCacheMaintenanceJobTest::marker))).toList()) {
            Files.setLastModifiedTime(file, old);
        }
        TerrainCacheMaintenance.AuxiliaryCleanupReport stale =
                maintenance.deleteStaleAuxiliaryFiles(TerrainCacheMaintenance.DEFAULT_STALE_AUXILIARY_AGE);
        // Worked example: 1 temporary + 2 quarantined copies + 2 orphaned markers = 5.
        assertEquals(5L, stale.deletedFiles());
        assertFalse(Files.exists(temporary) || Files.exists(marker(marked.get(0))));
        // The markers of the surviving marked tiles stay, although they are just as old.
        assertEquals(marked.size() - 2L, maintenance.audit().auxiliaryFiles());

        // A file the mod does not own fills the folder to one byte over the smallest limit, so the
        // oldest tile and its marker go, and nothing else.
        long limit = TerrainCacheMaintenance.MINIMUM_DISK_LIMIT_BYTES;
        // The padding size brings the total to limit + 1; for example, a folder 100 bytes below
        // the limit gets a 101-byte file.
        Files.write(root.resolve("padding.bin"), new byte[(int) (limit - maintenance.audit().totalBytes() + 1)]);
        Path oldest = marked.get(2);
        // Moving the tile's time far into the past makes it the oldest, so the trim picks it
        // first.
        Files.setLastModifiedTime(oldest, FileTime.from(Instant.parse("2000-01-01T00:00:00Z")));
        long freed = Files.size(oldest) + Files.size(marker(oldest));
        TerrainCacheMaintenance.CleanupReport cleanup = maintenance.enforceDiskLimit(limit);
        // One tile and its marker free exactly their two sizes, leaving limit + 1 - freed bytes,
        // which is within the limit.
        assertEquals(List.of(1L, freed, limit + 1 - freed),
                List.of(cleanup.deletedTiles(), cleanup.deletedBytes(), cleanup.remainingBytes()));
        assertTrue(cleanup.limitSatisfied());
        assertFalse(Files.exists(oldest) || Files.exists(marker(oldest)));
        // Two tiles were quarantined and one trimmed, so three fewer remain active.
        assertEquals(tiles.size() - 3L, maintenance.audit().activeTiles());
    }

    /** dimension/tiles-v1/r.X.Z/t.A.B.ctile has its marker at dimension/style-v1/tiles/r.X.Z/t.A.B.cfp. */
    private static Path marker(Path tile) {
        String name = tile.getFileName().toString();
        // Two levels up from the tile is tiles-v1; its sibling style-v1/tiles takes the same r.X.Z
        // folder and the .cfp file name.
        return tile.getParent().getParent().resolveSibling("style-v1/tiles")
                .resolve(tile.getParent().getFileName()).resolve(name.replace(".ctile", ".cfp"));
    }

    private static List<Path> regularFiles(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).sorted().toList();
        }
    }
}
