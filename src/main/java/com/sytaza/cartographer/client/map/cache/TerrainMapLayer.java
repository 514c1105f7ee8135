/*
 * Identifies one map layer: either the single surface layer at Y 0, or a cave band covering 16
 * block heights starting at a multiple of 16. The layer yields a display name, a storage key and a
 * subdirectory under a dimension directory.
 */
package com.sytaza.cartographer.client.map.cache;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

/** Stable storage identity for one map layer. Cave bands share a 16-block boundary. */
public record TerrainMapLayer(Kind kind, int minimumY) {

    public static final int CAVE_BAND_HEIGHT = 16;
    public static final TerrainMapLayer SURFACE = new TerrainMapLayer(Kind.SURFACE, 0);

    public enum Kind {
        SURFACE,
        CAVE
    }

    public TerrainMapLayer {
        Objects.requireNonNull(kind, "kind");
        if (kind == Kind.SURFACE && minimumY != 0) {
            throw new IllegalArgumentException("surface layer must use Y 0");
        }
        // floorMod accepts negative starts on the boundary, so -16 passes and -8 throws.
        if (kind == Kind.CAVE && Math.floorMod(minimumY, CAVE_BAND_HEIGHT) != 0) {
            throw new IllegalArgumentException("cave layer must begin on a 16-block boundary");
        }
    }

    /** Returns the cave band that contains the given block Y. */
    public static TerrainMapLayer caveAt(final int blockY) {
        // floorDiv rounds toward negative infinity: block Y -1 gives floorDiv -1, band -16..-1,
        // while Y 15 gives band 0..15.
        return new TerrainMapLayer(
                Kind.CAVE,
                Math.multiplyExact(Math.floorDiv(blockY, CAVE_BAND_HEIGHT), CAVE_BAND_HEIGHT)
        );
    }

    public int maximumY() {
        // A cave band starting at 32 ends at 47; the surface layer reports its fixed 0.
        return kind == Kind.CAVE ? minimumY + CAVE_BAND_HEIGHT - 1 : minimumY;
    }

    public boolean isSurface() {
        return kind == Kind.SURFACE;
    }

    public String displayName() {
        return isSurface() ? "SURFACE" : "CAVE Y " + minimumY + ".." + maximumY();
    }

    Path resolveDirectory(final Path dimensionDirectory) {
        Objects.requireNonNull(dimensionDirectory, "dimensionDirectory");
        return isSurface()
                ? dimensionDirectory
                : dimensionDirectory.resolve("caves-v1").resolve("b." + minimumY);
    }

    public String storageKey() {
        // For example "surface", or "cave.-16" for a band starting at -16.
        return isSurface() ? "surface" : kind.name().toLowerCase(Locale.ROOT) + "." + minimumY;
    }
}
