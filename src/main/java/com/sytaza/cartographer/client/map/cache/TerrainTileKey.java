/*
 * Maps block coordinates to 64-block square tiles and groups tiles into 32-by-32 regions; floor
 * division puts negative coordinates in the tile below zero rather than rounding them toward zero.
 */
package com.sytaza.cartographer.client.map.cache;

/** Immutable key for a persisted 64×64 terrain cache tile. */
public record TerrainTileKey(int tileX, int tileZ) {
    public static final int TILE_SIZE = 64;
    public static final int REGION_SIZE_IN_TILES = 32;
    /**
     * Block -1 falls in tile -1 and block 64 falls in tile 1.
     */
    public static TerrainTileKey fromBlock(int blockX, int blockZ) {
        return new TerrainTileKey(Math.floorDiv(blockX, TILE_SIZE), Math.floorDiv(blockZ, TILE_SIZE));
    }
    public int minimumBlockX() {
        return Math.multiplyExact(tileX, TILE_SIZE);
    }
    public int minimumBlockZ() {
        return Math.multiplyExact(tileZ, TILE_SIZE);
    }
    public int regionX() {
        return Math.floorDiv(tileX, REGION_SIZE_IN_TILES);
    }
    public int regionZ() {
        return Math.floorDiv(tileZ, REGION_SIZE_IN_TILES);
    }
    public int localX(int blockX) {
        return Math.floorMod(blockX, TILE_SIZE);
    }
    public int localZ(int blockZ) {
        return Math.floorMod(blockZ, TILE_SIZE);
    }
    /**
     * Row-major index z*64+x: block (70, 3) in tile (1, 0) gives 3*64+6 = 198, and a block outside
     * this tile throws.
     */
    public int localIndex(int blockX, int blockZ) {
        TerrainTileKey actual = fromBlock(blockX, blockZ);
        if (!this.equals(actual)) {
            throw new IllegalArgumentException("Block " + blockX + "," + blockZ + " is in tile " + actual);
        }
        return localZ(blockZ) * TILE_SIZE + localX(blockX);
    }
}
