/*
 * Keeps three tile caches for one map layer: level zero holds recorded terrain samples, and each
 * cell of levels 1 and 2 averages a 2×2 group of cells from the level below. Recording samples
 * resets tiles with a stale style, stores the samples, marks those tiles current and then
 * revalidates their ancestors. Preparing a request builds missing LOD tiles bottom-up within a
 * bounded tile range. Each derived tile keeps a hash of its four sources in its timestamp field,
 * so it is rebuilt only when that hash differs. Flushing, clearing and closing walk the levels
 * from the top down and throw the first I/O failure, with later ones attached as suppressed.
 */
package com.sytaza.cartographer.client.map.cache;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/// Coordinates level-zero authored terrain with derived 128- and 256-block levels.
///
/// Levels 1 and 2 are caches derived from level zero. Missing LOD tiles are
/// built when a request is prepared; when new samples enter level zero, the
/// LOD tiles above the touched tiles are deleted or rebuilt when the
/// dependency signature of their sources changes.
public final class TerrainTilePyramid implements Closeable {
    public static final int MAX_LEVEL = 2;
    /**
     * Resident tile limit for each of the two LOD caches; level zero uses the limit the caller
     * passes in.
     */
    private static final int DEFAULT_LOD_RESIDENT_TILES = 128;
    /**
     * Path segment under the dimension directory; the LOD stores below it are also split by
     * fingerprint key, so a different fingerprint gets its own derived tiles while level zero
     * stays shared.
     */
    private static final String LOD_DIRECTORY_VERSION = "lod-v1";
    /**
     * 64-bit FNV-1a offset basis and prime, used by mix to hash dependency signatures.
     */
    private static final long FNV_OFFSET_BASIS = 0xCBF29CE484222325L;
    private static final long FNV_PRIME = 0x100000001B3L;

    /**
     * Indexed by level: element 0 is the base cache and elements 1 and 2 are the LOD caches.
     */
    private final List<PersistentTerrainTileCache> levels;
    private final ResourcePackFingerprint resourceFingerprint;
    /**
     * Tracks whether each level-zero tile was built under the current fingerprint; level-zero
     * tiles that are not current count as absent when LOD tiles are derived.
     */
    private final TerrainTileStyleIndex styleIndex;

    public TerrainTilePyramid(Path mapsRoot, MapWorldIdentity identity, int baseResidentTiles) {
        // Uses the default fingerprint; the next constructor also defaults the layer to the
        // surface.
        this(mapsRoot, identity, ResourcePackFingerprint.DEFAULT, baseResidentTiles);
    }

    public TerrainTilePyramid(
            Path mapsRoot,
            MapWorldIdentity identity,
            ResourcePackFingerprint resourceFingerprint,
            int baseResidentTiles
    ) {
        this(mapsRoot, identity, resourceFingerprint, TerrainMapLayer.SURFACE, baseResidentTiles);
    }

    public TerrainTilePyramid(
            Path mapsRoot,
            MapWorldIdentity identity,
            ResourcePackFingerprint resourceFingerprint,
            TerrainMapLayer layer,
            int baseResidentTiles
    ) {
        Objects.requireNonNull(mapsRoot, "mapsRoot");
        Objects.requireNonNull(identity, "identity");
        this.resourceFingerprint = Objects.requireNonNull(resourceFingerprint, "resourceFingerprint");
        Objects.requireNonNull(layer, "layer");
        // The layer picks a subdirectory of the world's storage directory, and level zero and the
        // style index are stored directly in it.
        Path dimensionDirectory = layer.resolveDirectory(identity.resolveStorageDirectory(mapsRoot));
        styleIndex = new TerrainTileStyleIndex(dimensionDirectory);
        var created = new ArrayList<PersistentTerrainTileCache>(MAX_LEVEL + 1);
        created.add(new PersistentTerrainTileCache(new TerrainTileStore(dimensionDirectory), baseResidentTiles));
        for (int level = 1; level <= MAX_LEVEL; level++) {
            Path levelDirectory = dimensionDirectory.resolve(LOD_DIRECTORY_VERSION)
                    .resolve("f." + resourceFingerprint.storageKey()).resolve("l." + level);
            created.add(new PersistentTerrainTileCache(
                    new TerrainTileStore(levelDirectory),
                    DEFAULT_LOD_RESIDENT_TILES));
        }
        // Immutable copy, so the mapping from level to cache cannot change after construction.
        levels = List.copyOf(created);
    }

    /**
     * Returns how many samples changed a level-zero cell; an empty collection touches nothing and
     * returns 0.
     */
    public int recordAllAndCountChanges(Collection<TerrainSample> samples) throws IOException {
        Objects.requireNonNull(samples, "samples");
        PersistentTerrainTileCache base = levelCache(0);
        var checkedSamples = new ArrayList<TerrainSample>(samples.size());
        var touchedTiles = new HashSet<TerrainTileKey>();
        // Every element is null-checked in this first pass, so a null fails before any tile is
        // reset or recorded.
        for (TerrainSample sample : samples) {
            TerrainSample checked = Objects.requireNonNull(sample, "samples must not contain null");
            checkedSamples.add(checked);
            touchedTiles.add(TerrainTileKey.fromBlock(checked.blockX(), checked.blockZ()));
        }

        // Tiles whose style is not current for the resource fingerprint are
        // reset to an empty tile before the new samples are recorded.
        for (TerrainTileKey touched : touchedTiles) {
            if (!styleIndex.isCurrent(touched, resourceFingerprint)) {
                base.delete(touched);
                // The stored copy is deleted and a fresh empty snapshot is installed, so the new
                // samples land on a blank tile instead of on stale colors.
                base.replace(new TerrainTile(touched).snapshot());
            }
        }
        int changedCells = 0;
        for (TerrainSample checked : checkedSamples) {
            if (base.recordIfChanged(checked)) {
                changedCells++;
            }
        }
        // Tiles are marked only after all samples are recorded, so a failure while recording
        // leaves a tile stale and it is reset again on the next call. Marking must also come
        // before the revalidation below, because sourceSnapshot treats stale level-zero tiles as
        // missing.
        for (TerrainTileKey touched : touchedTiles) {
            styleIndex.markCurrent(touched, resourceFingerprint);
        }

        // Revalidate the parent chain of each touched tile, one parent per level.
        Set<TerrainTileKey> sourceTiles = touchedTiles;
        for (int level = 1; level <= MAX_LEVEL && !sourceTiles.isEmpty(); level++) {
            Set<TerrainTileKey> targets = new HashSet<>();
            for (TerrainTileKey source : sourceTiles) {
                targets.add(parentKey(source));
            }
            for (TerrainTileKey target : targets) {
                // validateExisting is true, so existing parents are checked against their
                // signature, and the supplier never cancels, so a recording is never abandoned
                // halfway. At level 2 the call also re-checks all four level-1 children. Touched
                // tiles (4,7) and (5,6) share the level-1 parent (2,3), which is revalidated once.
                ensureTile(level, target, () -> false, true);
            }
            sourceTiles = targets;
        }
        return changedCells;
    }

    public void initialize() throws IOException {
        styleIndex.legacyBaseline(resourceFingerprint);
    }

    /**
     * Picks the coarsest level whose cell span evenly divides the spacing: 6 has one trailing
     * zero, giving level 1; 12 has two, giving level 2; 16 is capped at 2.
     */
    public int levelFor(int blocksPerPixel) {
        if (blocksPerPixel < 1) {
            throw new IllegalArgumentException("blocksPerPixel must be positive");
        }
        return Math.min(MAX_LEVEL, Integer.numberOfTrailingZeros(blocksPerPixel));
    }

    /**
     * Blocks per cell side are 1, 2 or 4, so one 64-cell tile covers 64, 128 or 256 blocks.
     */
    public int cellSpanBlocks(int level) {
        checkLevel(level);
        return 1 << level;
    }

    /** Ensures every derivative level needed to service [request] at its declared quality exists. */
    public void prepare(MapRegionRequest request, int level, BooleanSupplier cancelled) throws IOException {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(cancelled, "cancelled");
        checkLevel(level);
        if (level == 0) {
            return;
        }
        int span = cellSpanBlocks(level);
        if (Math.floorMod(request.blocksPerPixel(), span) != 0) {
            throw new IllegalArgumentException("LOD cell span must divide request sampling spacing");
        }
        // Block bounds become cell indices at this span and then tile indices. At level 1,
        // minBlockX -10 gives cell -5 and tile -1, and maxSampledBlockX 300 gives cell 150 and
        // tile 2, which is four tile columns.
        int minimumCellX = Math.floorDiv(request.minBlockX(), span);
        int maximumCellX = Math.floorDiv(request.maxSampledBlockX(), span);
        int minimumCellZ = Math.floorDiv(request.minBlockZ(), span);
        int maximumCellZ = Math.floorDiv(request.maxSampledBlockZ(), span);
        int minimumTileX = Math.floorDiv(minimumCellX, TerrainTileKey.TILE_SIZE);
        int maximumTileX = Math.floorDiv(maximumCellX, TerrainTileKey.TILE_SIZE);
        int minimumTileZ = Math.floorDiv(minimumCellZ, TerrainTileKey.TILE_SIZE);
        int maximumTileZ = Math.floorDiv(maximumCellZ, TerrainTileKey.TILE_SIZE);
        // Computed as a long so that the product of the two extents cannot overflow an int.
        long tileCount = ((long) maximumTileX - minimumTileX + 1L)
                * ((long) maximumTileZ - minimumTileZ + 1L);

        // Requests larger than 33×33 tiles at this level are rejected.
        if (tileCount > 33L * 33L) {
            throw new IllegalArgumentException("LOD preparation exceeds the bounded tile limit");
        }

        Set<TerrainTileKey> candidates = existingKeys(
                level, minimumTileX, maximumTileX, minimumTileZ, maximumTileZ, cancelled);
        // Every tile in range already exists at this level.
        if (candidates.size() == tileCount) {
            return;
        }

        // The level below is prepared first, recursively, so level-1 tiles exist before level-2
        // tiles are averaged from them. The same request is valid there because the smaller span
        // also divides its spacing.
        if (level > 1) {
            prepare(request, level - 1, cancelled);
        }

        // Parents of existing source tiles cover targets that are still
        // missing. Filtering keeps parents at coordinate boundaries from being
        // built outside the requested range.
        int sourceLevel = level - 1;
        // Each target tile has four sources one level down, at twice its coordinates plus 0 or 1,
        // so target tiles 3 to 5 map to source tiles 6 to 11. The exact arithmetic throws instead
        // of wrapping.
        int minimumSourceTileX = Math.multiplyExact(minimumTileX, 2);
        int maximumSourceTileX = Math.addExact(Math.multiplyExact(maximumTileX, 2), 1);
        int minimumSourceTileZ = Math.multiplyExact(minimumTileZ, 2);
        int maximumSourceTileZ = Math.addExact(Math.multiplyExact(maximumTileZ, 2), 1);
        for (TerrainTileKey source : existingKeys(
                sourceLevel, minimumSourceTileX, maximumSourceTileX,
                minimumSourceTileZ, maximumSourceTileZ, cancelled)) {
            // Parents of present sources are the targets that can have content; ensureTile builds
            // nothing for a target whose sources are all absent.
            candidates.add(parentKey(source));
        }

        for (TerrainTileKey candidate : candidates) {
            checkCancelled(cancelled);
            if (candidate.tileX() < minimumTileX || candidate.tileX() > maximumTileX
                    || candidate.tileZ() < minimumTileZ || candidate.tileZ() > maximumTileZ) {
                continue;
            }
            // Because validateExisting is false, tiles already present at this level are kept as
            // they are and only missing ones are built.
            ensureTile(level, candidate, cancelled, false);
        }
    }

    /**
     * Unions the keys the store lists for the range with the keys resident in the cache, so a tile
     * counts as existing when found in either place.
     */
    private Set<TerrainTileKey> existingKeys(
            int level,
            int minimumTileX,
            int maximumTileX,
            int minimumTileZ,
            int maximumTileZ,
            BooleanSupplier cancelled
    ) throws IOException {
        PersistentTerrainTileCache cache = levelCache(level);
        Set<TerrainTileKey> result = new HashSet<>(cache.store().listExistingKeys(
                minimumTileX, maximumTileX, minimumTileZ, maximumTileZ, cancelled));
        result.addAll(cache.residentKeysInRange(minimumTileX, maximumTileX, minimumTileZ, maximumTileZ));
        return result;
    }

    /**
     * Sums each counter over all three levels; addExact throws ArithmeticException on overflow
     * instead of wrapping.
     */
    public PersistentTerrainTileCache.Stats stats() {
        int resident = 0;
        int dirty = 0;
        long memoryHits = 0;
        long diskLoads = 0;
        long diskMisses = 0;
        long diskWrites = 0;
        long evictions = 0;
        long quarantined = 0;
        for (var cache : levels) {
            PersistentTerrainTileCache.Stats stats = cache.stats();
            resident = Math.addExact(resident, stats.residentTiles());
            dirty = Math.addExact(dirty, stats.dirtyTiles());
            memoryHits = Math.addExact(memoryHits, stats.memoryHits());
            diskLoads = Math.addExact(diskLoads, stats.diskLoads());
            diskMisses = Math.addExact(diskMisses, stats.diskMisses());
            diskWrites = Math.addExact(diskWrites, stats.diskWrites());
            evictions = Math.addExact(evictions, stats.evictions());
            quarantined = Math.addExact(quarantined, stats.quarantinedTiles());
        }
        return new PersistentTerrainTileCache.Stats(resident, dirty, memoryHits, diskLoads, diskMisses,
                diskWrites, evictions, quarantined);
    }

    /**
     * Every level is attempted even after one fails; at the end the first IOException is thrown,
     * carrying any later ones as suppressed.
     */
    public void flush() throws IOException {
        IOException failure = null;
        // Flush from the highest level down to level zero.
        for (int level = MAX_LEVEL; level >= 0; level--) {
            try {
                levels.get(level).flush();
            } catch (IOException exception) {
                if (failure == null) {
                    failure = exception;
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Uses the same top-down order and error collection as flush.
     */
    public void clearMemory() throws IOException {
        IOException failure = null;
        for (int level = MAX_LEVEL; level >= 0; level--) {
            try {
                levels.get(level).clearMemory();
            } catch (IOException exception) {
                if (failure == null) {
                    failure = exception;
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Closes every level from the top down even when one fails, collecting errors as flush does.
     */
    @Override
    public void close() throws IOException {
        IOException failure = null;
        for (int level = MAX_LEVEL; level >= 0; level--) {
            try {
                levels.get(level).close();
            } catch (IOException exception) {
                if (failure == null) {
                    failure = exception;
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Throws IllegalArgumentException for a level outside 0 to MAX_LEVEL.
     */
    PersistentTerrainTileCache levelCache(int level) {
        checkLevel(level);
        return levels.get(level);
    }

    /**
     * LOD tiles are always usable; a level-zero tile is usable only when the style index records
     * it as current for this fingerprint.
     */
    boolean isTileUsable(int level, TerrainTileKey key) throws IOException {
        checkLevel(level);
        Objects.requireNonNull(key, "key");
        return level > 0 || styleIndex.isCurrent(key, resourceFingerprint);
    }

    /**
     * Returns true when the target was rebuilt or deleted; at level zero it only reports whether a
     * tile is present.
     */
    private boolean ensureTile(
            int level,
            TerrainTileKey targetKey,
            BooleanSupplier cancelled,
            boolean validateExisting
    ) throws IOException {
        checkCancelled(cancelled);
        if (level <= 0) {
            return levelCache(0).snapshot(targetKey).isPresent();
        }

        PersistentTerrainTileCache targetCache = levelCache(level);
        Optional<TerrainTile.Snapshot> existing = targetCache.snapshot(targetKey);
        // When validateExisting is false, as in prepare, an existing tile is accepted without
        // inspecting its sources.
        if (!validateExisting && existing.isPresent()) {
            return false;
        }

        int sourceLevel = level - 1;
        // The source slot index is sourceZ*2+sourceX. For target (3,-1), slot 0 is (6,-2), slot 1
        // is (7,-2), slot 2 is (6,-1) and slot 3 is (7,-1).
        int firstSourceTileX = Math.multiplyExact(targetKey.tileX(), 2);
        int firstSourceTileZ = Math.multiplyExact(targetKey.tileZ(), 2);
        @SuppressWarnings("unchecked")
        Optional<TerrainTile.Snapshot>[] sources = new Optional[4];
        boolean anySource = false;
        for (int sourceZ = 0; sourceZ < 2; sourceZ++) {
            for (int sourceX = 0; sourceX < 2; sourceX++) {
                checkCancelled(cancelled);
                TerrainTileKey sourceKey = new TerrainTileKey(
                        Math.addExact(firstSourceTileX, sourceX),
                        Math.addExact(firstSourceTileZ, sourceZ));
                if (sourceLevel > 0) {
                    // At level 2, each level-1 child is brought up to date first, so the timestamp
                    // it feeds into this tile's signature is current.
                    ensureTile(sourceLevel, sourceKey, cancelled, validateExisting);
                }
                Optional<TerrainTile.Snapshot> snapshot = sourceSnapshot(sourceLevel, sourceKey);
                sources[sourceZ * 2 + sourceX] = snapshot;
                anySource |= snapshot.isPresent();
            }
        }
        // With no usable source, an existing target is deleted so the LOD stops showing terrain
        // that level zero no longer backs, and true reports that change.
        if (!anySource) {
            if (existing.isPresent()) {
                targetCache.delete(targetKey);
                return true;
            }
            return false;
        }
        long signature = dependencySignature(level, targetKey, sources);
        // A derived tile's stored timestamp holds its signature, so equality means no source
        // changed in presence, timestamp or explored count, and the tile is kept.
        if (existing.isPresent() && existing.orElseThrow().updatedAtEpochMillis() == signature) {
            return false;
        }
        targetCache.replace(buildDerivedTile(targetKey, sources, signature, cancelled));
        return true;
    }

    private Optional<TerrainTile.Snapshot> sourceSnapshot(int level, TerrainTileKey key) throws IOException {
        if (!isTileUsable(level, key)) {
            return Optional.empty();
        }
        return levelCache(level).snapshot(key);
    }

    /**
     * Halves resolution: target cell (x,z) averages source cells 2x..2x+1 by 2z..2z+1 of the
     * 128-cell square that the four sources form. Unexplored or missing source cells are left out
     * of the average.
     */
    private static TerrainTile.Snapshot buildDerivedTile(
            TerrainTileKey targetKey,
            Optional<TerrainTile.Snapshot>[] sources,
            long signature,
            BooleanSupplier cancelled
    ) {
        var colors = new int[TerrainTileKey.TILE_SIZE * TerrainTileKey.TILE_SIZE];
        var heights = new short[TerrainTileKey.TILE_SIZE * TerrainTileKey.TILE_SIZE];
        var explored = new BitSet(TerrainTileKey.TILE_SIZE * TerrainTileKey.TILE_SIZE);
        var planes = new SourcePlanes[4];
        for (int index = 0; index < sources.length; index++) {
            if (sources[index].isPresent()) {
                TerrainTile.Snapshot snapshot = sources[index].orElseThrow();
                planes[index] = new SourcePlanes(snapshot.colors(), snapshot.heights(), snapshot.explored());
            }
        }

        for (int targetZ = 0; targetZ < TerrainTileKey.TILE_SIZE; targetZ++) {
            checkCancelled(cancelled);
            for (int targetX = 0; targetX < TerrainTileKey.TILE_SIZE; targetX++) {
                long alpha = 0;
                long red = 0;
                long green = 0;
                long blue = 0;
                long height = 0;
                int count = 0;
                for (int dz = 0; dz < 2; dz++) {
                    int sourceLocalZ = targetZ * 2 + dz;
                    // Source coordinates 0..127 split into a quadrant and a local index: target x
                    // 40 reads source x 80 and 81, which are quadrant 1, local 16 and 17.
                    int quadrantZ = sourceLocalZ / TerrainTileKey.TILE_SIZE;
                    int localZ = sourceLocalZ % TerrainTileKey.TILE_SIZE;
                    for (int dx = 0; dx < 2; dx++) {
                        int sourceLocalX = targetX * 2 + dx;
                        int quadrantX = sourceLocalX / TerrainTileKey.TILE_SIZE;
                        int localX = sourceLocalX % TerrainTileKey.TILE_SIZE;
                        SourcePlanes source = planes[quadrantZ * 2 + quadrantX];
                        if (source == null) {
                            continue;
                        }
                        int sourceIndex = localZ * TerrainTileKey.TILE_SIZE + localX;
                        if (!source.explored().get(sourceIndex)) {
                            continue;
                        }
                        int color = source.colors()[sourceIndex];
                        // The unsigned shift keeps alpha in 0..255 even when the color's top bit
                        // makes the int negative.
                        alpha += color >>> 24;
                        red += (color >>> 16) & 0xFF;
                        green += (color >>> 8) & 0xFF;
                        blue += color & 0xFF;
                        height += source.heights()[sourceIndex];
                        count++;
                    }
                }
                // A target with no explored sources stays unexplored, with zero color and height.
                if (count == 0) {
                    continue;
                }
                int targetIndex = targetZ * TerrainTileKey.TILE_SIZE + targetX;
                // Each ARGB channel is averaged separately and rounded half up: alphas 255, 255
                // and 0 give (510 + 1) / 3 = 170.
                colors[targetIndex] = (roundedChannel(alpha, count) << 24)
                        | (roundedChannel(red, count) << 16)
                        | (roundedChannel(green, count) << 8)
                        | roundedChannel(blue, count);
                // Math.round rounds halves upward: heights 10 and 11 give 11, and heights -11 and
                // -10 give -10.
                heights[targetIndex] = (short) Math.round((double) height / count);
                explored.set(targetIndex);
            }
        }
        // The signature goes in the timestamp slot, where ensureTile compares against it later.
        return new TerrainTile.Snapshot(targetKey, colors, heights, explored, signature);
    }

    // Deterministic, positive and nonzero validator, stored as the derived
    // tile's timestamp and compared against it on revalidation.
    private static long dependencySignature(
            int level,
            TerrainTileKey targetKey,
            Optional<TerrainTile.Snapshot>[] sources
    ) {
        long hash = FNV_OFFSET_BASIS;
        hash = mix(hash, level);
        hash = mix(hash, targetKey.tileX());
        hash = mix(hash, targetKey.tileZ());
        for (int index = 0; index < sources.length; index++) {
            // Mixing in the slot index and a presence flag keeps a source in another quadrant, or
            // an absent one, from hashing the same as a different layout.
            hash = mix(hash, index);
            if (sources[index].isEmpty()) {
                hash = mix(hash, 0L);
                continue;
            }
            TerrainTile.Snapshot snapshot = sources[index].orElseThrow();
            hash = mix(hash, 1L);
            // For level-1 sources this timestamp is their own signature, so rebuilding a child
            // changes the signature of its parent.
            hash = mix(hash, snapshot.updatedAtEpochMillis());
            hash = mix(hash, snapshot.exploredCellCount());
        }
        // Clearing the sign bit makes the value non-negative, and a zero result becomes 1.
        long positive = hash & Long.MAX_VALUE;
        return positive == 0 ? 1L : positive;
    }

    /**
     * XOR then multiply, as in an FNV-1a step, with the multiplication wrapping modulo 2^64.
     */
    private static long mix(long hash, long value) {
        return (hash ^ value) * FNV_PRIME;
    }

    /**
     * Adds half the count before dividing so results round half up: a sum of 5 over 2 cells gives
     * 3. Sums here are never negative.
     */
    private static int roundedChannel(long sum, int count) {
        return (int) ((sum + (count / 2L)) / count);
    }

    /**
     * Floor division keeps negative children paired: children -2 and -1 share parent -1, while 0
     * and 1 share parent 0.
     */
    private static TerrainTileKey parentKey(TerrainTileKey child) {
        return new TerrainTileKey(
                Math.floorDiv(child.tileX(), 2),
                Math.floorDiv(child.tileZ(), 2));
    }

    private static void checkLevel(int level) {
        if (level < 0 || level > MAX_LEVEL) {
            throw new IllegalArgumentException("LOD level must be between 0 and " + MAX_LEVEL);
        }
    }

    /**
     * CancellationException is unchecked, so it passes through the IOException signatures up to
     * the caller of prepare.
     */
    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) {
            throw new CancellationException("Terrain LOD preparation was cancelled");
        }
    }

    /**
     * Arrays use the same row-major z*64+x layout as TerrainTileKey.localIndex, with one entry per
     * present source quadrant.
     */
    private record SourcePlanes(int[] colors, short[] heights, BitSet explored) {}
}
