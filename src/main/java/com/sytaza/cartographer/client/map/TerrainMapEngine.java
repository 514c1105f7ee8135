/*
 * Keeps a 192x192 minimap texture filled from frames made by a cache-backed HUD controller, and
 * spends a per-tick budget on observers that feed loaded terrain and caves into the shared
 * runtime. Each tick picks the surface or cave layer and points the private terrain source at it.
 * It then re-centres the controller on a grid-snapped player position and copies the newest frame
 * into the texture only when the frame's pixel checksum differs. With no world, player or frame,
 * the texture is filled with the unexplored color and the completed-frame state is reset. After
 * close() every tick does nothing.
 */
package com.sytaza.cartographer.client.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.sytaza.cartographer.CartographerMod;
import com.sytaza.cartographer.client.config.CartographerConfig;
import com.sytaza.cartographer.client.map.cache.CartographerMapRuntime;
import com.sytaza.cartographer.client.map.cache.MapRegionRequest;
import com.sytaza.cartographer.client.map.cache.MapRegionSnapshot;
import com.sytaza.cartographer.client.map.cache.MapWorldIdentity;
import com.sytaza.cartographer.client.map.cache.TerrainMapLayer;
import com.sytaza.cartographer.client.map.cache.TerrainRasterStyle;
import com.sytaza.cartographer.client.map.hud.CacheBackedHudTerrainController;
import com.sytaza.cartographer.client.map.hud.HudTerrainFrame;
import com.sytaza.cartographer.client.map.hud.HudTerrainSource;
import com.sytaza.cartographer.client.map.observer.LoadedCaveObserver;
import com.sytaza.cartographer.client.map.observer.LoadedTerrainObserver;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Keeps the minimap texture in step with frames from the shared terrain cache and drives the
 * loaded-terrain and cave observers each tick.
 */
public final class TerrainMapEngine implements AutoCloseable {
    /**
     * apply reads the frame's color array up to index 192*192 - 1 = 36863, so frames must hold at
     * least that many pixels.
     */
    public static final int TEXTURE_SIZE = 192;
    /**
     * Texture centre pixel (96), used as the origin when world blocks are mapped to pixels.
     */
    private static final int HALF_SIZE = TEXTURE_SIZE / 2;
    private static final int UNEXPLORED_COLOR = 0xE313181C;
    private static final Identifier TEXTURE_ID = CartographerMod.id("terrain/minimap");

    private final LoadedTerrainObserver observer;
    private final LoadedCaveObserver caveObserver;
    private final RuntimeHudTerrainSource terrainSource;
    private final CacheBackedHudTerrainController controller;
    /**
     * Set each tick by the layer selector and copied into terrainSource before the controller
     * updates.
     */
    private TerrainMapLayer selectedLayer = TerrainMapLayer.SURFACE;

    /**
     * Created on the first tick that has a world. Null before that and after close.
     */
    private DynamicTexture texture;
    /**
     * Last frame copied to the texture. apply compares against it by reference to skip a frame it
     * has already handled.
     */
    private HudTerrainFrame appliedFrame;
    /**
     * This field and the completed* fields below describe the frame now on screen, and
     * clearDisplayedWorld puts them back to these starting values.
     */
    private MapWorldIdentity completedIdentity;
    private long completedIdentityGeneration;
    private long completedContentGeneration;
    private int completedCenterX;
    private int completedCenterZ;
    private int completedBlocksPerPixel = 1;
    private double completedZoomLevel = 1.0;
    /**
     * Rises whenever the texture contents change, including clears to the unexplored fill, so
     * readers can tell that a new image exists.
     */
    private long generation;
    private long pixelChecksum;
    /**
     * Counts uploads from frame changes and from clears. The first fill in ensureTexture is not
     * counted.
     */
    private long gpuUploads;
    /**
     * Counts new frame instances whose checksum matched the previous frame, so no upload was
     * needed.
     */
    private long redundantGpuUploadsAvoided;
    private boolean ready;
    private boolean closed;

    /**
     * Both observers and the terrain source share the one runtime. The controller pulls frames
     * through terrainSource, so layer changes reach it only through select.
     */
    public TerrainMapEngine(CartographerMapRuntime runtime) {
        Objects.requireNonNull(runtime, "runtime");
        this.observer = new LoadedTerrainObserver(runtime);
        this.caveObserver = new LoadedCaveObserver(runtime);
        this.terrainSource = new RuntimeHudTerrainSource(runtime);
        this.controller = new CacheBackedHudTerrainController(terrainSource);
    }

    /**
     * Uses default settings apart from zoom, so fair-play options such as cave mapping also come
     * from the defaults.
     */
    public void tick(Minecraft client, double requestedZoomLevel, int observationBudget) {
        tick(client, CartographerConfig.defaults().withZoomLevel(requestedZoomLevel), observationBudget);
    }

    public void tick(Minecraft client, CartographerConfig config, int observationBudget) {
        Objects.requireNonNull(client, "client");
        Objects.requireNonNull(config, "config");
        // This check keeps the texture released by close from being created again by
        // ensureTexture.
        if (closed) {
            return;
        }
        // Without a world the observer still ticks with a zero budget and the controller is
        // pointed at the origin at zoom 1. Any image on screen is then replaced by the unexplored
        // fill.
        if (client.level == null || client.player == null) {
            observer.tick(client, 0);
            controller.update(0, 0, 1.0);
            clearDisplayedWorld();
            return;
        }

        // Must run before apply, which leaves the frame unrecorded when the texture has no pixel
        // buffer.
        ensureTexture(client);

        // A non-finite zoom falls back to the default before it is clamped to the allowed range.
        double zoom = Math.clamp(Double.isFinite(config.zoomLevel()) ? config.zoomLevel() : CartographerConfig.DEFAULT_ZOOM_LEVEL,
                CartographerConfig.MIN_ZOOM_LEVEL, CartographerConfig.MAX_ZOOM_LEVEL);
        // The snap grid grows with zoom. Zoom 1.0 gives 8 blocks and 2.5 gives 20. Zooms small
        // enough to round to 0 still give 1.
        int quantizationBlocks = Math.max(1, (int) Math.round(8.0 * zoom));
        // Snapping means small player moves leave the requested centre unchanged. For example, X =
        // 13 on an 8-block grid gives 13/8 = 1.625, which rounds to 2, so the centre is 16.
        int centerX = quantize(client.player.getBlockX(), quantizationBlocks);
        int centerZ = quantize(client.player.getBlockZ(), quantizationBlocks);
        // The layer is handed to the source before update, so any view lookup the controller makes
        // through the source during update uses this tick's layer.
        selectedLayer = CaveLayerSelector.select(client, config.fairPlay().caveMappingEnabled());
        terrainSource.select(selectedLayer);
        controller.update(centerX, centerZ, zoom);
        Optional<HudTerrainFrame> newest = controller.frame();
        // With no frame, the texture is cleared so it doesn't keep a stale image of another place
        // or world.
        if (newest.isEmpty()) {
            clearDisplayedWorld();
        } else {
            apply(newest.orElseThrow());
        }

        // A negative budget counts as zero.
        int boundedBudget = Math.max(0, observationBudget);
        if (selectedLayer.isSurface()) {
            observer.tick(client, boundedBudget);
        } else {
            // Underground, cave observation gets half the budget, at least 1 and at most 8, and
            // terrain gets the rest. Budget 10 gives cave 5 and terrain 5. Budget 40 gives cave 8
            // and terrain 32. Budget 0 gives cave 1 and terrain 0.
            int caveBudget = Math.min(8, Math.max(1, boundedBudget / 2));
            observer.tick(client, Math.max(0, boundedBudget - caveBudget));
            caveObserver.tick(client, selectedLayer, caveBudget);
        }
    }

    /**
     * The same instance returns at once. A new instance with an equal checksum skips the upload
     * and only refreshes the completed fields.
     */
    private void apply(HudTerrainFrame frame) {
        if (frame == appliedFrame) {
            return;
        }
        boolean pixelsChanged = appliedFrame == null || appliedFrame.pixelChecksum() != frame.pixelChecksum();
        if (pixelsChanged) {
            NativeImage pixels = texture == null ? null : texture.getPixels();
            // The frame is left unrecorded here, so appliedFrame stays as it was and the next tick
            // tries this frame again.
            if (pixels == null) {
                return;
            }
            // Colors are row-major with TEXTURE_SIZE per row, so pixel (x, y) sits at y * 192 + x.
            int[] colors = frame.copyArgb();
            for (int y = 0; y < TEXTURE_SIZE; y++) {
                int row = y * TEXTURE_SIZE;
                for (int x = 0; x < TEXTURE_SIZE; x++) {
                    pixels.setPixel(x, y, colors[row + x]);
                }
            }
            texture.upload();
            generation++;
            gpuUploads++;
        } else {
            redundantGpuUploadsAvoided++;
        }
        // Recorded whether or not pixels were uploaded, so the completed fields always follow the
        // latest distinct frame.
        appliedFrame = frame;
        completedIdentity = frame.identity();
        completedIdentityGeneration = frame.identityGeneration();
        completedContentGeneration = frame.contentGeneration();
        completedCenterX = frame.centerBlockX();
        completedCenterZ = frame.centerBlockZ();
        completedBlocksPerPixel = frame.sourceBlocksPerPixel();
        completedZoomLevel = frame.zoom();
        pixelChecksum = frame.pixelChecksum();
        ready = true;
    }

    /**
     * Creates and registers the texture once, then fills it with the unexplored color so a defined
     * image shows before the first frame.
     */
    private void ensureTexture(Minecraft client) {
        if (texture != null) {
            return;
        }
        texture = new DynamicTexture(
                "307 Studios Cartographer shared-cache minimap",
                TEXTURE_SIZE,
                TEXTURE_SIZE,
                true);
        client.getTextureManager().register(TEXTURE_ID, texture);
        fillUnknownAndUpload();
    }

    private void clearDisplayedWorld() {
        // Nothing has been shown since the last clear, so ticks with no world or no frame don't
        // upload the fill again.
        if (appliedFrame == null && !ready && completedIdentity == null) {
            return;
        }
        if (texture != null && texture.getPixels() != null) {
            fillUnknownAndUpload();
            generation++;
            gpuUploads++;
        }
        appliedFrame = null;
        completedIdentity = null;
        completedIdentityGeneration = 0L;
        completedContentGeneration = 0L;
        completedCenterX = 0;
        completedCenterZ = 0;
        completedBlocksPerPixel = 1;
        completedZoomLevel = 1.0;
        pixelChecksum = 0L;
        ready = false;
    }

    private void fillUnknownAndUpload() {
        NativeImage pixels = texture == null ? null : texture.getPixels();
        if (pixels == null) {
            return;
        }
        for (int y = 0; y < TEXTURE_SIZE; y++) {
            for (int x = 0; x < TEXTURE_SIZE; x++) {
                pixels.setPixel(x, y, UNEXPLORED_COLOR);
            }
        }
        texture.upload();
    }

    /**
     * Rounds to the nearest multiple of gridBlocks, with halves going up. On an 8-block grid, -4
     * gives -0.5, which rounds to 0, so the result is 0, while 4 gives 8. The long product is
     * clamped back into int range.
     */
    private static int quantize(int blockCoordinate, int gridBlocks) {
        long multiple = Math.round((double) blockCoordinate / gridBlocks);
        long quantized = multiple * gridBlocks;
        return (int) Math.clamp(quantized, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Null until the first tick with a world, and again after close.
     */
    public DynamicTexture texture() {
        return texture;
    }

    public boolean isReady() { return ready; }

    public long generation() { return generation; }

    public long pixelChecksum() { return pixelChecksum; }

    public int completedCenterX() { return completedCenterX; }

    public int completedCenterZ() { return completedCenterZ; }

    public int completedBlocksPerPixel() { return completedBlocksPerPixel; }

    public double completedZoomLevel() { return completedZoomLevel; }

    public long completedIdentityGeneration() { return completedIdentityGeneration; }

    public long completedContentGeneration() { return completedContentGeneration; }

    public long gpuUploads() { return gpuUploads; }

    public long redundantGpuUploadsAvoided() { return redundantGpuUploadsAvoided; }

    public Optional<MapWorldIdentity> completedIdentity() {
        return Optional.ofNullable(completedIdentity);
    }

    public LoadedTerrainObserver.Stats observationStats() {
        return observer.stats();
    }

    public LoadedCaveObserver.Stats caveObservationStats() {
        return caveObserver.stats();
    }

    public TerrainMapLayer selectedLayer() {
        return selectedLayer;
    }

    public CacheBackedHudTerrainController.Stats hudControllerStats() {
        return controller.stats();
    }

    /**
     * Same value as the controller's requested-frame count.
     */
    public long hudRegionRequestCount() {
        return controller.stats().requestedFrames();
    }

    /** Observer statistics in persistence-stats form; chunk counts are scaled to samples at 256 per chunk. */
    public PersistenceStats persistenceStats() {
        LoadedTerrainObserver.Stats stats = observer.stats();
        // No pending batch counts as zero samples.
        long pendingSamples = stats.pending() == null ? 0L : stats.pending().samples();
        // Values the observer doesn't track are fixed. The sweep centre is 0,0, and the pending
        // batch count is 0 or 1. The sweep counts as active when a pass covers any chunks, and
        // nextChunkIndex fills nextSweepRow.
        return new PersistenceStats(
                stats.submittedBatches(),
                stats.submittedSamples(),
                stats.observedChunks() * 256L,
                stats.changedChunks() * 256L,
                stats.suppressedChunks() * 256L,
                stats.passesCompleted(),
                stats.hasPendingBatch() ? 1 : 0,
                pendingSamples,
                stats.backpressureEvents(),
                stats.submissionAttempts(),
                stats.chunksPerPass() > 0,
                0,
                0,
                stats.nextChunkIndex());
    }

    /**
     * Maps a block to a pixel by dividing its offset from the frame centre by the frame's zoom and
     * rounding. With centre X 16 and zoom 2, block X 21 is 5 blocks off, and 2.5 rounds to 3,
     * giving pixel 99. Returns empty with no applied frame, for a pixel outside the texture, or
     * for a pixel the frame marks unexplored.
     */
    public OptionalInt displayedColorAtWorld(int blockX, int blockZ) {
        // Read into a local so that every check and the color read use the same frame.
        HudTerrainFrame frame = appliedFrame;
        if (frame == null) {
            return OptionalInt.empty();
        }
        int pixelX = HALF_SIZE + (int) Math.round((blockX - frame.centerBlockX()) / frame.zoom());
        int pixelZ = HALF_SIZE + (int) Math.round((blockZ - frame.centerBlockZ()) / frame.zoom());
        if (pixelX < 0 || pixelX >= TEXTURE_SIZE || pixelZ < 0 || pixelZ >= TEXTURE_SIZE || !frame.isExplored(pixelX, pixelZ)) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(frame.colorAt(pixelX, pixelZ));
    }

    @Override
    public void close() {
        // Calls after the first do nothing.
        if (closed) {
            return;
        }
        // Set first, so later ticks return at once and never touch the released texture.
        closed = true;
        controller.close();
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(TEXTURE_ID);
            texture = null;
        }
        // Counters and completed fields are kept, so their getters still report the last frame
        // after close.
        appliedFrame = null;
        ready = false;
    }

    /**
     * Returned by persistenceStats, where each sample field is a chunk count times 256.
     */
    public record PersistenceStats(
            long submittedBatches,
            long submittedSamples,
            long observedSamples,
            long changedSamples,
            long suppressedSamples,
            long completedSweeps,
            int pendingBatches,
            long pendingSamples,
            long backpressureEvents,
            long submissionAttempts,
            boolean sweepActive,
            int sweepCenterX,
            int sweepCenterZ,
            int nextSweepRow) {
    }

    /** HUD terrain source backed by the map runtime for the currently selected layer. */
    private static final class RuntimeHudTerrainSource implements HudTerrainSource {
        private final CartographerMapRuntime runtime;
        /**
         * Volatile, so any read made off the tick thread sees the layer from the latest select.
         */
        private volatile TerrainMapLayer layer = TerrainMapLayer.SURFACE;

        private RuntimeHudTerrainSource(CartographerMapRuntime runtime) {
            this.runtime = Objects.requireNonNull(runtime, "runtime");
        }

        private void select(TerrainMapLayer layer) {
            this.layer = Objects.requireNonNull(layer, "layer");
        }

        @Override
        public Optional<CartographerMapRuntime.ActiveView> activeView() {
            // Looked up on every call, so a layer change takes effect on the next lookup.
            return runtime.activeView(layer);
        }

        @Override
        public CompletableFuture<MapRegionSnapshot> request(CartographerMapRuntime.ActiveView activeView,
                                                            MapRegionRequest request, TerrainRasterStyle style) {
            // The layer isn't passed here. It reaches the runtime only through the active view
            // argument.
            return runtime.requestRegion(activeView, request, style);
        }
    }
}
