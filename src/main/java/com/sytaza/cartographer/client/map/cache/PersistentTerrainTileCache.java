/*
 * Keeps up to a fixed number of terrain tiles in memory. Tiles are loaded from a TerrainTileStore
 * on demand, and changed tiles are written back only when they are evicted, flushed, cleared or
 * closed. Every read or write of tile data goes through findOrLoad. It serves resident tiles from
 * an access-ordered map, otherwise loads from the store and quarantines tiles that fail to parse,
 * and creates an empty tile only for writes. Before a new tile is inserted, makeRoom evicts the
 * least recently used one, saving it first if dirty. Every method that calls ensureOpen throws
 * IllegalStateException after close.
 */
package com.sytaza.cartographer.client.map.cache;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Write-behind, memory-bounded owner of loaded terrain tiles. */
public final class PersistentTerrainTileCache implements Closeable {

    private final TerrainTileStore store;
    private final int maximumResidentTiles;
    /**
     * Access order is on, so each get or put moves that key to the end and iteration starts at the
     * least recently used tile, which makeRoom relies on for eviction.
     */
    private final LinkedHashMap<TerrainTileKey, Entry> entries = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * These running totals are reported by stats(), are never reset, and change only under the
     * cache lock.
     */
    private long memoryHits;
    private long diskLoads;
    private long diskMisses;
    private long diskWrites;
    private long evictions;
    private long quarantinedTiles;
    private boolean closed;

    public PersistentTerrainTileCache(final TerrainTileStore store, final int maximumResidentTiles) {
        this.store = Objects.requireNonNull(store, "store");
        // The accepted range is 1 to 16384 inclusive, so eviction always has at least one slot to
        // work with.
        if (maximumResidentTiles < 1 || maximumResidentTiles > 16384) {
            throw new IllegalArgumentException("maximumResidentTiles must be between 1 and 16384");
        }
        this.maximumResidentTiles = maximumResidentTiles;
    }

    public synchronized void record(final TerrainSample sample) throws IOException {
        recordIfChanged(sample);
    }

    public synchronized boolean recordIfChanged(final TerrainSample sample) throws IOException {
        ensureOpen();
        Objects.requireNonNull(sample, "sample");
        final TerrainTileKey key = TerrainTileKey.fromBlock(sample.blockX(), sample.blockZ());
        // The call passes createIfMissing as true, so the Optional is never empty here. A freshly
        // created tile starts clean, so a sample that changes nothing leaves it resident but never
        // saved.
        final Entry entry = findOrLoad(key, true).orElseThrow();
        final boolean changed = entry.tile.record(sample);
        // The OR keeps an already dirty tile dirty when this particular sample changes nothing.
        entry.dirty |= changed;
        return changed;
    }

    public synchronized void recordAll(final Collection<TerrainSample> samples) throws IOException {
        recordAllAndCountChanges(samples);
    }

    public synchronized int recordAllAndCountChanges(final Collection<TerrainSample> samples) throws IOException {
        ensureOpen();
        Objects.requireNonNull(samples, "samples");
        int changed = 0;
        for (final TerrainSample sample : samples) {
            // Samples before a null or failing one stay recorded; if that happens the method
            // throws and the partial count is not returned.
            if (recordIfChanged(Objects.requireNonNull(sample, "samples must not contain null"))) {
                changed++;
            }
        }
        return changed;
    }

    public synchronized Optional<TerrainCell> sampleAt(final int blockX, final int blockZ) throws IOException {
        ensureOpen();
        final TerrainTileKey key = TerrainTileKey.fromBlock(blockX, blockZ);
        // The call passes false, so a read never creates a tile; an absent tile and an unexplored
        // cell both give an empty result.
        final Optional<Entry> entry = findOrLoad(key, false);
        return entry.flatMap(value -> value.tile.sampleAt(blockX, blockZ));
    }

    public synchronized Optional<TerrainTile.Snapshot> snapshot(final TerrainTileKey key) throws IOException {
        ensureOpen();
        Objects.requireNonNull(key, "key");
        return findOrLoad(key, false).map(entry -> entry.tile.snapshot());
    }

    /** Installs an already validated tile without immediately rereading it from disk. */
    public synchronized void replace(final TerrainTile.Snapshot snapshot) throws IOException {
        ensureOpen();
        Objects.requireNonNull(snapshot, "snapshot");
        // The old copy is removed first so that put re-inserts the key at the most recently used
        // end. Room is made only for a new key, because overwriting does not grow the map.
        final Entry previous = entries.remove(snapshot.key());
        if (previous == null) {
            makeRoom();
        }
        // The entry is marked dirty so the installed state is saved at the next flush or eviction.
        entries.put(snapshot.key(), new Entry(TerrainTile.fromSnapshot(snapshot), true));
    }

    /** Deletes a tile from disk and removes a clean/dirty resident copy if present. */
    public synchronized boolean delete(final TerrainTileKey key) throws IOException {
        ensureOpen();
        Objects.requireNonNull(key, "key");
        // The resident copy is dropped without saving, so its pending changes are not written; the
        // result is whatever the store reports.
        entries.remove(key);
        return store.delete(key);
    }

    /** Returns resident tile keys without loading additional tiles from disk. */
    public synchronized Set<TerrainTileKey> residentKeysInRange(final int minimumTileX,
            final int maximumTileX,
            final int minimumTileZ,
            final int maximumTileZ) {
        ensureOpen();
        final Set<TerrainTileKey> result = new HashSet<>();
        for (final TerrainTileKey key : entries.keySet()) {
            // Bounds are inclusive: for x 0..2 and z -1..1, tile (2,-1) is included and (3,0) is
            // not.
            if (key.tileX() >= minimumTileX
                    && key.tileX() <= maximumTileX
                    && key.tileZ() >= minimumTileZ
                    && key.tileZ() <= maximumTileZ) {
                result.add(key);
            }
        }
        // Iterating keySet does not reorder the access-ordered map, and the returned set is an
        // unmodifiable copy.
        return Set.copyOf(result);
    }

    public synchronized void flush() throws IOException {
        ensureOpen();
        // Tiles stay resident and become clean after this loop.
        for (final Entry entry : entries.values()) {
            writeIfDirty(entry);
        }
    }

    /** Flushes dirty tiles and drops all resident tiles from memory. */
    public synchronized void clearMemory() throws IOException {
        flush();
        // The map is cleared only after flush returns, so if a save throws, nothing is dropped.
        entries.clear();
    }

    public synchronized int residentTileCount() {
        return entries.size();
    }

    public int maximumResidentTiles() {
        return maximumResidentTiles;
    }

    public TerrainTileStore store() {
        return store;
    }

    public synchronized Stats stats() {
        int dirty = 0;
        for (final Entry entry : entries.values()) {
            if (entry.dirty) {
                dirty++;
            }
        }
        return new Stats(entries.size(), dirty, memoryHits, diskLoads, diskMisses,
                diskWrites, evictions, quarantinedTiles);
    }

    @Override
    public synchronized void close() throws IOException {
        // A second close is a no-op rather than throwing like the other methods.
        if (closed) {
            return;
        }
        // If flush throws, closed stays false and the tiles stay resident, so close can be called
        // again.
        flush();
        entries.clear();
        closed = true;
    }

    private Optional<Entry> findOrLoad(final TerrainTileKey key, final boolean createIfMissing) throws IOException {
        // This get counts as an access, moving a hit to the most recently used end.
        final Entry cached = entries.get(key);
        if (cached != null) {
            memoryHits++;
            return Optional.of(cached);
        }

        Optional<TerrainTile.Snapshot> loaded;
        try {
            // An unsupported version is rethrown without quarantine, leaving the file in place. A
            // format error quarantines the tile and then treats it as missing, so it counts as
            // both quarantined and a miss.
            loaded = store.load(key);
        } catch (final TerrainTileStore.UnsupportedTileVersionException unsupportedVersion) {
            throw unsupportedVersion;
        } catch (final TerrainTileStore.TileFormatException corruptTile) {
            store.quarantine(key);
            quarantinedTiles++;
            loaded = Optional.empty();
        }

        if (loaded.isPresent()) {
            diskLoads++;
            // Room is made before the put so the size never exceeds the maximum: with a maximum of
            // 2 and two tiles resident, the least recently used one is evicted first.
            makeRoom();
            final Entry entry = new Entry(TerrainTile.fromSnapshot(loaded.orElseThrow()), false);
            entries.put(key, entry);
            return Optional.of(entry);
        }

        diskMisses++;
        if (!createIfMissing) {
            return Optional.empty();
        }
        makeRoom();
        final Entry entry = new Entry(new TerrainTile(key), false);
        entries.put(key, entry);
        return Optional.of(entry);
    }

    private void makeRoom() throws IOException {
        // With a maximum of 3 and 2 resident tiles this returns at once; eviction starts only when
        // the map is full.
        if (entries.size() < maximumResidentTiles) {
            return;
        }
        final Iterator<Map.Entry<TerrainTileKey, Entry>> iterator = entries.entrySet().iterator();
        // The map cannot be empty here because its size is at least the maximum, which is at least
        // 1.
        final Map.Entry<TerrainTileKey, Entry> eldest = iterator.next();
        // The tile is saved before it is removed; if save throws, it stays resident and dirty.
        writeIfDirty(eldest.getValue());
        iterator.remove();
        evictions++;
    }

    private void writeIfDirty(final Entry entry) throws IOException {
        if (!entry.dirty) {
            return;
        }
        store.save(entry.tile.snapshot());
        // The dirty flag is cleared only after save returns normally.
        entry.dirty = false;
        diskWrites++;
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Terrain tile cache is closed");
        }
    }

    private static final class Entry {
        private final TerrainTile tile;
        private boolean dirty;

        private Entry(final TerrainTile tile, final boolean dirty) {
            this.tile = tile;
            this.dirty = dirty;
        }
    }

    public record Stats(int residentTiles,
                        int dirtyTiles,
                        long memoryHits,
                        long diskLoads,
                        long diskMisses,
                        long diskWrites,
                        long evictions,
                        long quarantinedTiles) {
    }
}
