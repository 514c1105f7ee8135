package com.sytaza.cartographer.client.map.cache;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Receives terrain sample batches from capture producers.
 */
public interface TerrainSampleBatchSink {
    Optional<MapWorldIdentity> activeIdentity();

    /** Resource pack fingerprint of the active session; the default pack unless overridden. */
    default ResourcePackFingerprint activeResourcePackFingerprint() {
        // Sinks that track resource packs must override this. Otherwise every batch is tagged with
        // the default fingerprint.
        return ResourcePackFingerprint.DEFAULT;
    }

    boolean submitSamples(TerrainSampleBatch batch);

    /**
     * Returns a completed future when {@link #submitSamples(TerrainSampleBatch)} accepted the batch,
     * and an empty result otherwise.
     */
    default Optional<CompletableFuture<Void>> submitSamplesTracked(final TerrainSampleBatch batch) {
        // The future is already complete on return. It signals acceptance only.
        return submitSamples(batch) ? Optional.of(CompletableFuture.completedFuture(null)) : Optional.empty();
    }
}
