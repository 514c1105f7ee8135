package com.sytaza.cartographer.client.map;

import com.sytaza.cartographer.client.map.cache.TerrainSample;

import java.util.List;

/**
 * Receiver for batches of terrain samples.
 */
@FunctionalInterface
public interface TerrainSampleListSink {
    /**
     * The boolean is one answer for the whole batch, not one per sample.
     */
    boolean submitSamples(List<TerrainSample> samples);
}
