package com.sytaza.cartographer.client.map.hud;

import com.sytaza.cartographer.client.map.cache.MapWorldIdentity;
import com.sytaza.cartographer.client.map.cache.TerrainMapLayer;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Objects;

/**
 * One finished 192 × 192 HUD raster, row-major, with the centre block on pixel (96, 96). The
 * arrays are copied in and out, so a frame never changes once built.
 */
public final class HudTerrainFrame {
    private static final int SIZE = 192;
    private static final int PIXELS = SIZE * SIZE;

    private final MapWorldIdentity identity;
    private final long identityGeneration;
    private final long contentGeneration;
    private final TerrainMapLayer layer;
    private final int centerBlockX;
    private final int centerBlockZ;
    private final double zoom;
    private final int sourceBlocksPerPixel;
    private final int[] argb;
    private final BitSet known;
    private final long pixelChecksum;

    public HudTerrainFrame(
        MapWorldIdentity identity,
        long identityGeneration,
        long contentGeneration,
        TerrainMapLayer layer,
        int centerBlockX,
        int centerBlockZ,
        double zoom,
        int sourceBlocksPerPixel,
        int[] argb,
        BitSet known
    ) {
        this.identity = Objects.requireNonNull(identity, "identity");
        this.layer = Objects.requireNonNull(layer, "layer");
        Objects.requireNonNull(argb, "argb");
        Objects.requireNonNull(known, "known");
        if (argb.length != PIXELS || known.length() > PIXELS) {
            throw new IllegalArgumentException("HUD terrain frame must be 192x192");
        }
        this.identityGeneration = identityGeneration;
        this.contentGeneration = contentGeneration;
        this.centerBlockX = centerBlockX;
        this.centerBlockZ = centerBlockZ;
        this.zoom = zoom;
        this.sourceBlocksPerPixel = sourceBlocksPerPixel;
        this.argb = Arrays.copyOf(argb, argb.length);
        this.known = (BitSet) known.clone();
        this.pixelChecksum = checksum(this.argb);
    }

    /**
     * 64-bit FNV-1a over the pixels in order. The multiply between pixels makes position matter,
     * and each step is a bijection of the running hash, so changing one pixel always changes it.
     */
    private static long checksum(int[] pixels) {
        long hash = 0xcbf29ce484222325L;
        for (int pixel : pixels) {
            hash ^= pixel & 0xFFFFFFFFL;
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    public MapWorldIdentity identity() {
        return identity;
    }

    public long identityGeneration() {
        return identityGeneration;
    }

    public long contentGeneration() {
        return contentGeneration;
    }

    public TerrainMapLayer layer() {
        return layer;
    }

    public int centerBlockX() {
        return centerBlockX;
    }

    public int centerBlockZ() {
        return centerBlockZ;
    }

    /** Blocks per output pixel, as planned; not the integral source scale. */
    public double zoom() {
        return zoom;
    }

    public int sourceBlocksPerPixel() {
        return sourceBlocksPerPixel;
    }

    /** Computed once from the final colours; equal pixels give an equal checksum. */
    public long pixelChecksum() {
        return pixelChecksum;
    }

    /** A fresh copy on every call, indexed y * 192 + x. */
    public int[] copyArgb() {
        return Arrays.copyOf(argb, argb.length);
    }

    public boolean isExplored(int x, int y) {
        return known.get(index(x, y));
    }

    public int colorAt(int x, int y) {
        return argb[index(x, y)];
    }

    private static int index(int x, int y) {
        if (x < 0 || x >= SIZE || y < 0 || y >= SIZE) {
            throw new IndexOutOfBoundsException(x + "," + y);
        }
        return y * SIZE + x;
    }
}
