/*
 * An immutable rendered raster for one request, carrying generation counters, creation time,
 * runtime stats and the LOD level it came from. The canonical constructor validates that the
 * arrays and bit set fit the request, that the stats agree with the identity and content
 * generation, and that all counters are non-negative. It then copies every mutable input, and the
 * array accessors copy again on the way out. The per-pixel getters read the internal arrays
 * directly through a bounds-checked row-major index.
 */
package com.sytaza.cartographer.client.map.cache;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Objects;

/**
 * Copy-on-read ARGB raster for one requested world rectangle.
 *
 * <p>Unknown terrain is reported by {@link #isKnown(int, int)} returning false. Keeping the flag separate avoids
 * treating a color as a sentinel.</p>
 */
public record MapRegionSnapshot(
        MapWorldIdentity identity,
        MapRegionRequest request,
        int[] argb,
        int[] heights,
        BitSet known,
        int knownCount,
        long identityGeneration,
        long contentGeneration,
        long createdAtEpochMillis,
        CartographerMapRuntime.RuntimeStats stats,
        int lodLevel
) {
    public MapRegionSnapshot {
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(argb, "argb");
        Objects.requireNonNull(heights, "heights");
        Objects.requireNonNull(known, "known");
        Objects.requireNonNull(stats, "stats");

        // known.length() is the highest set bit plus one, so any bit set at or beyond the pixel
        // count fails; the supplied count must also equal the actual cardinality.
        int cells = Math.multiplyExact(request.widthPixels(), request.heightPixels());
        if (argb.length != cells || heights.length != cells || known.length() > cells
                || knownCount != known.cardinality()) {
            throw new IllegalArgumentException("region arrays/count do not match the request");
        }
        if (identityGeneration < 0L) {
            throw new IllegalArgumentException("negative identity generation");
        }
        if (contentGeneration < 0L) {
            throw new IllegalArgumentException("negative content generation");
        }
        // The stats must describe this same identity and content generation, so a raster cannot be
        // paired with another map's numbers.
        if (!identity.equals(stats.identity())) {
            throw new IllegalArgumentException("snapshot stats belong to another map identity");
        }
        if (contentGeneration != stats.contentGeneration()) {
            throw new IllegalArgumentException("snapshot generation does not match its stats");
        }
        if (createdAtEpochMillis < 0L) {
            throw new IllegalArgumentException("negative creation time");
        }
        // Levels range from 0 to the pyramid's maximum, inclusive.
        if (lodLevel < 0 || lodLevel > TerrainTilePyramid.MAX_LEVEL) {
            throw new IllegalArgumentException("invalid terrain LOD level");
        }
        // The copies are made after validation, so a caller that later mutates its own arrays or
        // bit set does not change this snapshot.
        argb = Arrays.copyOf(argb, argb.length);
        heights = Arrays.copyOf(heights, heights.length);
        known = (BitSet) known.clone();
    }

    /** Height-free raster at the given LOD level; heights are all zero. */
    public MapRegionSnapshot(
            MapWorldIdentity identity,
            MapRegionRequest request,
            int[] argb,
            BitSet known,
            int knownCount,
            long identityGeneration,
            long contentGeneration,
            long createdAtEpochMillis,
            CartographerMapRuntime.RuntimeStats stats,
            int lodLevel
    ) {
        // The zero-filled heights array takes argb's length, so the length check then depends on
        // argb alone.
        this(identity, request, argb, new int[argb.length], known, knownCount, identityGeneration,
                contentGeneration, createdAtEpochMillis, stats, lodLevel);
    }

    /** Height-free LOD0 raster; heights are all zero. */
    public MapRegionSnapshot(
            MapWorldIdentity identity,
            MapRegionRequest request,
            int[] argb,
            BitSet known,
            int knownCount,
            long identityGeneration,
            long contentGeneration,
            long createdAtEpochMillis,
            CartographerMapRuntime.RuntimeStats stats
    ) {
        // Same as the previous constructor, with the level fixed at 0.
        this(identity, request, argb, new int[argb.length], known, knownCount, identityGeneration,
                contentGeneration, createdAtEpochMillis, stats, 0);
    }

    /**
     * Each call allocates a full copy of the pixel array, so per-pixel reads should use colorAt,
     * isKnown or heightAt instead.
     */
    @Override
    public int[] argb() {
        return Arrays.copyOf(argb, argb.length);
    }

    public int[] heights() {
        return Arrays.copyOf(heights, heights.length);
    }

    @Override
    public BitSet known() {
        return (BitSet) known.clone();
    }

    /**
     * Reads the internal array without copying, after the bounds check in index.
     */
    public int colorAt(int pixelX, int pixelY) {
        return argb[index(pixelX, pixelY)];
    }

    public boolean isKnown(int pixelX, int pixelY) {
        return known.get(index(pixelX, pixelY));
    }

    public int heightAt(int pixelX, int pixelY) {
        return heights[index(pixelX, pixelY)];
    }

    /**
     * Row-major indexing, so with a width of 10, pixel (3, 2) is index 23; coordinates outside the
     * request throw instead of wrapping into another row.
     */
    private int index(int x, int y) {
        if (x < 0 || x >= request.widthPixels() || y < 0 || y >= request.heightPixels()) {
            throw new IndexOutOfBoundsException(x + "," + y);
        }
        return y * request.widthPixels() + x;
    }
}
