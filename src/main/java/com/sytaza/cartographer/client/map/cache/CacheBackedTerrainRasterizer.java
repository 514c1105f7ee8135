/*
 * Renders one rectangular viewport of terrain into a color array, a height array and an explored
 * bit set, reading only cached tiles. Every public overload ends in renderLevel, with the pyramid
 * overload first picking a level, preparing it and filtering out unusable tiles. renderLevel
 * paints every pixel with the style's unexplored color, then gathers tile keys from the on-disk
 * store and from resident memory and loads each snapshot into a dense grid. It then copies one
 * sample per pixel from that grid and brightens or darkens explored pixels by their slope. The
 * class holds only constants, and cancellation is polled per tile and per output row.
 */
package com.sytaza.cartographer.client.map.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Builds a viewport raster from the persistent terrain tile cache.
 *
 * <p>This class is stateless. It only reads tiles overlapping the requested world rectangle and applies slope
 * shading from the cached heights to improve terrain readability.</p>
 */
public final class CacheBackedTerrainRasterizer {
    /**
     * Sorts keys by tile Z and then tile X, so snapshots load in a deterministic row-major order.
     */
    private static final Comparator<TerrainTileKey> TILE_ORDER = Comparator
            .comparingInt(TerrainTileKey::tileZ)
            .thenComparingInt(TerrainTileKey::tileX);
    /**
     * The shade factor multiplies each RGB channel and is clamped to this range, so a pixel never
     * drops below 78 percent or rises above 118 percent of its base color.
     */
    private static final float MINIMUM_SHADE = 0.78F;
    private static final float MAXIMUM_SHADE = 1.18F;
    /**
     * Brightness change per block of height difference to the north and west neighbours.
     */
    private static final float SLOPE_SHADE_PER_BLOCK = 0.035F;

    /**
     * Paints unexplored pixels with the request's unknownArgb and renders at full resolution.
     */
    public TerrainRegionRaster render(
            PersistentTerrainTileCache cache,
            MapWorldIdentity identity,
            MapRegionRequest request,
            BooleanSupplier cancelled
    ) throws IOException {
        return render(cache, identity, request, TerrainRasterStyle.solid(request.unknownArgb()), cancelled);
    }

    public TerrainRegionRaster render(
            PersistentTerrainTileCache cache,
            MapWorldIdentity identity,
            MapRegionRequest request,
            TerrainRasterStyle style,
            BooleanSupplier cancelled
    ) throws IOException {
        // A span of 1 makes each source cell one block, and the work stats report level 0 with
        // every tile counted as usable.
        return renderLevel(cache, identity, request, style, 1, 0, key -> true, cancelled);
    }

    public TerrainRegionRaster render(TerrainTilePyramid pyramid, MapWorldIdentity identity, MapRegionRequest request,
                                      TerrainRasterStyle style, BooleanSupplier cancelled) throws IOException {
        Objects.requireNonNull(pyramid, "pyramid");
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(cancelled, "cancelled");
        // The level comes from the pixel stride, and prepare runs before that level's cache is
        // read; tiles that isTileUsable rejects are skipped and stay unexplored.
        int level = pyramid.levelFor(request.blocksPerPixel());
        int sourceCellSpan = pyramid.cellSpanBlocks(level);
        pyramid.prepare(request, level, cancelled);
        return renderLevel(pyramid.levelCache(level), identity, request, style, sourceCellSpan, level,
                key -> pyramid.isTileUsable(level, key), cancelled);
    }

    private TerrainRegionRaster renderLevel(PersistentTerrainTileCache cache, MapWorldIdentity identity,
                                            MapRegionRequest request, TerrainRasterStyle style, int sourceCellSpan,
                                            int lodLevel, TileUsability tileUsability,
                                            BooleanSupplier cancelled) throws IOException {
        Objects.requireNonNull(cache, "cache");
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(style, "style");
        Objects.requireNonNull(tileUsability, "tileUsability");
        Objects.requireNonNull(cancelled, "cancelled");
        // Because the span divides blocksPerPixel, each pixel step advances by exactly
        // blocksPerPixel / span source cells; for example, a stride of 8 accepts spans 1, 2, 4 and
        // 8 but rejects 3.
        if (sourceCellSpan < 1 || Math.floorMod(request.blocksPerPixel(), sourceCellSpan) != 0) {
            throw new IllegalArgumentException("source cell span must divide blocksPerPixel");
        }
        checkCancelled(cancelled);

        int width = request.widthPixels();
        int height = request.heightPixels();
        // multiplyExact throws ArithmeticException instead of wrapping, although the request
        // itself already caps the grid at 2048 by 2048.
        int pixelCount = Math.multiplyExact(width, height);
        int[] colors = new int[pixelCount];
        int[] heights = new int[pixelCount];
        BitSet explored = new BitSet(pixelCount);
        // The fill runs first, so any pixel with no loaded tile or an unexplored cell keeps the
        // style color.
        fillUnexplored(colors, request, style, cancelled);

        // floorDiv rounds toward negative infinity, so block -1 with a span of 2 maps to source
        // cell -1, not 0, and negative coordinates land in the right tile.
        int minimumSourceX = Math.floorDiv(request.minBlockX(), sourceCellSpan);
        int maximumSourceX = Math.floorDiv(request.maxSampledBlockX(), sourceCellSpan);
        int minimumSourceZ = Math.floorDiv(request.minBlockZ(), sourceCellSpan);
        int maximumSourceZ = Math.floorDiv(request.maxSampledBlockZ(), sourceCellSpan);
        int minimumTileX = Math.floorDiv(minimumSourceX, TerrainTileKey.TILE_SIZE);
        int maximumTileX = Math.floorDiv(maximumSourceX, TerrainTileKey.TILE_SIZE);
        int minimumTileZ = Math.floorDiv(minimumSourceZ, TerrainTileKey.TILE_SIZE);
        int maximumTileZ = Math.floorDiv(maximumSourceZ, TerrainTileKey.TILE_SIZE);

        // The union covers tiles present only on disk, tiles present only in memory, and tiles
        // present in both, with the set removing duplicates.
        Set<TerrainTileKey> existing = new HashSet<>(cache.store().listExistingKeys(
                minimumTileX, maximumTileX, minimumTileZ, maximumTileZ, cancelled));
        existing.addAll(cache.residentKeysInRange(minimumTileX, maximumTileX, minimumTileZ, maximumTileZ));
        List<TerrainTileKey> orderedKeys = new ArrayList<>(existing);
        orderedKeys.sort(TILE_ORDER);

        // Tile columns and rows are inclusive counts, so a range of -2 to 1 gives 4 columns.
        int tileColumns = Math.addExact(Math.subtractExact(maximumTileX, minimumTileX), 1);
        int tileRows = Math.addExact(Math.subtractExact(maximumTileZ, minimumTileZ), 1);
        LoadedTile[] loaded = new LoadedTile[Math.multiplyExact(tileColumns, tileRows)];
        int loadedTiles = 0;
        int enumeratedTiles = 0;
        for (TerrainTileKey key : orderedKeys) {
            checkCancelled(cancelled);
            // enumeratedTiles counts every usable key, including those whose snapshot comes back
            // empty, while loadedTiles counts only the snapshots placed in the grid.
            if (!tileUsability.usable(key)) {
                continue;
            }
            enumeratedTiles++;
            Optional<TerrainTile.Snapshot> optionalSnapshot = cache.snapshot(key);
            if (optionalSnapshot.isEmpty()) {
                continue;
            }
            TerrainTile.Snapshot snapshot = optionalSnapshot.orElseThrow();
            // A snapshot that reports a different key is treated as corrupt data, and the whole
            // render fails with an IOException.
            if (!snapshot.key().equals(key)) {
                throw new IOException("Terrain tile snapshot key changed from " + key + " to " + snapshot.key());
            }
            // The slot is row-major from the grid's minimum corner; with minimum tile X -2 and Z 3
            // and 4 columns, key (X 0, Z 4) goes to slot (4-3)*4 + 0-(-2) = 6.
            int slot = (key.tileZ() - minimumTileZ) * tileColumns + key.tileX() - minimumTileX;
            loaded[slot] = new LoadedTile(snapshot.colors(), snapshot.heights(), snapshot.explored());
            loadedTiles++;
        }

        copySamples(request, sourceCellSpan, minimumTileX, minimumTileZ, tileColumns, loaded,
                colors, heights, explored, cancelled);
        // Shading must follow copySamples, because it reads the heights and explored bits that
        // copySamples writes.
        applySlopeShading(colors, heights, explored, request, cancelled);
        // The explored count is computed once and used both as the raster's count and in its work
        // stats.
        int exploredCount = explored.cardinality();
        return new TerrainRegionRaster(identity, request, colors, heights, explored, exploredCount,
                new TerrainRegionRaster.WorkStats(enumeratedTiles, loadedTiles, exploredCount, lodLevel));
    }

    /**
     * Uses the same top-left-sample formula as the request's blockXAt and blockZAt, and also
     * passes the stride so the style can vary its color by position and scale.
     */
    private static void fillUnexplored(int[] output, MapRegionRequest request, TerrainRasterStyle style,
                                       BooleanSupplier cancelled) {
        int width = request.widthPixels();
        int blocksPerPixel = request.blocksPerPixel();
        for (int y = 0; y < request.heightPixels(); y++) {
            checkCancelled(cancelled);
            int blockZ = request.minBlockZ() + y * blocksPerPixel;
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int blockX = request.minBlockX() + x * blocksPerPixel;
                output[row + x] = style.unexploredColorAt(blockX, blockZ, blocksPerPixel);
            }
        }
    }

    /**
     * Maps each pixel's sampled block to a source cell, then to a tile and a row-major local index
     * within that tile; pixels whose tile is missing or whose cell is unexplored are left
     * untouched.
     */
    private static void copySamples(
            MapRegionRequest request,
            int sourceCellSpan,
            int minimumTileX,
            int minimumTileZ,
            int tileColumns,
            LoadedTile[] loaded,
            int[] outputColors,
            int[] outputHeights,
            BitSet outputExplored,
            BooleanSupplier cancelled
    ) {
        int width = request.widthPixels();
        for (int y = 0; y < request.heightPixels(); y++) {
            checkCancelled(cancelled);
            // Z-dependent values are computed once per output row and reused for every column.
            int blockZ = request.blockZAt(y);
            int sourceZ = Math.floorDiv(blockZ, sourceCellSpan);
            int tileZ = Math.floorDiv(sourceZ, TerrainTileKey.TILE_SIZE);
            int localZ = Math.floorMod(sourceZ, TerrainTileKey.TILE_SIZE);
            int tileRow = (tileZ - minimumTileZ) * tileColumns;
            int localRow = localZ * TerrainTileKey.TILE_SIZE;
            int outputRow = y * width;
            for (int x = 0; x < width; x++) {
                int blockX = request.blockXAt(x);
                int sourceX = Math.floorDiv(blockX, sourceCellSpan);
                int tileX = Math.floorDiv(sourceX, TerrainTileKey.TILE_SIZE);
                // The index always stays within the grid, because the tile range was derived from
                // the same minimum and last-sampled blocks.
                LoadedTile tile = loaded[tileRow + tileX - minimumTileX];
                if (tile == null) {
                    continue;
                }
                int localIndex = localRow + Math.floorMod(sourceX, TerrainTileKey.TILE_SIZE);
                if (!tile.explored().get(localIndex)) {
                    continue;
                }
                int outputIndex = outputRow + x;
                outputColors[outputIndex] = tile.colors()[localIndex];
                // Heights are widened from the tile's short values to int.
                outputHeights[outputIndex] = tile.heights()[localIndex];
                outputExplored.set(outputIndex);
            }
        }
    }

    /**
     * Compares each explored pixel with its north and west neighbours; a neighbour that is off the
     * edge or unexplored falls back to the pixel's own height and adds no slope. Only colors
     * change, so shading one pixel never affects its neighbours' inputs.
     */
    private static void applySlopeShading(int[] colors, int[] heights, BitSet explored, MapRegionRequest request,
                                          BooleanSupplier cancelled) {
        int width = request.widthPixels();
        int blocksPerPixel = request.blocksPerPixel();
        for (int y = 0; y < request.heightPixels(); y++) {
            checkCancelled(cancelled);
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int index = row + x;
                if (!explored.get(index)) {
                    continue;
                }
                int height = heights[index];
                int north = y > 0 && explored.get(index - width) ? heights[index - width] : height;
                int west = x > 0 && explored.get(index - 1) ? heights[index - 1] : height;
                // Dividing by the stride gives a per-block slope; height 70 with north 66 and west
                // 68 at a stride of 2 gives (4+2)/2 = 3, so the shade is 1 + 3*0.035 = 1.105. A
                // slope of 10 would reach 1.35 and clamp to 1.18.
                float slope = ((height - north) + (height - west)) / (float) blocksPerPixel;
                float shade = Math.clamp(1.0F + slope * SLOPE_SHADE_PER_BLOCK, MINIMUM_SHADE, MAXIMUM_SHADE);
                colors[index] = shade(colors[index], shade);
            }
        }
    }

    /**
     * Alpha passes through unchanged, and each channel is rounded and capped at 255; for example,
     * 230 * 1.18 = 271.4 becomes 255. No lower bound is needed, because the factor is at least
     * 0.78.
     */
    private static int shade(int argb, float factor) {
        int alpha = argb >>> 24;
        int red = Math.min(255, Math.round(((argb >>> 16) & 0xFF) * factor));
        int green = Math.min(255, Math.round(((argb >>> 8) & 0xFF) * factor));
        int blue = Math.min(255, Math.round((argb & 0xFF) * factor));
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * The unchecked exception abandons the partially built arrays, and no raster is returned.
     */
    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) {
            throw new CancellationException("Terrain raster request was cancelled");
        }
    }

    /**
     * Holds the snapshot's arrays as returned; no copy is made here.
     */
    private record LoadedTile(int[] colors, short[] heights, BitSet explored) {
    }

    /**
     * Unlike Predicate, this lets the pyramid's usability check throw IOException.
     */
    @FunctionalInterface
    private interface TileUsability {
        boolean usable(TerrainTileKey key) throws IOException;
    }
}
