package com.sytaza.cartographer.client.map.cache;

import java.util.List;
import java.util.Objects;

/**
 * Immutable, non-empty batch of terrain samples for one world, resource pack and map layer.
 */
public record TerrainSampleBatch(
        MapWorldIdentity identity,
        ResourcePackFingerprint resourcePackFingerprint,
        TerrainMapLayer layer,
        List<TerrainSample> samples
) {
    public TerrainSampleBatch {
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(resourcePackFingerprint, "resourcePackFingerprint");
        Objects.requireNonNull(layer, "layer");
        Objects.requireNonNull(samples, "samples");
        // Emptiness is checked before copying, so an empty list fails with the clearer message.
        if (samples.isEmpty()) {
            throw new IllegalArgumentException("terrain sample batch must not be empty");
        }
        // List.copyOf rejects null elements and detaches the batch from later changes to the
        // caller's list.
        samples = List.copyOf(samples);
    }

    /** Uses the default resource pack and the surface layer. */
    public TerrainSampleBatch(final MapWorldIdentity identity, final List<TerrainSample> samples) {
        // The default pack and the surface layer both apply.
        this(identity, ResourcePackFingerprint.DEFAULT, TerrainMapLayer.SURFACE, samples);
    }

    /** Uses the surface layer. */
    public TerrainSampleBatch(final MapWorldIdentity identity,
                              final ResourcePackFingerprint resourcePackFingerprint,
                              final List<TerrainSample> samples) {
        this(identity, resourcePackFingerprint, TerrainMapLayer.SURFACE, samples);
    }
}
