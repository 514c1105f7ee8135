/*
 * Samples cave floors around the player for a cave layer and hands them to a batch sink chunk by
 * chunk, within a per-tick budget. Each tick first drains acknowledgements and retries held-back
 * batches. It observes new chunks only once nothing is pending and the tracker has submission
 * capacity. The near-first scheduler supplies chunk positions and is cleared whenever the level,
 * world identity, resource packs or layer change. Each loaded chunk yields 256 column samples and
 * a content fingerprint; the tracker skips batches whose fingerprint it already accepted, and
 * backpressure ends the tick. Counters accumulate on the instance and are read back through stats.
 */
package com.sytaza.cartographer.client.map.observer;

import com.sytaza.cartographer.client.map.cache.MapWorldIdentity;
import com.sytaza.cartographer.client.map.cache.ResourcePackFingerprint;
import com.sytaza.cartographer.client.map.cache.TerrainMapLayer;
import com.sytaza.cartographer.client.map.cache.TerrainSample;
import com.sytaza.cartographer.client.map.cache.TerrainSampleBatch;
import com.sytaza.cartographer.client.map.cache.TerrainSampleBatchSink;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.MapColor;

/** Budgeted, backpressure-aware sampler for the current loaded-chunk cave passage. */
public final class LoadedCaveObserver {
    public static final int MAX_CHUNKS_PER_TICK = 8;

    private static final int CHUNK_SIZE = 16;
    /**
     * These are the 64-bit FNV-1a offset basis and prime, which mix uses to fingerprint a chunk's
     * samples.
     */
    private static final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;
    /**
     * Mixed into the fingerprint in place of a floor Y and colour for any column with no passage.
     */
    private static final long ABSENT = 0x6A09E667F3BCC909L;

    private final TerrainSampleBatchSink sink;
    private final TerrainObservationTracker tracker = new TerrainObservationTracker(4096 * 4, 4);
    private final NearFirstChunkScheduler scheduler = new NearFirstChunkScheduler();
    /**
     * A single mutable position that samplePassage reuses for every block lookup.
     */
    private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();

    /**
     * The context the scheduler's current order was built for; a change in any of these clears the
     * scheduler.
     */
    private ClientLevel scheduledLevel;
    private MapWorldIdentity scheduledIdentity;
    private ResourcePackFingerprint scheduledPacks;
    private TerrainMapLayer scheduledLayer = TerrainMapLayer.SURFACE;

    /**
     * Running counters reported by stats; nothing in this class resets them.
     */
    private long observedChunks;
    private long submittedChunks;
    private long submittedSamples;
    private long suppressedChunks;
    private long unloadedChunks;
    private long emptyChunks;
    private long backpressureEvents;
    private long acknowledgementFailures;

    public LoadedCaveObserver(TerrainSampleBatchSink sink) {
        this.sink = Objects.requireNonNull(sink, "sink");
    }

    public void tick(Minecraft client, TerrainMapLayer layer, int workBudget) {
        Objects.requireNonNull(client, "client");
        Objects.requireNonNull(layer, "layer");
        // Surface layers are rejected here, and clearSchedule relies on that by using SURFACE to
        // mean that no layer is scheduled.
        if (layer.isSurface()) {
            throw new IllegalArgumentException("cave observer requires a cave layer");
        }
        TerrainObservationTracker.AcknowledgementPoll acknowledgements = tracker.pollAcknowledgements();
        acknowledgementFailures += acknowledgements.failedBatches();
        // New chunks wait until every retained batch has gone through and capacity remains.
        if (!retryPending()) {
            return;
        }

        ClientLevel level = client.level;
        Optional<MapWorldIdentity> identity = sink.activeIdentity();
        if (level == null || client.player == null || identity.isEmpty()) {
            // Dropping the schedule makes the next tick with a world rebuild it, instead of
            // resuming an order built for a different context.
            clearSchedule();
            return;
        }
        MapWorldIdentity activeIdentity = identity.orElseThrow();
        ResourcePackFingerprint packs = sink.activeResourcePackFingerprint();
        if (scheduledLevel != level
            || !activeIdentity.equals(scheduledIdentity)
            || !packs.equals(scheduledPacks)
            || !layer.equals(scheduledLayer)) {
            scheduler.clear();
        }
        scheduledLevel = level;
        scheduledIdentity = activeIdentity;
        scheduledPacks = packs;
        scheduledLayer = layer;

        int playerChunkX = Math.floorDiv(client.player.getBlockX(), CHUNK_SIZE);
        int playerChunkZ = Math.floorDiv(client.player.getBlockZ(), CHUNK_SIZE);
        // The scan radius follows render distance but stays between 1 and 6 chunks.
        int radius = Math.clamp(client.options.getEffectiveRenderDistance(), 1, 6);
        scheduler.configure(playerChunkX, playerChunkZ, radius);

        // A negative budget gives no passes, and anything above 8 is cut to 8.
        int passes = Math.clamp(workBudget, 0, MAX_CHUNKS_PER_TICK);
        for (int pass = 0; pass < passes; pass++) {
            NearFirstChunkScheduler.ScheduledChunk scheduled = scheduler.next();
            // The final false asks only for a chunk that is already loaded; a null result counts
            // as unloaded and still uses up a pass.
            LevelChunk chunk = level.getChunkSource().getChunk(
                scheduled.chunkX(),
                scheduled.chunkZ(),
                ChunkStatus.FULL,
                false
            );
            if (chunk == null) {
                unloadedChunks++;
                continue;
            }
            observedChunks++;
            if (!observeChunk(
                level,
                activeIdentity,
                packs,
                layer,
                chunk,
                scheduled.chunkX(),
                scheduled.chunkZ(),
                client.player.getBlockY()
            )) {
                // Backpressure from the sink ends this tick's work.
                return;
            }
        }
    }

    private boolean observeChunk(
        ClientLevel level,
        MapWorldIdentity identity,
        ResourcePackFingerprint packs,
        TerrainMapLayer layer,
        LevelChunk chunk,
        int chunkX,
        int chunkZ,
        int playerFeetY
    ) {
        ArrayList<TerrainSample> samples = new ArrayList<>(CHUNK_SIZE * CHUNK_SIZE);
        // The fingerprint mixes each column's index and then either ABSENT or the column's floor Y
        // and colour, so it depends on every column and its position.
        long contentFingerprint = FNV_OFFSET_BASIS;
        int passageSamples = 0;
        long observedAtEpochMillis = System.currentTimeMillis();
        int baseX = Math.multiplyExact(chunkX, CHUNK_SIZE);
        int baseZ = Math.multiplyExact(chunkZ, CHUNK_SIZE);
        for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
            for (int localX = 0; localX < CHUNK_SIZE; localX++) {
                int blockX = baseX + localX;
                int blockZ = baseZ + localZ;
                long passage = samplePassage(
                    chunk,
                    blockX,
                    blockZ,
                    layer.minimumY(),
                    layer.maximumY(),
                    playerFeetY
                );
                contentFingerprint = mix(contentFingerprint, localZ * CHUNK_SIZE + localX);
                if (passage == Long.MIN_VALUE) {
                    contentFingerprint = mix(contentFingerprint, ABSENT);
                    // Columns without a passage are still sent, as unknown samples at the layer's
                    // minimum Y.
                    samples.add(TerrainSample.unknown(blockX, blockZ, layer.minimumY(), observedAtEpochMillis));
                } else {
                    // The arithmetic shift restores negative floor Y values; for example, -5 is
                    // stored as 0xFFFFFFFB in the high bits.
                    int sourceY = (int)(passage >> 32);
                    int argb = (int)passage;
                    contentFingerprint = mix(contentFingerprint, sourceY);
                    contentFingerprint = mix(contentFingerprint, Integer.toUnsignedLong(argb));
                    samples.add(new TerrainSample(blockX, blockZ, argb, sourceY, observedAtEpochMillis));
                    passageSamples++;
                }
            }
        }
        // Empty chunks are counted, but they are still fingerprinted and submitted like any other
        // chunk.
        if (passageSamples == 0) {
            emptyChunks++;
        }

        TerrainObservationTracker.ChunkKey key = new TerrainObservationTracker.ChunkKey(
            identity,
            packs,
            layer,
            chunkX,
            chunkZ
        );
        // Content unchanged since the last accepted batch is skipped and counted as suppressed,
        // not as backpressure.
        if (tracker.hasAcceptedFingerprint(key, contentFingerprint)) {
            suppressedChunks++;
            return true;
        }
        TerrainSampleBatch batch = new TerrainSampleBatch(identity, packs, layer, List.copyOf(samples));
        return handle(
            tracker.submitIfChanged(key, contentFingerprint, batch, sink),
            samples.size()
        );
    }

    // Searches outward from the player's feet for the nearest two-block air gap over a solid, dry floor.
    // Returns the floor Y in the high 32 bits and its cave colour in the low 32 bits.
    private long samplePassage(
        LevelChunk chunk,
        int x,
        int z,
        int requestedMinimumY,
        int requestedMaximumY,
        int playerFeetY
    ) {
        // The feet range leaves one block below for the floor and room above for the head, within
        // both the chunk and the requested layer bounds.
        int minimumFeetY = Math.max(chunk.getMinY() + 1, requestedMinimumY);
        int maximumFeetY = Math.min(chunk.getMaxY() - 2, requestedMaximumY);
        int start = Math.clamp(playerFeetY, minimumFeetY, maximumFeetY);
        // The search goes outward from the clamped start in the order start, start − 1, start + 1,
        // start − 2, and so on, so the lower of two equally near gaps wins. Distances run over the
        // full span, so every feet Y is reached.
        for (int distance = 0; distance <= maximumFeetY - minimumFeetY; distance++) {
            int[] candidates = distance == 0 ? new int[] {start} : new int[] {start - distance, start + distance};
            for (int feetY : candidates) {
                if (feetY < minimumFeetY || feetY > maximumFeetY) {
                    continue;
                }
                position.set(x, feetY, z);
                if (!chunk.getBlockState(position).isAir()) {
                    continue;
                }
                position.setY(feetY + 1);
                if (!chunk.getBlockState(position).isAir()) {
                    continue;
                }
                position.setY(feetY - 1);
                BlockState floor = chunk.getBlockState(position);
                // Air floors and floors holding any fluid are rejected, so open drops and water
                // surfaces don't count as passages.
                if (floor.isAir() || !floor.getFluidState().isEmpty()) {
                    continue;
                }
                MapColor color = floor.getMapColor(chunk, position);
                if (color == MapColor.NONE) {
                    continue;
                }
                // caveColor always sets alpha to 0xff, so the low 32 bits are never zero and no
                // encoded result can equal Long.MIN_VALUE, the no-passage value.
                return ((long)(feetY - 1) << 32)
                    | Integer.toUnsignedLong(
                        caveColor(color.calculateARGBColor(MapColor.Brightness.NORMAL))
                    );
            }
        }
        return Long.MIN_VALUE;
    }

    /**
     * Tries each batch that was pending on entry at most once. It stops at the first missing
     * entry, lack of capacity or backpressured retry, and returns true only when the queue is
     * empty and capacity remains.
     */
    private boolean retryPending() {
        int retained = tracker.pendingCount();
        for (int i = 0; i < retained; i++) {
            TerrainObservationTracker.Pending pending = tracker.pending();
            if (pending == null || !tracker.hasSubmissionCapacity()) {
                return false;
            }
            if (!handle(
                tracker.retryPending(sink),
                pending.batch().samples().size()
            )) {
                return false;
            }
        }
        return tracker.pendingCount() == 0 && tracker.hasSubmissionCapacity();
    }

    private boolean handle(
        TerrainObservationTracker.Submission submission,
        int sampleCount
    ) {
        // Only ACCEPTED updates the submission counters. BACKPRESSURED and AT_CAPACITY return
        // false, so callers stop submitting for this tick.
        switch (submission) {
            case ACCEPTED -> {
                submittedChunks++;
                submittedSamples += sampleCount;
                return true;
            }
            case SUPPRESSED, ALREADY_STAGED, NOTHING_PENDING -> {
                return true;
            }
            case BACKPRESSURED, AT_CAPACITY -> {
                backpressureEvents++;
                return false;
            }
        }
        // Reached only for a Submission constant not listed above.
        throw new MatchException(null, null);
    }

    /**
     * Scales each channel down and adds a fixed lift that is largest for blue, and forces alpha
     * opaque; e.g. (200, 100, 50) becomes (146, 84, 57).
     */
    private static int caveColor(int opaqueColor) {
        int red = (opaqueColor >>> 16) & 0xff;
        int green = (opaqueColor >>> 8) & 0xff;
        int blue = opaqueColor & 0xff;
        int outputRed = Math.clamp((int)Math.round(red * 0.68 + 10.0), 0, 255);
        int outputGreen = Math.clamp((int)Math.round(green * 0.72 + 12.0), 0, 255);
        int outputBlue = Math.clamp((int)Math.round(blue * 0.78 + 18.0), 0, 255);
        return 0xff000000 | (outputRed << 16) | (outputGreen << 8) | outputBlue;
    }

    /**
     * One FNV-1a step taken over a whole value rather than a single byte.
     */
    private static long mix(long hash, long value) {
        return (hash ^ value) * FNV_PRIME;
    }

    private void clearSchedule() {
        scheduler.clear();
        scheduledLevel = null;
        scheduledIdentity = null;
        scheduledPacks = null;
        // SURFACE stands for nothing scheduled, because tick never schedules a surface layer.
        scheduledLayer = TerrainMapLayer.SURFACE;
    }

    /**
     * Returns the counters together with the tracker's current in-flight and pending batch counts
     * and the last scheduled layer.
     */
    public Stats stats() {
        return new Stats(
            observedChunks,
            submittedChunks,
            submittedSamples,
            suppressedChunks,
            unloadedChunks,
            emptyChunks,
            backpressureEvents,
            acknowledgementFailures,
            tracker.inFlightCount(),
            tracker.pendingCount(),
            scheduledLayer
        );
    }

    public record Stats(
        long observedChunks,
        long submittedChunks,
        long submittedSamples,
        long suppressedChunks,
        long unloadedChunks,
        long emptyChunks,
        long backpressureEvents,
        long acknowledgementFailures,
        int inFlightBatches,
        int pendingBatches,
        TerrainMapLayer scheduledLayer
    ) {
    }
}
