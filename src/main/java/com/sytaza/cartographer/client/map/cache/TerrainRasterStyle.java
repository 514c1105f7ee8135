/*
 * Describes how unexplored map pixels are painted: a checkerboard of two colors in squares of
 * checkerSizePixels, optionally crossed by one-pixel grid lines every gridSizePixels (0 turns the
 * grid off). The constructor bounds both sizes, and unexploredColorAt turns block coordinates into
 * the right color at a given zoom.
 */
package com.sytaza.cartographer.client.map.cache;

/**
 * Presentation settings for the discovered-versus-unexplored raster.
 */
public record TerrainRasterStyle(
        int unexploredDarkArgb,
        int unexploredLightArgb,
        int unexploredGridArgb,
        int checkerSizePixels,
        int gridSizePixels
) {
    public static final TerrainRasterStyle MINIMAP = new TerrainRasterStyle(
            0xE313181C,
            0xE3171D22,
            0xE313181C,
            8,
            0
    );

    public static final TerrainRasterStyle CARTOGRAPHER = new TerrainRasterStyle(
            0xFF11171C,
            0xFF182126,
            0xFF202A30,
            16,
            32
    );

    public TerrainRasterStyle {
        if (checkerSizePixels < 1 || checkerSizePixels > 2048) {
            throw new IllegalArgumentException("checkerSizePixels must be between 1 and 2048");
        }
        if (gridSizePixels < 0 || gridSizePixels > 2048) {
            throw new IllegalArgumentException("gridSizePixels must be between 0 and 2048");
        }
    }

    /** Creates a style that paints every unexplored pixel with one color. */
    public static TerrainRasterStyle solid(final int argb) {
        // Checker size 1 with three equal colors makes every unexplored block return argb.
        return new TerrainRasterStyle(argb, argb, argb, 1, 0);
    }

    int unexploredColorAt(final int blockX, final int blockZ, final int blocksPerPixel) {
        // Spans are converted to blocks in long arithmetic so large sizes times the zoom cannot
        // overflow int. blocksPerPixel must be positive, since zero divides by zero below.
        final long checkerSpan = (long) checkerSizePixels * blocksPerPixel;
        final long gridSpan = (long) gridSizePixels * blocksPerPixel;
        if (gridSizePixels > 0
                && (Math.floorMod(blockX, gridSpan) < blocksPerPixel || Math.floorMod(blockZ, gridSpan) < blocksPerPixel)) {
            return unexploredGridArgb;
        }
        final long checkerX = Math.floorDiv(blockX, checkerSpan);
        final long checkerZ = Math.floorDiv(blockZ, checkerSpan);
        // Floor division keeps the pattern continuous across negative coordinates. With
        // CARTOGRAPHER at 2 blocks per pixel, block (40,10) gives checker (1,0); the sum is odd,
        // so the light color is used.
        return ((checkerX + checkerZ) & 1L) == 0L ? unexploredDarkArgb : unexploredLightArgb;
    }
}
