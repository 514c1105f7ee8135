/*
 * Stores one tile's 4096 cells as parallel color and height arrays plus an explored bit set, along
 * with a revision timestamp. record applies a sample in place and reports whether any stored value
 * changed, advancing the revision only then. sampleAt reads one explored cell, and Snapshot
 * provides a validated, copy-on-read form used to rebuild tiles and persist them. Cells are
 * addressed through the key's localIndex.
 */
package com.sytaza.cartographer.client.map.cache;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Objects;
import java.util.Optional;

/**
 * Fixed-size collection of 4096 terrain cells for one tile.
 */
public final class TerrainTile {

    public static final int CELL_COUNT = 4096;

    private final TerrainTileKey key;
    private final int[] colors;
    private final short[] heights;
    private final BitSet explored;
    private long updatedAtEpochMillis;

    public TerrainTile(final TerrainTileKey key) {
        // A new tile has every cell unexplored, zeroed arrays and revision 0.
        this(key, new int[CELL_COUNT], new short[CELL_COUNT], new BitSet(CELL_COUNT), 0L);
    }

    private TerrainTile(final TerrainTileKey key,
                        final int[] colors,
                        final short[] heights,
                        final BitSet explored,
                        final long updatedAtEpochMillis) {
        this.key = Objects.requireNonNull(key, "key");
        this.colors = colors;
        this.heights = heights;
        this.explored = explored;
        this.updatedAtEpochMillis = updatedAtEpochMillis;
    }

    public static TerrainTile fromSnapshot(final Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        // Snapshot accessors return copies, so the new tile gets arrays no other object
        // references.
        return new TerrainTile(
                snapshot.key(),
                snapshot.colors(),
                snapshot.heights(),
                snapshot.explored(),
                snapshot.updatedAtEpochMillis()
        );
    }

    public TerrainTileKey key() {
        return key;
    }

    public long updatedAtEpochMillis() {
        return updatedAtEpochMillis;
    }

    public int exploredCellCount() {
        return explored.cardinality();
    }

    /**
     * Applies one observation and advances the revision only when the stored cell changed.
     *
     * @return {@code true} if the stored terrain changed
     */
    public boolean record(final TerrainSample sample) {
        Objects.requireNonNull(sample, "sample");
        final int index = key.localIndex(sample.blockX(), sample.blockZ());
        if (!sample.explored()) {
            // Clearing an already unexplored cell changes nothing and keeps the revision.
            if (!explored.get(index)) {
                return false;
            }
            // Color and height are zeroed on clearing so an unexplored cell carries no leftover
            // values.
            colors[index] = 0;
            heights[index] = 0;
            explored.clear(index);
            advanceRevision(sample.observedAtEpochMillis());
            return true;
        }

        // The cast cannot truncate because TerrainSample limits surfaceY to the short range.
        final short height = (short) sample.surfaceY();
        // A sample matching an explored cell in both color and height is a no-op and returns
        // false.
        if (explored.get(index) && colors[index] == sample.argb() && heights[index] == height) {
            return false;
        }
        colors[index] = sample.argb();
        heights[index] = height;
        explored.set(index);
        advanceRevision(sample.observedAtEpochMillis());
        return true;
    }

    private void advanceRevision(final long observedAtEpochMillis) {
        // The revision grows by at least one per change, or jumps to a later observation time.
        // From 1000, an observation at 900 gives 1001 and one at 5000 gives 5000; it saturates at
        // Long.MAX_VALUE instead of wrapping.
        final long nextRevision = updatedAtEpochMillis == Long.MAX_VALUE ? Long.MAX_VALUE : updatedAtEpochMillis + 1L;
        updatedAtEpochMillis = Math.max(nextRevision, observedAtEpochMillis);
    }

    public Optional<TerrainCell> sampleAt(final int blockX, final int blockZ) {
        final int index = key.localIndex(blockX, blockZ);
        if (!explored.get(index)) {
            return Optional.empty();
        }
        return Optional.of(new TerrainCell(blockX, blockZ, colors[index], heights[index]));
    }

    /**
     * Returns an immutable detached copy suitable for serialization without touching live state.
     */
    public Snapshot snapshot() {
        // The live arrays are passed in, but the Snapshot constructor copies them, so later
        // records do not affect the snapshot.
        return new Snapshot(key, colors, heights, explored, updatedAtEpochMillis);
    }

    /**
     * Immutable defensive representation of one tile's complete persisted state.
     */
    public record Snapshot(TerrainTileKey key,
                           int[] colors,
                           short[] heights,
                           BitSet explored,
                           long updatedAtEpochMillis) {

        public Snapshot(final TerrainTileKey key,
                        final int[] colors,
                        final short[] heights,
                        final BitSet explored,
                        final long updatedAtEpochMillis) {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(colors, "colors");
            Objects.requireNonNull(heights, "heights");
            Objects.requireNonNull(explored, "explored");
            // Both arrays must have exactly 4096 entries, and no explored bit may lie at index
            // 4096 or above.
            if (colors.length != CELL_COUNT || heights.length != CELL_COUNT) {
                throw new IllegalArgumentException("Tile arrays must contain exactly " + CELL_COUNT + " cells");
            }
            if (explored.length() > CELL_COUNT) {
                throw new IllegalArgumentException("Explored bitset contains cells outside the tile");
            }
            if (updatedAtEpochMillis < 0L) {
                throw new IllegalArgumentException("updatedAtEpochMillis must not be negative");
            }
            this.key = key;
            // Inputs are copied here and again in each accessor, so neither the caller nor readers
            // can reach the stored arrays; every colors() call allocates a fresh 4096-entry array.
            this.colors = Arrays.copyOf(colors, colors.length);
            this.heights = Arrays.copyOf(heights, heights.length);
            this.explored = (BitSet) explored.clone();
            this.updatedAtEpochMillis = updatedAtEpochMillis;
        }

        @Override
        public int[] colors() {
            return Arrays.copyOf(colors, colors.length);
        }

        @Override
        public short[] heights() {
            return Arrays.copyOf(heights, heights.length);
        }

        @Override
        public BitSet explored() {
            return (BitSet) explored.clone();
        }

        public int exploredCellCount() {
            return explored.cardinality();
        }

        public Optional<TerrainCell> sampleAt(final int blockX, final int blockZ) {
            // The stored arrays are read directly, avoiding the copies the accessors would make.
            final int index = key.localIndex(blockX, blockZ);
            if (!explored.get(index)) {
                return Optional.empty();
            }
            return Optional.of(new TerrainCell(blockX, blockZ, colors[index], heights[index]));
        }
    }
}
