/*
 * Checks the on-disk tile store against a fresh temporary directory. It covers a full save and
 * load round trip, header probing that tells current, future, legacy and invalid files apart,
 * quarantine of damaged files by renaming them in place, and key listing over an inclusive range.
 * Each test writes tiles through save and sometimes edits the raw bytes afterwards. It then checks
 * what load, probeHeader, delete, quarantine and listExistingKeys report. writeVersion patches the
 * version field of a saved file, and assertFormatError separates a damaged-file error from a
 * version error.
 */
package com.sytaza.cartographer.client.map.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerrainTileStoreTest {
    /**
     * JUnit gives each test its own empty directory, so tiles saved in one test never show up in
     * another test's listing.
     */
    @TempDir
    Path directory;

    @Test
    void savedTileComesBackWithEveryFieldAndLeavesOnlyTheTileFile() throws IOException {
        TerrainTileStore store = new TerrainTileStore(directory);
        // The expected path further down puts this key in region r.-1.1, so the negative x has to
        // keep its sign in both the region name and the tile name.
        TerrainTileKey key = new TerrainTileKey(-1, 40);
        int[] colors = new int[TerrainTile.CELL_COUNT];
        short[] heights = new short[TerrainTile.CELL_COUNT];
        BitSet explored = new BitSet();
        // Only every seventh cell is filled. Colours carry the top bit, so they are negative ints.
        // Heights alternate between negative values and 319: index 14 gets height -64 - 14 = -78,
        // index 7 gets 319, and index 56 gets -64 - 6 = -70.
        for (int index = 0; index < TerrainTile.CELL_COUNT; index += 7) {
            colors[index] = 0x80FF0000 | index * 31;
            heights[index] = (short) (index % 2 == 0 ? -64 - index % 50 : 319);
            explored.set(index);
        }
        // Unexplored cells keep their values too, and the last cell is explored.
        colors[1] = 0xDEADBEEF;
        explored.set(TerrainTile.CELL_COUNT - 1);
        // LOD tiles keep a 63-bit signature in this field.
        long signature = 0x7A5C_3E1F_0B2D_4C69L;
        // The fifth snapshot field comes back through updatedAtEpochMillis, so the store must keep
        // all 64 bits of it unchanged.
        store.save(new TerrainTile.Snapshot(key, colors, heights, explored, signature));

        TerrainTile.Snapshot loaded = store.load(key).orElseThrow();
        assertEquals(key, loaded.key());
        assertArrayEquals(colors, loaded.colors());
        assertArrayEquals(heights, loaded.heights());
        assertEquals(explored, loaded.explored());
        assertEquals(signature, loaded.updatedAtEpochMillis());

        // tileFile returns an absolute path, so the expected path is built from the absolute
        // directory.
        Path file = directory.toAbsolutePath().resolve("tiles-v1/r.-1.1/t.-1.40.ctile");
        assertEquals(file, store.tileFile(key));
        // The region directory must hold the tile and nothing else, so save leaves no temporary or
        // side file behind.
        try (Stream<Path> region = Files.list(file.getParent())) {
            assertEquals(List.of(file), region.toList());
        }
        assertEquals(TerrainTileStore.HeaderKind.CURRENT, store.probeHeader(key).orElseThrow().kind());

        // delete reports true only when a file was removed. Once it is gone, load and probeHeader
        // both give empty instead of throwing, and a second delete gives false.
        assertTrue(store.delete(key));
        assertEquals(Optional.empty(), store.load(key));
        assertEquals(Optional.empty(), store.probeHeader(key));
        assertFalse(store.delete(key));
    }

    @Test
    void headersOfOtherVersionsAreRecognisedButNotRead() throws IOException {
        TerrainTileStore store = new TerrainTileStore(directory);
        TerrainTileKey future = new TerrainTileKey(0, 0);
        TerrainTileKey legacy = new TerrainTileKey(1, 0);
        store.save(new TerrainTile(future).snapshot());
        store.save(new TerrainTile(legacy).snapshot());
        // writeVersion rewrites the int at byte offset 4. Version 2 probes as FUTURE and 0 as
        // LEGACY, so the current version lies between them.
        writeVersion(store.tileFile(future), 2);
        writeVersion(store.tileFile(legacy), 0);

        // load refuses both files with the version it read, while probeHeader still classifies
        // them without throwing.
        TerrainTileStore.UnsupportedTileVersionException newer =
                assertThrows(TerrainTileStore.UnsupportedTileVersionException.class, () -> store.load(future));
        assertEquals(2, newer.version());
        assertEquals(TerrainTileStore.HeaderKind.FUTURE, store.probeHeader(future).orElseThrow().kind());
        TerrainTileStore.UnsupportedTileVersionException older =
                assertThrows(TerrainTileStore.UnsupportedTileVersionException.class, () -> store.load(legacy));
        assertEquals(0, older.version());
        assertEquals(TerrainTileStore.HeaderKind.LEGACY, store.probeHeader(legacy).orElseThrow().kind());
    }

    @Test
    void damagedTilesAreFormatErrorsAndQuarantineBesideThemselves() throws IOException {
        TerrainTileStore store = new TerrainTileStore(directory);
        TerrainTileKey key = new TerrainTileKey(3, -4);
        Path file = store.tileFile(key);

        // A flipped body byte keeps the header CURRENT but fails the load.
        store.save(new TerrainTile(key).snapshot());
        // XOR with the nonzero mask 0x5A always changes the byte three from the end. The header
        // stays intact, so the load has to fail from checking the body.
        try (RandomAccessFile raw = new RandomAccessFile(file.toFile(), "rw")) {
            raw.seek(raw.length() - 3);
            int value = raw.read();
            raw.seek(raw.length() - 3);
            raw.write(value ^ 0x5A);
        }
        assertEquals(TerrainTileStore.HeaderKind.CURRENT, store.probeHeader(key).orElseThrow().kind());
        assertFormatError(store, key);
        // quarantine moves the file aside and returns its new path, which frees the original name
        // for the next write.
        Path first = store.quarantine(key).orElseThrow();

        // Text that is no tile at all has an INVALID header.
        Files.writeString(file, "not a tile");
        assertEquals(TerrainTileStore.HeaderKind.INVALID, store.probeHeader(key).orElseThrow().kind());
        assertFormatError(store, key);
        Path second = store.quarantine(key).orElseThrow();

        // Two quarantines of the same key need different names. The pattern allows an optional
        // second number after corrupt-N for that case.
        assertNotEquals(first, second);
        for (Path moved : List.of(first, second)) {
            assertEquals(file.getParent(), moved.getParent());
            assertTrue(moved.getFileName().toString().matches("t\\.3\\.-4\\.ctile\\.corrupt-\\d+(?:-\\d+)?"), moved.toString());
            assertTrue(Files.isRegularFile(moved));
        }
        assertFalse(Files.exists(file));
        // With the original gone, quarantine finds nothing and returns empty.
        assertEquals(Optional.empty(), store.quarantine(key));
    }

    @Test
    void listingReturnsOnlyCanonicalTilesInTheInclusiveRange() throws IOException {
        TerrainTileStore store = new TerrainTileStore(directory);
        // The listing below asks for x -32..31 and z -1..31. Inside keys sit on the corners, and
        // each outside key is one step past a single bound, such as (0, -2) just below z -1.
        Set<TerrainTileKey> inside = Set.of(new TerrainTileKey(-32, 0), new TerrainTileKey(-1, -1),
                new TerrainTileKey(0, 0), new TerrainTileKey(31, 31));
        Set<TerrainTileKey> outside = Set.of(new TerrainTileKey(-33, 0), new TerrainTileKey(32, 31),
                new TerrainTileKey(5, 32), new TerrainTileKey(0, -2));
        for (TerrainTileKey key : inside) {
            store.save(new TerrainTile(key).snapshot());
        }
        for (TerrainTileKey key : outside) {
            store.save(new TerrainTile(key).snapshot());
        }
        // Quarantined copies, temporaries and non-canonical names are not tiles.
        TerrainTileKey quarantined = new TerrainTileKey(1, 1);
        store.save(new TerrainTile(quarantined).snapshot());
        // Key (1, 1) lies in range but must not be listed, because its file now has a quarantine
        // name.
        store.quarantine(quarantined);
        Path region = store.tileFile(new TerrainTileKey(0, 0)).getParent();
        Files.writeString(region.resolve(".cartographer-tile-123.tmp"), "");
        // The copy's name has a leading zero. If it were parsed leniently it would read as (2, 0),
        // which is in range but not in the inside set, so listing it would fail the assertion.
        Files.copy(store.tileFile(new TerrainTileKey(0, 0)), region.resolve("t.02.0.ctile"));

        // The arguments are min x, max x, min z, max z, then a cancellation check that answers
        // false here.
        assertEquals(inside, Set.copyOf(store.listExistingKeys(-32, 31, -1, 31, () -> false)));
        // LOD preparation lists up to 66×66 tiles; a directory with no tiles lists nothing.
        assertEquals(Set.of(), Set.copyOf(new TerrainTileStore(directory.resolve("lod-v1/f.x/l.1"))
                .listExistingKeys(-33, 32, -33, 32, () -> false)));
        // A cancellation check that answers true makes the listing throw CancellationException.
        assertThrows(CancellationException.class, () -> store.listExistingKeys(-32, 31, -1, 31, () -> true));
    }

    /**
     * RandomAccessFile.writeInt writes four big-endian bytes, replacing only the second int of the
     * header.
     */
    private static void writeVersion(Path file, int version) throws IOException {
        try (RandomAccessFile raw = new RandomAccessFile(file.toFile(), "rw")) {
            raw.seek(Integer.BYTES);
            raw.writeInt(version);
        }
    }

    /**
     * assertThrows also accepts subclasses, so the second check stops a version mismatch from
     * passing as a damaged file.
     */
    private static void assertFormatError(TerrainTileStore store, TerrainTileKey key) {
        IOException failure = assertThrows(TerrainTileStore.TileFormatException.class, () -> store.load(key));
        assertFalse(failure instanceof TerrainTileStore.UnsupportedTileVersionException);
    }
}
