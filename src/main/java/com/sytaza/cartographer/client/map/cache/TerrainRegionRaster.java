/*
 * Holds the finished pixels of one region request: ARGB colors, surface heights and an explored
 * mask, stored row-major with widthPixels columns. It also keeps the world identity, the request
 * and counts of the work done. The package-private constructor checks that every array and the
 * count agree with the request's pixel count. Readers then get bounds-checked per-pixel accessors,
 * a read-only view, or fresh copies.
 */
package com.sytaza.cartographer.client.map.cache;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Objects;

/**
 * Immutable ARGB/height raster for one region request, stored row by row.
 */
public final class TerrainRegionRaster {

    private final MapWorldIdentity identity;
    private final MapRegionRequest request;
    private final int[] argb;
    private final int[] heights;
    private final BitSet explored;
    private final int exploredCount;
    private final WorkStats workStats;

    TerrainRegionRaster(final MapWorldIdentity identity,
                        final MapRegionRequest request,
                        final int[] argb,
                        final int[] heights,
                        final BitSet explored,
                        final int exploredCount,
                        final WorkStats workStats) {
        this.identity = Objects.requireNonNull(identity, "identity");
        this.request = Objects.requireNonNull(request, "request");
        // The arrays and bit set are kept as passed, not copied, so the raster owns them from here
        // on.
        this.argb = Objects.requireNonNull(argb, "argb");
        this.heights = Objects.requireNonNull(heights, "heights");
        this.explored = Objects.requireNonNull(explored, "explored");
        this.workStats = Objects.requireNonNull(workStats, "workStats");
        // multiplyExact throws ArithmeticException on overflow; a 256 by 128 request needs 32768
        // entries in each array.
        final int pixels = Math.multiplyExact(request.widthPixels(), request.heightPixels());
        if (argb.length != pixels
                || heights.length != pixels
                || explored.length() > pixels
                || exploredCount < 0
                || exploredCount != explored.cardinality()) {
            throw new IllegalArgumentException("raster arrays/count do not match the request");
        }
        this.exploredCount = exploredCount;
    }

    public MapWorldIdentity identity() {
        return identity;
    }

    public MapRegionRequest request() {
        return request;
    }

    public int exploredCount() {
        return exploredCount;
    }

    public WorkStats workStats() {
        return workStats;
    }

    /** Read-only view of the pixels without a defensive copy. */
    public IntBuffer argbView() {
        // The buffer cannot write, but it shares the backing array rather than copying it.
        return IntBuffer.wrap(argb).asReadOnlyBuffer();
    }

    public int[] copyArgb() {
        return Arrays.copyOf(argb, argb.length);
    }

    public int[] copyHeights() {
        return Arrays.copyOf(heights, heights.length);
    }

    /** Copies ARGB into a caller-supplied buffer of matching length. */
    public void copyArgbTo(final int[] destination) {
        Objects.requireNonNull(destination, "destination");
        if (destination.length != argb.length) {
            throw new IllegalArgumentException("destination length must be " + argb.length);
        }
        System.arraycopy(argb, 0, destination, 0, argb.length);
    }

    public BitSet copyExplored() {
        // A clone is returned so callers cannot change the stored mask or invalidate
        // exploredCount.
        return (BitSet) explored.clone();
    }

    public int colorAt(final int pixelX, final int pixelY) {
        return argb[index(pixelX, pixelY)];
    }

    public boolean isExplored(final int pixelX, final int pixelY) {
        return explored.get(index(pixelX, pixelY));
    }

    public int heightAt(final int pixelX, final int pixelY) {
        return heights[index(pixelX, pixelY)];
    }

    private int index(final int pixelX, final int pixelY) {
        if (pixelX < 0 || pixelX >= request.widthPixels() || pixelY < 0 || pixelY >= request.heightPixels()) {
            throw new IndexOutOfBoundsException(pixelX + "," + pixelY);
        }
        // Row-major order: pixel (3,2) in a 256-pixel-wide raster is index 2*256+3 = 515.
        return pixelY * request.widthPixels() + pixelX;
    }

    public record WorkStats(int enumeratedTiles,
                            int loadedTiles,
                            int sampledPixels,
                            int lodLevel) {

        public WorkStats(final int enumeratedTiles, final int loadedTiles, final int sampledPixels) {
            // Requests built without a level of detail default to level 0.
            this(enumeratedTiles, loadedTiles, sampledPixels, 0);
        }

        public WorkStats {
            // Loaded tiles cannot exceed enumerated tiles, and lodLevel is limited to 0..30.
            if (enumeratedTiles < 0 || loadedTiles < 0 || sampledPixels < 0 || loadedTiles > enumeratedTiles
                    || lodLevel < 0 || lodLevel > 30) {
                throw new IllegalArgumentException("invalid raster work counts");
            }
        }
    }

}
