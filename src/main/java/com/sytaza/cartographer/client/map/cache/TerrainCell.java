package com.sytaza.cartographer.client.map.cache;

/**
 * One explored column's color and surface height at block coordinates.
 */
public record TerrainCell(int blockX, int blockZ, int argb, int surfaceY) {
}
