/*
 * Steps through every chunk in the square of the given radius around a center chunk, nearest
 * first, one chunk per next() call, and wraps to the start after the last. Each radius gets one
 * sorted, unmodifiable offset list built on first use and cached in a static map shared by all
 * instances. configure keeps the cursor while center and radius are unchanged, and clear forces
 * the next configure to start again.
 */
package com.sytaza.cartographer.client.map.observer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Deterministic scheduler that cycles through the chunks around a center, nearest first. */
final class NearFirstChunkScheduler {
    static final int MAX_RADIUS_CHUNKS = 32;

    private static final Map<Integer, List<Offset>> OFFSETS_BY_RADIUS = new ConcurrentHashMap<>();
    /**
     * Squared distance, then square ring, then z, then x; (x, z) pairs are unique, so the order is
     * total. Radius 1 yields (0,0), then (0,-1), (-1,0), (1,0), (0,1), then the four corners.
     */
    private static final Comparator<Offset> NEAR_FIRST = Comparator
            .comparingLong(Offset::distanceSquared)
            .thenComparingInt(offset -> Math.max(Math.abs(offset.x()), Math.abs(offset.z())))
            .thenComparingInt(Offset::z)
            .thenComparingInt(Offset::x);

    private int centerChunkX;
    private int centerChunkZ;
    /**
     * -1 marks an unconfigured scheduler; clamped radii are never negative, so the first configure
     * after construction or clear always rebuilds.
     */
    private int radiusChunks = -1;
    private List<Offset> offsets = List.of();
    private int cursor;

    void configure(int centerChunkX, int centerChunkZ, int radiusChunks) {
        int boundedRadius = Math.clamp(radiusChunks, 0, MAX_RADIUS_CHUNKS);
        if (this.centerChunkX == centerChunkX
                && this.centerChunkZ == centerChunkZ
                && this.radiusChunks == boundedRadius) {
            return;
        }
        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        this.radiusChunks = boundedRadius;
        offsets = OFFSETS_BY_RADIUS.computeIfAbsent(boundedRadius, NearFirstChunkScheduler::buildOffsets);
        cursor = 0;
    }

    /**
     * Throws until configured; even radius 0 yields one offset, the center.
     */
    ScheduledChunk next() {
        if (offsets.isEmpty()) {
            throw new IllegalStateException("chunk scheduler has not been configured");
        }
        Offset offset = offsets.get(cursor++);
        // True on the call that hands out the final offset, after which the cursor wraps to 0.
        boolean completedPass = cursor >= offsets.size();
        if (completedPass) {
            cursor = 0;
        }
        return new ScheduledChunk(
                Math.addExact(centerChunkX, offset.x()),
                Math.addExact(centerChunkZ, offset.z()),
                completedPass);
    }

    void clear() {
        radiusChunks = -1;
        offsets = List.of();
        cursor = 0;
    }

    int radiusChunks() {
        return Math.max(0, radiusChunks);
    }

    int scheduledChunkCount() {
        return offsets.size();
    }

    int nextIndex() {
        return cursor;
    }

    private static List<Offset> buildOffsets(int radiusChunks) {
        // Radius 2 gives diameter 5 and 25 offsets.
        int diameter = Math.addExact(Math.multiplyExact(radiusChunks, 2), 1);
        ArrayList<Offset> result = new ArrayList<>(Math.multiplyExact(diameter, diameter));
        for (int z = -radiusChunks; z <= radiusChunks; z++) {
            for (int x = -radiusChunks; x <= radiusChunks; x++) {
                result.add(new Offset(x, z));
            }
        }
        result.sort(NEAR_FIRST);
        return List.copyOf(result);
    }

    record ScheduledChunk(int chunkX, int chunkZ, boolean completedPass) {}

    private record Offset(int x, int z) {
        long distanceSquared() {
            return (long) x * x + (long) z * z;
        }
    }
}
