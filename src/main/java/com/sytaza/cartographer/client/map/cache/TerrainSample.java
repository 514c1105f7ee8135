/*
 * One observation of a block column, carrying its color, surface height, observation time and
 * whether it is explored. The constructor rejects heights outside the short range that tiles store
 * and negative times.
 */
package com.sytaza.cartographer.client.map.cache;

/** One terrain observation for a single block column. */
public record TerrainSample(int blockX, int blockZ, int argb, int surfaceY,
                            long observedAtEpochMillis, boolean explored) {

    public TerrainSample(final int blockX, final int blockZ, final int argb, final int surfaceY,
                         final long observedAtEpochMillis) {
        this(blockX, blockZ, argb, surfaceY, observedAtEpochMillis, true);
    }

    public TerrainSample(final int blockX, final int blockZ, final int argb, final int surfaceY) {
        // The observation time is taken from the system clock at construction.
        this(blockX, blockZ, argb, surfaceY, System.currentTimeMillis(), true);
    }

    public TerrainSample {
        // Heights must lie in -32768..32767, since TerrainTile casts them to short.
        if (surfaceY < Short.MIN_VALUE || surfaceY > Short.MAX_VALUE) {
            throw new IllegalArgumentException("surfaceY does not fit the tile format: " + surfaceY);
        }
        if (observedAtEpochMillis < 0) {
            throw new IllegalArgumentException("observedAtEpochMillis must not be negative");
        }
    }

    /** Creates a sample that marks the cell as unexplored. */
    public static TerrainSample unknown(final int blockX,
                                        final int blockZ,
                                        final int referenceY,
                                        final long observedAtEpochMillis) {
        // Color is zero and explored is false, but referenceY is still range-checked by the
        // constructor.
        return new TerrainSample(blockX, blockZ, 0, referenceY, observedAtEpochMillis, false);
    }
}
