/*
 * Defines the contract between the fullscreen map and whatever supplies its pixels: a caller asks
 * for a pixel grid around a block centre at a given scale and gets back an asynchronous Region.
 * The Region echoes the geometry it covers, plus an identity token, so a caller can check a result
 * against what it asked for. Stats reports cache counters and the current content generation,
 * which callers can compare with a Region's generation. The layer methods default to a single
 * fixed layer, so only sources that override them can switch.
 */
package com.sytaza.cartographer.client.screen;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public interface FullscreenMapSource {
    CompletableFuture<Region> request(RegionRequest request);

    Stats stats();

    /**
     * The default ignores the height and returns false, meaning the layer did not change.
     */
    default boolean toggleLayer(int playerBlockY) {
        return false;
    }

    default String layerLabel() {
        return "SURFACE";
    }

    /**
     * Width and height are in pixels, and each pixel spans blocksPerPixel blocks; all three must
     * be at least 1.
     */
    record RegionRequest(int centerBlockX, int centerBlockZ, int blocksPerPixel, int width, int height) {
        public RegionRequest {
            if (blocksPerPixel < 1 || width < 1 || height < 1) {
                throw new IllegalArgumentException("Map scale and dimensions must be positive");
            }
        }
    }

    record Region(
        String identityToken,
        int centerBlockX,
        int centerBlockZ,
        int blocksPerPixel,
        int width,
        int height,
        int[] colors,
        boolean[] explored,
        int exploredPixels,
        long contentGeneration,
        int lodLevel
    ) {
        /**
         * The shorter constructors fill in content generation 0 and LOD level 0.
         */
        public Region(
            String identityToken,
            int centerBlockX,
            int centerBlockZ,
            int blocksPerPixel,
            int width,
            int height,
            int[] colors,
            boolean[] explored,
            int exploredPixels
        ) {
            this(identityToken, centerBlockX, centerBlockZ, blocksPerPixel, width, height, colors,
                explored, exploredPixels, 0L, 0);
        }

        public Region(
            String identityToken,
            int centerBlockX,
            int centerBlockZ,
            int blocksPerPixel,
            int width,
            int height,
            int[] colors,
            boolean[] explored,
            int exploredPixels,
            long contentGeneration
        ) {
            this(identityToken, centerBlockX, centerBlockZ, blocksPerPixel, width, height, colors,
                explored, exploredPixels, contentGeneration, 0);
        }

        public Region {
            identityToken = Objects.requireNonNull(identityToken, "identityToken");
            Objects.requireNonNull(colors, "colors");
            Objects.requireNonNull(explored, "explored");
            // multiplyExact throws ArithmeticException rather than wrapping when width times
            // height overflows an int.
            int cells = Math.multiplyExact(width, height);
            // Both arrays hold one entry per pixel in row-major order, so a 4 by 3 region needs
            // exactly 12 entries in each.
            if (blocksPerPixel < 1 || width < 1 || height < 1 || colors.length != cells || explored.length != cells) {
                throw new IllegalArgumentException("Invalid fullscreen map region");
            }
            if (exploredPixels < 0 || exploredPixels > cells) throw new IllegalArgumentException("Invalid explored pixel count");
            if (contentGeneration < 0L) throw new IllegalArgumentException("Invalid content generation");
            if (lodLevel < 0 || lodLevel > 30) throw new IllegalArgumentException("Invalid LOD level");
            // Copying here and again in the accessors means later changes to the caller's arrays,
            // or to arrays handed out, never reach the record.
            colors = Arrays.copyOf(colors, colors.length);
            explored = Arrays.copyOf(explored, explored.length);
        }

        /**
         * This copies the whole array on every call; colorAt and isExplored read single cells
         * without copying.
         */
        public int[] colors() {
            return Arrays.copyOf(colors, colors.length);
        }

        public boolean[] explored() {
            return Arrays.copyOf(explored, explored.length);
        }

        public int colorAt(int pixelX, int pixelY) {
            return colors[index(pixelX, pixelY)];
        }

        public boolean isExplored(int pixelX, int pixelY) {
            return explored[index(pixelX, pixelY)];
        }

        /**
         * The bounds check is needed because a bad x could otherwise land on a valid index in
         * another row; for width 4, pixel (1,2) maps to index 9.
         */
        private int index(int pixelX, int pixelY) {
            if (pixelX < 0 || pixelX >= width || pixelY < 0 || pixelY >= height) {
                throw new IndexOutOfBoundsException(pixelX + "," + pixelY);
            }
            return pixelY * width + pixelX;
        }
    }

    record Stats(
        String identityToken,
        String dimension,
        boolean active,
        int residentTiles,
        int dirtyTiles,
        long diskLoads,
        long diskWrites,
        long contentGeneration
    ) {
        public Stats(
            String identityToken,
            String dimension,
            boolean active,
            int residentTiles,
            int dirtyTiles,
            long diskLoads,
            long diskWrites
        ) {
            this(identityToken, dimension, active, residentTiles, dirtyTiles, diskLoads, diskWrites, 0L);
        }

        /**
         * Null strings are replaced with placeholders rather than rejected, unlike Region's token,
         * which is required.
         */
        public Stats {
            identityToken = Objects.requireNonNullElse(identityToken, "none");
            dimension = Objects.requireNonNullElse(dimension, "unknown");
            if (contentGeneration < 0L) throw new IllegalArgumentException("Invalid content generation");
        }

        /**
         * Returned when there is no source to report on: inactive, with every counter at zero.
         */
        public static Stats unavailable() {
            return new Stats("none", "unknown", false, 0, 0, 0L, 0L, 0L);
        }
    }
}
