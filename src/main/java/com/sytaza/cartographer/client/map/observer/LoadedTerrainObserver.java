/*
 * Each tick, scans client chunks around the player that are already fully loaded, reduces each
 * block column to a surface height and map colour, and sends chunks whose data changed to the sink
 * as sample batches. A tick first collects acknowledgements and retries queued batches, and it
 * scans new chunks only when that queue is empty and an in-flight slot is free.
 * NearFirstChunkScheduler picks the next chunk, while TerrainObservationTracker compares
 * fingerprints, tracks submissions awaiting acknowledgement and keeps batches that could not be
 * sent. A refused or throwing submission ends the tick early. The scheduler, the reusable block
 * position and every counter are plain fields with no locking.
 */
package com.sytaza.cartographer.client.map.observer;

import com.sytaza.cartographer.client.map.cache.MapWorldIdentity;
import com.sytaza.cartographer.client.map.cache.ResourcePackFingerprint;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/** Harvests already-resident client chunks without forcing a world load. */
public final class LoadedTerrainObserver {
    /**
     * Passed to the tracker as its cap on remembered chunk fingerprints.
     */
    public static final int DEFAULT_MAXIMUM_FINGERPRINTS = 8_192;
    /**
     * Hard ceiling on chunks visited per tick, whatever budget the caller asks for.
     */
    public static final int MAX_CHUNKS_PER_TICK = 32;
    private static final int CHUNK_SIZE = 16;
    private static final int COLUMNS_PER_CHUNK = CHUNK_SIZE * CHUNK_SIZE;
    /**
     * How far below the heightmap Y sampleSurface looks for a block with a map colour before
     * reporting no surface.
     */
    private static final int MAX_SURFACE_SEARCH_DEPTH = 8;
    /**
     * Returned by sampleSurface when the search finds nothing; found results carry Y in the high
     * 32 bits and colour in the low 32 bits.
     */
    private static final long NO_SURFACE = Long.MIN_VALUE;
    /**
     * Offset basis and prime of 64-bit FNV-1a, used by mix.
     */
    private static final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;
    /**
     * Mixed in place of height and colour for a column with no surface, so a bare column still
     * adds its own value to the fingerprint.
     */
    private static final long ABSENT_FINGERPRINT_VALUE = 0x9e3779b97f4a7c15L;

    private final TerrainSampleBatchSink sink;
    private final TerrainObservationTracker tracker;
    private final NearFirstChunkScheduler scheduler = new NearFirstChunkScheduler();
    /**
     * Reused for every block lookup instead of allocating a position per column.
     */
    private final BlockPos.MutableBlockPos samplePosition = new BlockPos.MutableBlockPos();
    /**
     * The level, identity and resource packs the current schedule was built for; a change in any
     * of them clears the scheduler.
     */
    private ClientLevel scheduledLevel;
    private MapWorldIdentity scheduledIdentity;
    private ResourcePackFingerprint scheduledResourcePacks;
    /**
     * Counters are cumulative since construction; clearSchedule leaves them untouched.
     */
    private long passesCompleted;
    private long scheduledChunks;
    private long observedChunks;
    private long changedChunks;
    private long suppressedChunks;
    private long unloadedChunks;
    private long emptyChunks;
    private long submittedBatches;
    private long submittedSamples;
    private long acknowledgedBatches;
    private long acknowledgedSamples;
    private long acknowledgementFailures;
    private long submissionAttempts;
    private long retryAttempts;
    private long backpressureEvents;
    private long submissionFailures;

    public LoadedTerrainObserver(TerrainSampleBatchSink sink) {
        this(sink, DEFAULT_MAXIMUM_FINGERPRINTS);
    }

    /**
     * The tracker rejects maximumFingerprints outside 1 to 1048576 with IllegalArgumentException;
     * the in-flight limit is always the tracker default.
     */
    public LoadedTerrainObserver(TerrainSampleBatchSink sink, int maximumFingerprints) {
        this.sink = Objects.requireNonNull(sink, "sink");
        tracker = new TerrainObservationTracker(
                maximumFingerprints, TerrainObservationTracker.DEFAULT_MAXIMUM_IN_FLIGHT);
    }

    /**
     * workBudget is clamped to 0..32; a budget of 0 still processes acknowledgements and retries
     * and reconfigures the scheduler.
     */
    public void tick(Minecraft client, int workBudget) {
        Objects.requireNonNull(client, "client");
        // Retries come before new scans so queued batches stay ahead of fresh ones; false means
        // something is still queued or every in-flight slot is taken.
        if (!pollAcknowledgementsAndRetry()) {
            return;
        }
        ClientLevel level = client.level;
        // Without a world or player the schedule is forgotten, so the next world starts a fresh
        // pass.
        if (level == null || client.player == null) {
            clearSchedule();
            return;
        }
        Optional<MapWorldIdentity> activeIdentity = sink.activeIdentity();
        // With no active identity the sink has nothing to file samples under.
        if (activeIdentity.isEmpty()) {
            clearSchedule();
            return;
        }
        MapWorldIdentity identity = activeIdentity.orElseThrow();
        ResourcePackFingerprint resourcePacks = sink.activeResourcePackFingerprint();
        // floorDiv rounds toward negative infinity, so block X -1 maps to chunk -1 where plain
        // division would give 0, and block 31 maps to chunk 1.
        int centerChunkX = Math.floorDiv(client.player.getBlockX(), CHUNK_SIZE);
        int centerChunkZ = Math.floorDiv(client.player.getBlockZ(), CHUNK_SIZE);
        // Radius is kept between 1 and the scheduler maximum of 32; a radius of 32 means 65 by 65,
        // or 4225 chunks, per pass.
        int radiusChunks = Math.clamp(client.options.getEffectiveRenderDistance(), 1, NearFirstChunkScheduler.MAX_RADIUS_CHUNKS);
        if (scheduledLevel != level
                || !identity.equals(scheduledIdentity)
                || !resourcePacks.equals(scheduledResourcePacks)) {
            // clear sets the scheduler radius to -1, so the following configure always rebuilds
            // and restarts at the center even if center and radius match.
            scheduler.clear();
        }
        scheduledLevel = level;
        scheduledIdentity = identity;
        scheduledResourcePacks = resourcePacks;
        // An unchanged center and radius keep the cursor, so a pass continues across ticks;
        // entering another chunk restarts from the nearest offset.
        scheduler.configure(centerChunkX, centerChunkZ, radiusChunks);

        // For example, a budget of 100 becomes 32 and a budget of -5 becomes 0.
        int boundedBudget = Math.clamp(workBudget, 0, MAX_CHUNKS_PER_TICK);
        for (int work = 0; work < boundedBudget; work++) {
            NearFirstChunkScheduler.ScheduledChunk scheduled = scheduler.next();
            scheduledChunks++;
            if (scheduled.completedPass()) {
                passesCompleted++;
            }
            // With the load flag false, getChunk returns only a chunk already held at FULL status
            // and null otherwise, so scanning never forces a load.
            LevelChunk chunk = level.getChunkSource().getChunk(
                    scheduled.chunkX(), scheduled.chunkZ(), ChunkStatus.FULL, false);
            if (chunk == null) {
                unloadedChunks++;
                continue;
            }
            observedChunks++;
            // False means the sink pushed back or threw; the rest of the budget is dropped so no
            // more batches pile up this tick.
            if (!observeChunk(level, identity, resourcePacks, chunk, scheduled.chunkX(), scheduled.chunkZ())) {
                return;
            }
        }
    }

    /**
     * Returns true to keep scanning; returns false only when the submission was refused or threw.
     */
    private boolean observeChunk(
            ClientLevel level,
            MapWorldIdentity identity,
            ResourcePackFingerprint packFingerprint,
            LevelChunk chunk,
            int chunkX,
            int chunkZ) {
        // One timestamp serves every sample in the chunk; it is not hashed, so rescanning
        // unchanged terrain reproduces the same fingerprint.
        long observedAtEpochMillis = System.currentTimeMillis();
        ArrayList<TerrainSample> samples = new ArrayList<>(COLUMNS_PER_CHUNK);
        long fingerprint = FNV_OFFSET_BASIS;
        // multiplyExact throws ArithmeticException rather than wrapping to a wrong block
        // coordinate.
        int minimumBlockX = Math.multiplyExact(chunkX, CHUNK_SIZE);
        int minimumBlockZ = Math.multiplyExact(chunkZ, CHUNK_SIZE);
        // Rows by Z, columns by X, so localIndex runs 0..255; localX 3 and localZ 2 give index 35.
        // The fingerprint depends on this order.
        for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
            int blockZ = minimumBlockZ + localZ;
            for (int localX = 0; localX < CHUNK_SIZE; localX++) {
                int blockX = minimumBlockX + localX;
                int localIndex = localZ * CHUNK_SIZE + localX;
                long surface = sampleSurface(chunk, blockX, blockZ, level.getMinY());
                // Mixing the index first keeps the same height and colour in two different columns
                // from hashing alike.
                fingerprint = mix(fingerprint, localIndex);
                if (surface == NO_SURFACE) {
                    fingerprint = mix(fingerprint, ABSENT_FINGERPRINT_VALUE);
                    continue;
                }
                // Arithmetic right shift restores negative heights: a column at Y -10 unpacks to
                // -10, and the int cast keeps the low 32 colour bits.
                int surfaceY = (int) (surface >> Integer.SIZE);
                int argb = (int) surface;
                fingerprint = mix(fingerprint, surfaceY);
                // Unsigned widening keeps the colour's sign bit from filling the upper 32 bits of
                // the mixed value.
                fingerprint = mix(fingerprint, Integer.toUnsignedLong(argb));
                samples.add(new TerrainSample(blockX, blockZ, argb, surfaceY, observedAtEpochMillis));
            }
        }
        // A chunk with no visible column sends nothing and records no fingerprint.
        if (samples.isEmpty()) {
            emptyChunks++;
            return true;
        }
        TerrainObservationTracker.ChunkKey key = new TerrainObservationTracker.ChunkKey(
                identity, packFingerprint, chunkX, chunkZ);
        // Cheap check before copying samples into a batch; submitIfChanged repeats it.
        if (tracker.hasAcceptedFingerprint(key, fingerprint)) {
            suppressedChunks++;
            return true;
        }
        changedChunks++;
        TerrainSampleBatch batch = new TerrainSampleBatch(identity, packFingerprint, List.copyOf(samples));
        submissionAttempts++;
        TerrainObservationTracker.Submission result;
        // A throw counts as both a failure and backpressure; the tracker has already queued a
        // first-time batch, so later ticks retry it.
        try {
            result = tracker.submitIfChanged(key, fingerprint, batch, sink);
        } catch (RuntimeException failure) {
            submissionFailures++;
            backpressureEvents++;
            return false;
        }
        // The sample count is passed because submittedSamples grows only on ACCEPTED.
        return handleSubmission(result, batch.samples().size());
    }

    /**
     * Failed acknowledgements count both as acknowledgement failures and submission failures;
     * returns true only when the queue is empty and an in-flight slot is free.
     */
    private boolean pollAcknowledgementsAndRetry() {
        TerrainObservationTracker.AcknowledgementPoll acknowledgements = tracker.pollAcknowledgements();
        acknowledgedBatches += acknowledgements.acknowledgedBatches();
        acknowledgedSamples += acknowledgements.acknowledgedSamples();
        acknowledgementFailures += acknowledgements.failedBatches();
        submissionFailures += acknowledgements.failedBatches();
        // The count taken at start bounds the loop, so each batch already queued is tried at most
        // once per tick.
        int retainedAtStart = tracker.pendingCount();
        for (int index = 0; index < retainedAtStart; index++) {
            TerrainObservationTracker.Pending retained = tracker.pending();
            if (retained == null) {
                break;
            }
            // Stops here without counting backpressure; retryPending would report AT_CAPACITY
            // instead.
            if (!tracker.hasSubmissionCapacity()) {
                return false;
            }
            retryAttempts++;
            submissionAttempts++;
            TerrainObservationTracker.Submission result;
            // On a throw the tracker leaves the batch at the queue head, so the next tick retries
            // it first.
            try {
                result = tracker.retryPending(sink);
            } catch (RuntimeException failure) {
                submissionFailures++;
                backpressureEvents++;
                return false;
            }
            // The size comes from the entry read before the retry, which removes it from the queue
            // once accepted.
            if (!handleSubmission(result, retained.batch().samples().size())) {
                return false;
            }
        }
        // Even with the queue drained, the last accepted retry may have used the final in-flight
        // slot, which delays new scans by a tick.
        return tracker.pendingCount() == 0 && tracker.hasSubmissionCapacity();
    }

    /**
     * Turns a tracker outcome into the continue flag the callers return, updating counters on the
     * way.
     */
    private boolean handleSubmission(TerrainObservationTracker.Submission submission, int samples) {
        return switch (submission) {
            case ACCEPTED -> {
                submittedBatches++;
                submittedSamples += samples;
                yield true;
            }
            case BACKPRESSURED -> {
                backpressureEvents++;
                yield false;
            }
            // From submitIfChanged the batch has been queued; from a retry it stays at the queue
            // head.
            case AT_CAPACITY -> {
                backpressureEvents++;
                yield false;
            }
            // Either the acknowledged fingerprint matches, or the chunk already has a batch in
            // flight or queued, so this newer batch is not sent.
            case SUPPRESSED, ALREADY_STAGED -> {
                suppressedChunks++;
                yield true;
            }
            // Only retryPending returns this, when the queue is empty.
            case NOTHING_PENDING -> true;
        };
    }

    /**
     * Result packs Y into the high 32 bits and ARGB into the low 32 bits, or is NO_SURFACE.
     */
    private long sampleSurface(LevelChunk chunk, int blockX, int blockZ, int minimumY) {
        int surfaceY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, blockX, blockZ);
        // At most eight blocks down and never below the level minimum; a heightmap of 70 with
        // minimum Y -64 checks 70 down to 63.
        for (int depth = 0; depth < MAX_SURFACE_SEARCH_DEPTH && surfaceY >= minimumY; depth++, surfaceY--) {
            samplePosition.set(blockX, surfaceY, blockZ);
            BlockState state = chunk.getBlockState(samplePosition);
            if (state.isAir()) {
                continue;
            }
            MapColor mapColor = state.getMapColor(chunk, samplePosition);
            // A block with map colour NONE adds nothing to the map, so the search keeps
            // descending.
            if (mapColor == MapColor.NONE) {
                continue;
            }
            // NORMAL brightness only, so samples carry no height shading.
            int argb = mapColor.calculateARGBColor(MapColor.Brightness.NORMAL);
            return ((long) surfaceY << Integer.SIZE) | Integer.toUnsignedLong(argb);
        }
        return NO_SURFACE;
    }

    /**
     * XOR-then-multiply step of FNV-1a applied to a whole 64-bit value at once, wrapping on
     * overflow.
     */
    private static long mix(long fingerprint, long value) {
        fingerprint ^= value;
        return fingerprint * FNV_PRIME;
    }

    /**
     * Tracker state and counters are kept; only the scan position and its context are dropped.
     */
    private void clearSchedule() {
        scheduler.clear();
        scheduledLevel = null;
        scheduledIdentity = null;
        scheduledResourcePacks = null;
    }

    /**
     * The pending field describes only the head of the retry queue, or is null when nothing is
     * queued.
     */
    public Stats stats() {
        TerrainObservationTracker.Pending retained = tracker.pending();
        PendingStats pending = retained == null ? null : new PendingStats(
                retained.batch().identity(),
                retained.key().chunkX(),
                retained.key().chunkZ(),
                retained.batch().samples().size());
        return new Stats(passesCompleted, scheduledChunks, observedChunks, changedChunks, suppressedChunks,
                unloadedChunks, emptyChunks, submittedBatches, submittedSamples,
                submissionAttempts, retryAttempts, backpressureEvents, submissionFailures,
                acknowledgedBatches, acknowledgedSamples, acknowledgementFailures, tracker.fingerprintCount(), tracker.evictions(),
                tracker.inFlightCount(), tracker.pendingCount(), scheduler.radiusChunks(),
                scheduler.scheduledChunkCount(), scheduler.nextIndex(), pending);
    }

    public record Stats(
            long passesCompleted,
            long scheduledChunks,
            long observedChunks,
            long changedChunks,
            long suppressedChunks,
            long unloadedChunks,
            long emptyChunks,
            long submittedBatches,
            long submittedSamples,
            long submissionAttempts,
            long retryAttempts,
            long backpressureEvents,
            long submissionFailures,
            long acknowledgedBatches,
            long acknowledgedSamples,
            long acknowledgementFailures,
            int fingerprintEntries,
            long fingerprintEvictions,
            int inFlightBatches,
            int pendingBatches,
            int scanRadiusChunks,
            int chunksPerPass,
            int nextChunkIndex,
            PendingStats pending) {
        /**
         * True while any batch is queued for retry or awaiting acknowledgement.
         */
        public boolean hasPendingBatch() {
            return pendingBatches > 0 || inFlightBatches > 0;
        }
    }

    /**
     * Batches never hold zero samples, since empty chunks are not sent, and never more than one
     * per column, so 1..256 holds.
     */
    public record PendingStats(MapWorldIdentity identity, int chunkX, int chunkZ, int samples) {
        public PendingStats {
            Objects.requireNonNull(identity, "identity");
            if (samples < 1 || samples > COLUMNS_PER_CHUNK) {
                throw new IllegalArgumentException("pending sample count must be between 1 and " + COLUMNS_PER_CHUNK);
            }
        }
    }
}
