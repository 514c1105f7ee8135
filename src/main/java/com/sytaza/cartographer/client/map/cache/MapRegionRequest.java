/*
 * An immutable viewport request that validates itself on construction: a grid of 1 to 2048 pixels
 * per axis, sampled every blocksPerPixel blocks from a minimum corner, within limits on how many
 * tiles and on-disk regions its sampled blocks touch. blockXAt and blockZAt map a pixel to the
 * single block it samples.
 */
package com.sytaza.cartographer.client.map.cache;

/**
 * A bounded integer-block request used by the on-demand map viewport.
 *
 * @param minBlockX inclusive minimum block X
 * @param minBlockZ inclusive minimum block Z
 * @param widthPixels number of output columns, 1..2048
 * @param heightPixels number of output rows, 1..2048
 * @param blocksPerPixel world-block stride represented by each pixel, 1..256
 * @param unknownArgb fully resolved color painted before overlaying known tiles
 */
public record MapRegionRequest(
        int minBlockX,
        int minBlockZ,
        int widthPixels,
        int heightPixels,
        int blocksPerPixel,
        int unknownArgb
) {
    public static final int MAX_PIXELS_PER_AXIS = 2_048;
    public static final int MAX_TOTAL_PIXELS = 4_194_304;
    public static final int MAX_BLOCKS_PER_PIXEL = 256;
    public static final int MAX_STORAGE_REGIONS = 256;
    public static final int MAX_TILES_PER_REQUEST = 1_089;

    public MapRegionRequest {
        if (widthPixels < 1 || widthPixels > MAX_PIXELS_PER_AXIS
                || heightPixels < 1 || heightPixels > MAX_PIXELS_PER_AXIS) {
            throw new IllegalArgumentException("region dimensions must be between 1 and " + MAX_PIXELS_PER_AXIS);
        }
        if ((long) widthPixels * heightPixels > MAX_TOTAL_PIXELS) {
            throw new IllegalArgumentException("region contains too many pixels");
        }
        if (blocksPerPixel < 1 || blocksPerPixel > MAX_BLOCKS_PER_PIXEL) {
            throw new IllegalArgumentException("blocksPerPixel must be between 1 and " + MAX_BLOCKS_PER_PIXEL);
        }

        // This is the last sampled block, not the last block covered; minBlockX 100, width 10 and
        // stride 4 give 136, and addExact throws rather than wrapping near the int limit.
        int maximumX = Math.addExact(minBlockX, Math.multiplyExact(widthPixels - 1, blocksPerPixel));
        int maximumZ = Math.addExact(minBlockZ, Math.multiplyExact(heightPixels - 1, blocksPerPixel));
        // Tiles are 64 blocks wide; on-disk regions hold 32 x 32 tiles.
        int minimumTileX = Math.floorDiv(minBlockX, TerrainTileKey.TILE_SIZE);
        int maximumTileX = Math.floorDiv(maximumX, TerrainTileKey.TILE_SIZE);
        int minimumTileZ = Math.floorDiv(minBlockZ, TerrainTileKey.TILE_SIZE);
        int maximumTileZ = Math.floorDiv(maximumZ, TerrainTileKey.TILE_SIZE);
        // Both spans are inclusive and computed in long, so the product cannot overflow before it
        // is compared with the limit.
        long tileCount = ((long) maximumTileX - minimumTileX + 1L)
                * ((long) maximumTileZ - minimumTileZ + 1L);
        if (tileCount > MAX_TILES_PER_REQUEST) {
            throw new IllegalArgumentException("region spans too many map tiles: " + tileCount);
        }
        // Region bounds come from the same tile range, so a request that passes the tile limit can
        // still fail here if it straddles many region boundaries.
        int minimumRegionX = Math.floorDiv(minimumTileX, TerrainTileKey.REGION_SIZE_IN_TILES);
        int maximumRegionX = Math.floorDiv(maximumTileX, TerrainTileKey.REGION_SIZE_IN_TILES);
        int minimumRegionZ = Math.floorDiv(minimumTileZ, TerrainTileKey.REGION_SIZE_IN_TILES);
        int maximumRegionZ = Math.floorDiv(maximumTileZ, TerrainTileKey.REGION_SIZE_IN_TILES);
        long storageRegions = ((long) maximumRegionX - minimumRegionX + 1L)
                * ((long) maximumRegionZ - minimumRegionZ + 1L);
        if (storageRegions > MAX_STORAGE_REGIONS) {
            throw new IllegalArgumentException("region spans too many on-disk map regions: " + storageRegions);
        }
    }

    /**
     * Returns the block at the pixel's left edge, and an out-of-range pixel throws instead of
     * extrapolating.
     */
    public int blockXAt(int pixelX) {
        if (pixelX < 0 || pixelX >= widthPixels) {
            throw new IndexOutOfBoundsException(pixelX);
        }
        return minBlockX + pixelX * blocksPerPixel;
    }

    public int blockZAt(int pixelY) {
        if (pixelY < 0 || pixelY >= heightPixels) {
            throw new IndexOutOfBoundsException(pixelY);
        }
        return minBlockZ + pixelY * blocksPerPixel;
    }

    /**
     * With a stride above 1, the last pixel also covers further blocks beyond this one, but those
     * blocks are never sampled.
     */
    public int maxSampledBlockX() {
        return blockXAt(widthPixels - 1);
    }

    public int maxSampledBlockZ() {
        return blockZAt(heightPixels - 1);
    }
}
