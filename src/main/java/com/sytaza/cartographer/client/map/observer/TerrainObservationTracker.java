/*
 * Decides per chunk whether a new surface fingerprint must be sent, and follows each batch from
 * submission to acknowledgement. A fingerprint is recorded only when the sink's future completes
 * normally; until then the chunk stays in the in-flight map, and further batches for it are
 * answered ALREADY_STAGED and dropped. Batches the sink refuses, batches turned away for lack of
 * in-flight slots and batches whose acknowledgement failed join a FIFO queue that retryPending
 * works through from the head. The caller must poll acknowledgements regularly for fingerprints to
 * advance. Recorded fingerprints are capped by evicting the least recently used entry.
 */
package com.sytaza.cartographer.client.map.observer;

import com.sytaza.cartographer.client.map.cache.MapWorldIdentity;
import com.sytaza.cartographer.client.map.cache.ResourcePackFingerprint;
import com.sytaza.cartographer.client.map.cache.TerrainMapLayer;
import com.sytaza.cartographer.client.map.cache.TerrainSampleBatch;
import com.sytaza.cartographer.client.map.cache.TerrainSampleBatchSink;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Coalesces chunk changes and resubmits retained batches after backpressure or a failed acknowledgement.
 * Only an acknowledged submission can advance the fingerprint.
 */
final class TerrainObservationTracker {
    static final int DEFAULT_MAXIMUM_IN_FLIGHT = 8;

    private final int maximumFingerprints;
    private final int maximumInFlight;
    /**
     * Access order is on, so get and put move an entry to the end and iteration starts at the
     * least recently used entry, which commit evicts.
     */
    private final LinkedHashMap<ChunkKey, Long> fingerprints = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * At most one entry per chunk; insertion order sets the order in which polling sees entries.
     */
    private final LinkedHashMap<ChunkKey, InFlight> inFlight = new LinkedHashMap<>();
    /**
     * A key appears at most once: staging is refused while a key is queued or in flight, and a
     * failed acknowledgement re-queues only after leaving the in-flight map.
     */
    private final ArrayDeque<Pending> pending = new ArrayDeque<>();
    private long evictions;

    TerrainObservationTracker(int maximumFingerprints) {
        this(maximumFingerprints, DEFAULT_MAXIMUM_IN_FLIGHT);
    }

    TerrainObservationTracker(int maximumFingerprints, int maximumInFlight) {
        if (maximumFingerprints < 1 || maximumFingerprints > 1_048_576) {
            throw new IllegalArgumentException("maximumFingerprints must be between 1 and 1048576");
        }
        if (maximumInFlight < 1 || maximumInFlight > 1_024) {
            throw new IllegalArgumentException("maximumInFlight must be between 1 and 1024");
        }
        this.maximumFingerprints = maximumFingerprints;
        this.maximumInFlight = maximumInFlight;
    }

    /**
     * Sends the batch now if a slot is free, queues it if not, or answers without sending when
     * nothing changed or the chunk is already staged.
     */
    Submission submitIfChanged(
            ChunkKey key,
            long fingerprint,
            TerrainSampleBatch batch,
            TerrainSampleBatchSink sink) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(batch, "batch");
        Objects.requireNonNull(sink, "sink");
        // Key and batch must name the same world, pack set and layer, or a fingerprint would be
        // stored under the wrong context.
        if (!key.identity().equals(batch.identity())
                || !key.resourcePackFingerprint().equals(batch.resourcePackFingerprint())
                || !key.layer().equals(batch.layer())) {
            throw new IllegalArgumentException("fingerprint key and terrain batch contexts differ");
        }
        Long acknowledgedFingerprint = fingerprints.get(key);
        if (acknowledgedFingerprint != null && acknowledgedFingerprint == fingerprint) {
            return Submission.SUPPRESSED;
        }
        // The staged batch wins; this newer one is neither sent nor queued. pendingFor scans the
        // whole queue.
        if (inFlight.containsKey(key) || pendingFor(key) != null) {
            return Submission.ALREADY_STAGED;
        }
        Pending staged = new Pending(key, fingerprint, batch);
        if (inFlight.size() >= maximumInFlight) {
            pending.addLast(staged);
            return Submission.AT_CAPACITY;
        }
        return trySubmit(staged, sink, false);
    }

    /**
     * Only the head is tried, one batch per call, so queue order is kept.
     */
    Submission retryPending(TerrainSampleBatchSink sink) {
        Objects.requireNonNull(sink, "sink");
        Pending retained = pending.peekFirst();
        if (retained == null) {
            return Submission.NOTHING_PENDING;
        }
        if (inFlight.size() >= maximumInFlight) {
            return Submission.AT_CAPACITY;
        }
        return trySubmit(retained, sink, true);
    }

    /**
     * Never blocks: only futures that are already done are examined, and the rest stay in flight.
     */
    AcknowledgementPoll pollAcknowledgements() {
        if (inFlight.isEmpty()) {
            return AcknowledgementPoll.EMPTY;
        }
        int acknowledgedBatches = 0;
        int acknowledgedSamples = 0;
        int failedBatches = 0;
        int failedSamples = 0;
        Iterator<Map.Entry<ChunkKey, InFlight>> iterator = inFlight.entrySet().iterator();
        while (iterator.hasNext()) {
            InFlight tracked = iterator.next().getValue();
            if (!tracked.acknowledgement().isDone()) {
                continue;
            }
            // Removed before join so a failed batch can be re-queued without leaving a duplicate
            // in flight.
            iterator.remove();
            try {
                // join throws CompletionException on exceptional completion and
                // CancellationException on cancellation; only normal completion commits.
                tracked.acknowledgement().join();
                commit(tracked.pending().key(), tracked.pending().fingerprint());
                acknowledgedBatches++;
                acknowledgedSamples += tracked.pending().batch().samples().size();
            } catch (CancellationException | CompletionException failure) {
                // Appended at the tail, behind batches already waiting.
                pending.addLast(tracked.pending());
                failedBatches++;
                failedSamples += tracked.pending().batch().samples().size();
            }
        }
        return new AcknowledgementPoll(
                acknowledgedBatches, acknowledgedSamples, failedBatches, failedSamples);
    }

    /**
     * A retried entry already sits at the queue head and leaves it only when accepted; a
     * first-time entry joins the tail on refusal or throw.
     */
    private Submission trySubmit(Pending retained, TerrainSampleBatchSink sink, boolean retry) {
        Optional<CompletableFuture<Void>> tracked;
        try {
            tracked = Objects.requireNonNull(sink.submitSamplesTracked(retained.batch()),
                    "submitSamplesTracked returned null");
        } catch (RuntimeException failure) {
            if (!retry) {
                pending.addLast(retained);
            }
            // Rethrown after queueing so the caller sees the failure while the batch is kept.
            throw failure;
        }
        if (tracked.isEmpty()) {
            if (!retry) {
                pending.addLast(retained);
            }
            return Submission.BACKPRESSURED;
        }
        if (retry) {
            Pending removed = pending.removeFirst();
            // The entry peeked by retryPending must be the one removed here.
            if (removed != retained) {
                throw new IllegalStateException("retained terrain retry order changed");
            }
        }
        // submitIfChanged refuses keys already in flight, so a previous entry here breaks that
        // rule.
        InFlight previous = inFlight.put(retained.key(), new InFlight(retained, tracked.orElseThrow()));
        if (previous != null) {
            throw new IllegalStateException("terrain chunk already had an acknowledged submission");
        }
        return Submission.ACCEPTED;
    }

    private Pending pendingFor(ChunkKey key) {
        for (Pending candidate : pending) {
            if (candidate.key().equals(key)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * With a cap of 2 holding A then B, committing C makes three entries and evicts A, the least
     * recently touched, raising evictions to 1.
     */
    private void commit(ChunkKey key, long fingerprint) {
        fingerprints.put(key, fingerprint);
        while (fingerprints.size() > maximumFingerprints) {
            Map.Entry<ChunkKey, Long> eldest = fingerprints.entrySet().iterator().next();
            fingerprints.remove(eldest.getKey());
            evictions++;
        }
    }

    Pending pending() {
        return pending.peekFirst();
    }

    int pendingCount() {
        return pending.size();
    }

    int inFlightCount() {
        return inFlight.size();
    }

    int maximumInFlight() {
        return maximumInFlight;
    }

    boolean hasSubmissionCapacity() {
        return inFlight.size() < maximumInFlight;
    }

    int fingerprintCount() {
        return fingerprints.size();
    }

    long evictions() {
        return evictions;
    }

    /**
     * The lookup also refreshes the entry's place in the eviction order.
     */
    boolean hasAcceptedFingerprint(ChunkKey key, long fingerprint) {
        Long accepted = fingerprints.get(Objects.requireNonNull(key, "key"));
        return accepted != null && accepted == fingerprint;
    }

    enum Submission {
        NOTHING_PENDING,
        SUPPRESSED,
        ALREADY_STAGED,
        ACCEPTED,
        BACKPRESSURED,
        AT_CAPACITY
    }

    record AcknowledgementPoll(
            int acknowledgedBatches,
            int acknowledgedSamples,
            int failedBatches,
            int failedSamples) {
        /**
         * Shared result for polls made while nothing is in flight.
         */
        private static final AcknowledgementPoll EMPTY = new AcknowledgementPoll(0, 0, 0, 0);

        AcknowledgementPoll {
            if (acknowledgedBatches < 0 || acknowledgedSamples < 0
                    || failedBatches < 0 || failedSamples < 0) {
                throw new IllegalArgumentException("negative acknowledgement counts");
            }
        }
    }

    record ChunkKey(
            MapWorldIdentity identity,
            ResourcePackFingerprint resourcePackFingerprint,
            TerrainMapLayer layer,
            int chunkX,
            int chunkZ) {
        ChunkKey {
            Objects.requireNonNull(identity, "identity");
            Objects.requireNonNull(resourcePackFingerprint, "resourcePackFingerprint");
            Objects.requireNonNull(layer, "layer");
        }

        /**
         * Uses the surface layer.
         */
        ChunkKey(
                MapWorldIdentity identity,
                ResourcePackFingerprint resourcePackFingerprint,
                int chunkX,
                int chunkZ) {
            this(identity, resourcePackFingerprint, TerrainMapLayer.SURFACE, chunkX, chunkZ);
        }

        /**
         * Also uses the default resource-pack fingerprint.
         */
        ChunkKey(MapWorldIdentity identity, int chunkX, int chunkZ) {
            this(identity, ResourcePackFingerprint.DEFAULT, TerrainMapLayer.SURFACE, chunkX, chunkZ);
        }
    }

    /**
     * fingerprint is committed only once this batch is acknowledged.
     */
    record Pending(ChunkKey key, long fingerprint, TerrainSampleBatch batch) {
        Pending {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(batch, "batch");
        }
    }

    private record InFlight(Pending pending, CompletableFuture<Void> acknowledgement) {
        private InFlight {
            Objects.requireNonNull(pending, "pending");
            Objects.requireNonNull(acknowledgement, "acknowledgement");
        }
    }
}
