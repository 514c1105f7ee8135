/*
 * Keeps an on-disk terrain map cache for the world the client is in and runs all cache work on one
 * background worker thread. The client thread resolves the active world identity and resource-pack
 * fingerprint on each tick and publishes them in an atomically swapped selection. Sample batches,
 * region renders and flushes travel through one bounded queue, and each returns right away without
 * blocking. The worker holds at most one open tile pyramid, keyed by identity, fingerprint and
 * layer, and swaps it when work or the idle selection needs another. Per-identity, per-layer
 * counters and cache stats live in concurrent maps so that any thread can read them.
 */
package com.sytaza.cartographer.client.map.cache;

import com.sytaza.cartographer.CartographerMod;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.level.storage.LevelResource;

/** Serialized, disk-backed terrain map loaded lazily for one active world identity at a time. */
public final class CartographerMapRuntime implements AutoCloseable, TerrainSampleBatchSink {
    /**
     * Default size of the shared work queue. Tests may pass any size from 1 to 65536.
     */
    private static final int QUEUE_CAPACITY = 16;
    /**
     * Passed to every opened tile pyramid as its resident tile count.
     */
    static final int RESIDENT_TILES = 512;
    /**
     * Thirty seconds between the worker's automatic flushes of the open cache.
     */
    private static final long AUTO_FLUSH_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(30L);
    /**
     * The pack fingerprint is captured once every this many ticks, and the ticks in between reuse
     * the last capture.
     */
    private static final int RESOURCE_PACK_POLL_INTERVAL_TICKS = 20;
    private static final CacheBackedTerrainRasterizer TERRAIN_RASTERIZER = new CacheBackedTerrainRasterizer();
    /**
     * Placeholder stats for layers with no cache stats yet, and for stats taken with no identity.
     */
    private static final PersistentTerrainTileCache.Stats EMPTY_CACHE_STATS =
            new PersistentTerrainTileCache.Stats(0, 0, 0L, 0L, 0L, 0L, 0L, 0L);

    private final Path mapsRoot;
    private final int queueCapacity;
    /**
     * Number of queue slots that sample batches may not fill, kept free for region and flush work.
     * It is derived in the constructor.
     */
    private final int sampleQueueReserve;
    private final long automaticFlushIntervalNanos;
    /**
     * The worker waits on this latch before it handles any work. A zero-count latch lets it start
     * at once.
     */
    private final CountDownLatch workerStartGate;
    /**
     * Called on the worker just before each sample batch is recorded. An exception from it fails
     * that batch.
     */
    private final SampleWorkHook sampleWorkHook;
    private final ArrayBlockingQueue<Work> queue;
    /**
     * Current identity, selection generation and fingerprint, replaced as a whole by
     * compare-and-set so readers always see a consistent triple. A null identity means no active
     * world.
     */
    private final AtomicReference<ActiveSelection> activeSelection =
            new AtomicReference<>(new ActiveSelection(null, 0L, ResourcePackFingerprint.DEFAULT));
    /**
     * Per-identity state, created on first use by state(). It is read by client threads and
     * written by the worker.
     */
    private final ConcurrentHashMap<MapWorldIdentity, IdentityState> identityStates = new ConcurrentHashMap<>();
    /**
     * Set once by close(). After that, new work is rejected and the worker exits when the queue is
     * empty.
     */
    private final AtomicBoolean closing = new AtomicBoolean();
    /**
     * Accepted counters grow only for batches that actually stay in the queue.
     */
    private final AtomicLong acceptedSampleBatches = new AtomicLong();
    private final AtomicLong acceptedSamples = new AtomicLong();
    /**
     * Dropped counters count batches that were queued but thrown away when the worker stopped.
     */
    private final AtomicLong droppedSampleBatches = new AtomicLong();
    private final AtomicLong droppedSamples = new AtomicLong();
    /**
     * Backpressured counters count batches turned away because the free queue space was at or
     * below the sample reserve.
     */
    private final AtomicLong backpressuredSampleBatches = new AtomicLong();
    private final AtomicLong backpressuredSamples = new AtomicLong();
    /**
     * Rejected counters count batches refused because no identity was active or the runtime was
     * closing.
     */
    private final AtomicLong rejectedSampleBatches = new AtomicLong();
    private final AtomicLong rejectedSamples = new AtomicLong();
    private final AtomicLong automaticFlushes = new AtomicLong();
    private final AtomicLong completedRegionRequests = new AtomicLong();
    private final AtomicLong failedWorkItems = new AtomicLong();
    private final Thread worker;
    /**
     * Plain fields used only by pollResourcePackFingerprint, which tick reaches. Unlike the shared
     * state they are neither atomic nor volatile.
     */
    private ResourcePackFingerprint observedResourcePacks = ResourcePackFingerprint.DEFAULT;
    private int resourcePackPollCountdown;

    /**
     * Uses the default queue size and flush interval, and a zero-count latch so the worker runs at
     * once.
     */
    public CartographerMapRuntime(Path mapsRoot) {
        this(mapsRoot, QUEUE_CAPACITY, AUTO_FLUSH_INTERVAL_NANOS, new CountDownLatch(0));
    }

    /**
     * Package-level constructor that supplies a sample hook which does nothing.
     */
    CartographerMapRuntime(Path mapsRoot, int queueCapacity, long automaticFlushIntervalNanos, CountDownLatch workerStartGate) {
        this(mapsRoot, queueCapacity, automaticFlushIntervalNanos, workerStartGate, batch -> {});
    }

    /**
     * Validates the arguments and starts the worker thread, so work can be queued as soon as
     * construction returns.
     */
    CartographerMapRuntime(
            Path mapsRoot,
            int queueCapacity,
            long automaticFlushIntervalNanos,
            CountDownLatch workerStartGate,
            SampleWorkHook sampleWorkHook
    ) {
        // Stored absolute and normalized, so every pyramid opened later sees the same root
        // whatever the current directory is.
        this.mapsRoot = Objects.requireNonNull(mapsRoot, "mapsRoot").toAbsolutePath().normalize();
        if (queueCapacity < 1 || queueCapacity > 65_536) {
            throw new IllegalArgumentException("queueCapacity must be between 1 and 65536");
        }
        if (automaticFlushIntervalNanos < 1L) {
            throw new IllegalArgumentException("automaticFlushIntervalNanos must be positive");
        }
        this.queueCapacity = queueCapacity;
        // The reserve is capped at 2 and shrinks for tiny queues. Capacity 16 gives min(2, 14) =
        // 2, capacity 3 gives 1, and capacity 1 gives min(2, max(0, -1)) = 0.
        this.sampleQueueReserve = Math.min(2, Math.max(0, queueCapacity - 2));
        this.automaticFlushIntervalNanos = automaticFlushIntervalNanos;
        this.workerStartGate = Objects.requireNonNull(workerStartGate, "workerStartGate");
        this.sampleWorkHook = Objects.requireNonNull(sampleWorkHook, "sampleWorkHook");
        this.queue = new ArrayBlockingQueue<>(queueCapacity);
        // A daemon thread, so it does not keep the JVM alive. Its only job is runWorker.
        this.worker = Thread.ofPlatform()
                .name("307 Cartographer map cache")
                .daemon(true)
                .start(this::runWorker);
    }

    /**
     * Maps are stored under the game directory in 307-studios-cartographer/maps.
     */
    public static CartographerMapRuntime createDefault(Minecraft client) {
        Objects.requireNonNull(client, "client");
        return new CartographerMapRuntime(
                client.gameDirectory.toPath().resolve("307-studios-cartographer").resolve("maps"));
    }

    /** Publishes the identity visible on the render/client thread. Duplicate ticks keep the existing selection. */
    public void tick(Minecraft client) {
        if (closing.get()) {
            return;
        }
        // An identity that cannot be resolved becomes null, which clears the active selection.
        MapWorldIdentity next = resolveIdentity(client).orElse(null);
        ResourcePackFingerprint resourcePacks = pollResourcePackFingerprint(client);
        // If neither the identity nor the fingerprint changed, this leaves the selection and its
        // generation as they were.
        updateActiveContext(next, resourcePacks);
    }

    /**
     * Returns the cached fingerprint while the countdown is above zero. A call at zero captures
     * anew and resets the countdown to 19, so a capture happens on 1 call in every 20.
     */
    private ResourcePackFingerprint pollResourcePackFingerprint(Minecraft client) {
        if (resourcePackPollCountdown > 0) {
            resourcePackPollCountdown--;
            return observedResourcePacks;
        }
        resourcePackPollCountdown = RESOURCE_PACK_POLL_INTERVAL_TICKS - 1;
        try {
            // If the capture throws a runtime exception, the previous fingerprint is returned
            // unchanged.
            observedResourcePacks = ResourcePackFingerprint.capture(client);
        } catch (RuntimeException ignored) {
            // Keep the last observed pack set.
        }
        return observedResourcePacks;
    }

    /**
     * Testing entry point that always pairs the identity with the default fingerprint. This counts
     * as a pack change if the current selection holds another fingerprint.
     */
    void updateActiveIdentityForTesting(MapWorldIdentity identity) {
        if (closing.get()) {
            return;
        }
        updateActiveContext(identity, ResourcePackFingerprint.DEFAULT);
    }

    void updateActiveContextForTesting(MapWorldIdentity identity, ResourcePackFingerprint resourcePackFingerprint) {
        if (closing.get()) {
            return;
        }
        updateActiveContext(identity, resourcePackFingerprint);
    }

    /** Submits surface samples for the active identity without blocking. */
    public boolean submitSamples(List<TerrainSample> samples) {
        // A null list throws. An empty list counts as success without queuing anything or touching
        // any counter.
        Objects.requireNonNull(samples, "samples");
        if (samples.isEmpty()) {
            return true;
        }
        // The selection is read once, so the identity and the pack fingerprint belong together.
        ActiveSelection selected = activeSelection.get();
        MapWorldIdentity identity = selected.identity();
        // With no active world the batch is counted as rejected rather than backpressured.
        if (identity == null) {
            reject(samples.size());
            return false;
        }
        return submitSamples(new TerrainSampleBatch(
                identity,
                selected.resourcePackFingerprint(),
                TerrainMapLayer.SURFACE,
                samples));
    }

    /** Enqueues samples for one identity without blocking the tick thread. */
    public boolean submitSamples(MapWorldIdentity identity, List<TerrainSample> samples) {
        // An active identity takes the live fingerprint. Any other identity takes the last
        // fingerprint the worker or selection recorded for it, or the default for an identity
        // never seen, whose state entry gets created here.
        ActiveSelection selected = activeSelection.get();
        ResourcePackFingerprint fingerprint = Objects.equals(selected.identity(), identity)
                ? selected.resourcePackFingerprint()
                : state(identity).resourcePackFingerprint;
        return submitSamples(new TerrainSampleBatch(identity, fingerprint, samples));
    }

    /** Enqueues a sample batch without blocking the tick thread. */
    @Override
    public boolean submitSamples(TerrainSampleBatch batch) {
        // Returns true only when the batch was actually left in the queue.
        return submitSamplesTracked(batch).isPresent();
    }

    /** Enqueues one batch; the returned future completes after the worker has recorded it into the cache. */
    @Override
    public Optional<CompletableFuture<Void>> submitSamplesTracked(TerrainSampleBatch batch) {
        // There are three outcomes: closing means rejected, enough spare room plus a successful
        // offer means accepted, and anything else means backpressured. Only the accepted case
        // returns a future.
        Objects.requireNonNull(batch, "batch");
        if (closing.get()) {
            reject(batch.samples().size());
            return Optional.empty();
        }
        CompletableFuture<Void> acknowledgement = new CompletableFuture<>();
        SamplesWork work = new SamplesWork(batch, acknowledgement);
        // With capacity 16 and a reserve of 2, a batch is offered while 3 or more slots are free
        // and refused once only 2 are left.
        if (queue.remainingCapacity() > sampleQueueReserve && queue.offer(work)) {
            // A close() that began after the check above may find the worker already drained, so
            // the batch is taken back and rejected unless the worker has taken it.
            if (closing.get() && queue.remove(work)) {
                reject(batch.samples().size());
                return Optional.empty();
            }
            // The counters are updated only after the close check has confirmed the batch stays
            // queued.
            acceptedSampleBatches.incrementAndGet();
            acceptedSamples.addAndGet(batch.samples().size());
            return Optional.of(acknowledgement);
        }
        backpressuredSampleBatches.incrementAndGet();
        backpressuredSamples.addAndGet(batch.samples().size());
        return Optional.empty();
    }

    /** Requests a rendered region of the active surface view with a solid unknown color. */
    public CompletableFuture<MapRegionSnapshot> requestRegion(MapRegionRequest request) {
        // Delegates with a solid style built from the request's unknown colour.
        Objects.requireNonNull(request, "request");
        return requestRegion(request, TerrainRasterStyle.solid(request.unknownArgb()));
    }

    /** Queues a background region render against the active surface view. */
    public CompletableFuture<MapRegionSnapshot> requestRegion(MapRegionRequest request, TerrainRasterStyle style) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(style, "style");
        // The view is captured now, so the render uses the selection generation and fingerprint
        // current at request time.
        ActiveView activeView = activeView().orElse(null);
        if (activeView == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("No active world"));
        }
        return requestRegion(activeView, request, style);
    }

    public CompletableFuture<MapRegionSnapshot> requestRegion(
            TerrainMapLayer layer,
            MapRegionRequest request,
            TerrainRasterStyle style
    ) {
        Objects.requireNonNull(layer, "layer");
        // Same as above, but for the given layer instead of the surface layer.
        ActiveView view = activeView(layer).orElse(null);
        if (view == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("No active world"));
        }
        return requestRegion(view, request, style);
    }

    /** Requests a region against a previously captured active view. */
    public CompletableFuture<MapRegionSnapshot> requestRegion(ActiveView activeView, MapRegionRequest request) {
        // A null view falls through to the delegate, which rejects it.
        Objects.requireNonNull(request, "request");
        return requestRegion(activeView, request, TerrainRasterStyle.solid(request.unknownArgb()));
    }

    public CompletableFuture<MapRegionSnapshot> requestRegion(
            ActiveView activeView,
            MapRegionRequest request,
            TerrainRasterStyle style
    ) {
        // Renders against the captured view's identity, generation, fingerprint and layer, even if
        // the selection has moved on since.
        Objects.requireNonNull(activeView, "activeView");
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(style, "style");
        return enqueueRegion(
                activeView.identity(),
                activeView.identityGeneration(),
                activeView.resourcePackFingerprint(),
                activeView.layer(),
                request,
                style);
    }

    /**
     * Delegates with the request's solid unknown colour.
     */
    public CompletableFuture<MapRegionSnapshot> requestRegion(MapWorldIdentity identity, MapRegionRequest request) {
        Objects.requireNonNull(request, "request");
        return requestRegion(identity, request, TerrainRasterStyle.solid(request.unknownArgb()));
    }

    /**
     * Renders the surface layer of any identity, whether it is active or not.
     */
    public CompletableFuture<MapRegionSnapshot> requestRegion(
            MapWorldIdentity identity,
            MapRegionRequest request,
            TerrainRasterStyle style
    ) {
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(style, "style");
        ActiveSelection selected = activeSelection.get();
        // A non-active identity gets selection generation 0, which is written into the snapshot.
        long selectionGeneration = Objects.equals(selected.identity(), identity) ? selected.generation() : 0L;
        ResourcePackFingerprint fingerprint = Objects.equals(selected.identity(), identity)
                ? selected.resourcePackFingerprint()
                : state(identity).resourcePackFingerprint;
        return enqueueRegion(identity, selectionGeneration, fingerprint, TerrainMapLayer.SURFACE, request, style);
    }

    /**
     * Wraps a render in region work and queues it. A closing runtime or a full queue fails the
     * returned future at once, and the caller never waits.
     */
    private CompletableFuture<MapRegionSnapshot> enqueueRegion(
            MapWorldIdentity identity,
            long selectionGeneration,
            ResourcePackFingerprint resourcePackFingerprint,
            TerrainMapLayer layer,
            MapRegionRequest request,
            TerrainRasterStyle style
    ) {
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(resourcePackFingerprint, "resourcePackFingerprint");
        Objects.requireNonNull(layer, "layer");
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(style, "style");
        if (closing.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Map cache is closing"));
        }
        CompletableFuture<MapRegionSnapshot> future = new CompletableFuture<>();
        RegionWork work = new RegionWork(
                new CacheContext(identity, resourcePackFingerprint, layer),
                selectionGeneration,
                request,
                style,
                future);
        // Region work ignores the sample reserve and may use the reserved slots. When the queue is
        // completely full, the future fails at once instead of blocking the caller. Work queued as
        // close() begins is taken back, as the worker may already have drained the queue.
        if (!queue.offer(work)) {
            future.completeExceptionally(new IllegalStateException("Map cache work queue is full"));
        } else if (closing.get() && queue.remove(work)) {
            future.completeExceptionally(new IllegalStateException("Map cache is closing"));
        }
        return future;
    }

    /** Persists the active identity's tile records without blocking the client thread. */
    public CompletableFuture<Void> flushAsync() {
        // With no active world there is nothing to flush, so the future is already complete.
        MapWorldIdentity identity = activeSelection.get().identity();
        if (identity == null) {
            return CompletableFuture.completedFuture(null);
        }
        return flushAsync(identity);
    }

    /** Persists a specific identity's surface tiles. */
    public CompletableFuture<Void> flushAsync(MapWorldIdentity identity) {
        // Flush work always targets the surface layer, using the same fingerprint choice as
        // submitSamples.
        Objects.requireNonNull(identity, "identity");
        ActiveSelection selected = activeSelection.get();
        ResourcePackFingerprint fingerprint = Objects.equals(selected.identity(), identity)
                ? selected.resourcePackFingerprint()
                : state(identity).resourcePackFingerprint;
        CompletableFuture<Void> future = new CompletableFuture<>();
        FlushWork work = new FlushWork(new CacheContext(identity, fingerprint, TerrainMapLayer.SURFACE), future);
        // While closing, or with a full queue, the returned future fails at once; it never blocks.
        // Work queued as close() begins is taken back, as the worker may already have drained.
        if (closing.get() || !queue.offer(work) || closing.get() && queue.remove(work)) {
            future.completeExceptionally(new IllegalStateException("Map cache work queue is unavailable"));
        }
        return future;
    }

    @Override
    public Optional<MapWorldIdentity> activeIdentity() {
        // Empty when no world is active.
        return Optional.ofNullable(activeSelection.get().identity());
    }

    @Override
    public ResourcePackFingerprint activeResourcePackFingerprint() {
        return activeSelection.get().resourcePackFingerprint();
    }

    /** Snapshot of active identity, generation counters, loaded cache size, and durable cache counters. */
    public Optional<ActiveView> activeView() {
        // Convenience for the surface layer.
        return activeView(TerrainMapLayer.SURFACE);
    }

    /**
     * Reading the view creates an empty state for the layer if it is absent. Its fields are read
     * one by one, so together they are not one atomic snapshot.
     */
    public Optional<ActiveView> activeView(TerrainMapLayer layer) {
        Objects.requireNonNull(layer, "layer");
        ActiveSelection selected = activeSelection.get();
        if (selected.identity() == null) {
            return Optional.empty();
        }
        // A new layer state starts with content generation 0, empty stats and a last-flush time of
        // 0.
        LayerState state = layerState(selected.identity(), layer);
        return Optional.of(new ActiveView(
                selected.identity(),
                selected.generation(),
                state.contentGeneration.get(),
                state.cacheStats,
                state.lastFlushEpochMillis,
                selected.resourcePackFingerprint(),
                layer));
    }

    /** Visible-content generation of one identity's surface layer. */
    public long contentGeneration(MapWorldIdentity identity) {
        // Surface-layer shorthand.
        return contentGeneration(identity, TerrainMapLayer.SURFACE);
    }

    /**
     * For an identity or layer never seen, this creates the state and returns 0.
     */
    public long contentGeneration(MapWorldIdentity identity, TerrainMapLayer layer) {
        return layerState(Objects.requireNonNull(identity, "identity"), Objects.requireNonNull(layer, "layer"))
                .contentGeneration.get();
    }

    public Path mapsRoot() {
        return mapsRoot;
    }

    /**
     * Stats for the active selection, or identity-free stats with zero per-layer values when no
     * world is active.
     */
    public RuntimeStats stats() {
        ActiveSelection selected = activeSelection.get();
        return stats(selected.identity(), selected.generation(), selected.resourcePackFingerprint());
    }

    /**
     * A non-active identity reports selection generation 0 and its last recorded fingerprint.
     */
    public RuntimeStats stats(MapWorldIdentity identity) {
        Objects.requireNonNull(identity, "identity");
        ActiveSelection selected = activeSelection.get();
        long selectionGeneration = Objects.equals(selected.identity(), identity) ? selected.generation() : 0L;
        ResourcePackFingerprint fingerprint = Objects.equals(selected.identity(), identity)
                ? selected.resourcePackFingerprint()
                : state(identity).resourcePackFingerprint;
        return stats(identity, selectionGeneration, fingerprint);
    }

    private RuntimeStats stats(MapWorldIdentity identity, long selectionGeneration,
                               ResourcePackFingerprint statsFingerprint) {
        return stats(identity, selectionGeneration, statsFingerprint, TerrainMapLayer.SURFACE);
    }

    /**
     * A null identity skips state lookup, so the cache stats, content generation and last-flush
     * time come out empty or zero. The global counters and queue size are read separately at call
     * time.
     */
    private RuntimeStats stats(MapWorldIdentity identity, long selectionGeneration,
                               ResourcePackFingerprint statsFingerprint, TerrainMapLayer layer) {
        IdentityState state = identity == null ? null : state(identity);
        LayerState selectedState = state == null ? null : state.layer(layer);
        Objects.requireNonNull(statsFingerprint, "statsFingerprint");
        return new RuntimeStats(
                identity,
                queue.size(),
                queueCapacity,
                acceptedSampleBatches.get(),
                acceptedSamples.get(),
                droppedSampleBatches.get(),
                droppedSamples.get(),
                completedRegionRequests.get(),
                failedWorkItems.get(),
                selectedState == null ? EMPTY_CACHE_STATS : selectedState.cacheStats,
                backpressuredSampleBatches.get(),
                backpressuredSamples.get(),
                rejectedSampleBatches.get(),
                rejectedSamples.get(),
                selectionGeneration,
                selectedState == null ? 0L : selectedState.contentGeneration.get(),
                automaticFlushes.get(),
                selectedState == null ? 0L : selectedState.lastFlushEpochMillis,
                statsFingerprint);
    }

    @Override
    public void close() {
        if (!closing.compareAndSet(false, true)) {
            return;
        }
        try {
            // Bound shutdown to the owned worker's finite final flush instead of waiting indefinitely.
            worker.join(TimeUnit.SECONDS.toMillis(10L));
            if (worker.isAlive()) {
                CartographerMod.LOGGER.warn("Cartographer map worker did not finish its bounded shutdown flush in time.");
            }
        } catch (InterruptedException interruption) {
            // Restores the caller's interrupt flag. The worker keeps running on its own.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Worker loop: polls the queue, keeps one cache open and reopens it when the context changes,
     * runs each work item, and refreshes that layer's stats. On exit it closes the cache and fails
     * whatever is still queued.
     */
    private void runWorker() {
        CacheContext openContext = null;
        TerrainTilePyramid cache = null;
        long nextAutomaticFlush = System.nanoTime() + automaticFlushIntervalNanos;
        try {
            workerStartGate.await();
            // The deadline is reset after the gate, so time spent waiting at the gate does not
            // trigger a flush on the first pass.
            nextAutomaticFlush = System.nanoTime() + automaticFlushIntervalNanos;
            // After close, the loop keeps running until the queue is empty, so work already queued
            // is still carried out.
            while (!closing.get() || !queue.isEmpty()) {
                // Checked on every pass. A 100 ms poll timeout means an idle worker checks at
                // least about ten times a second.
                nextAutomaticFlush = automaticallyFlushIfDue(openContext, cache, nextAutomaticFlush);
                Work work = queue.poll(100L, TimeUnit.MILLISECONDS);
                // While idle, the worker makes the open cache match the active surface selection.
                // It opens it ahead of any request, or closes it when the selection is cleared.
                if (work == null) {
                    ActiveSelection selected = activeSelection.get();
                    CacheContext desired = selected.identity() == null ? null :
                            new CacheContext(
                                    selected.identity(),
                                    selected.resourcePackFingerprint(),
                                    TerrainMapLayer.SURFACE);
                    if (!Objects.equals(desired, openContext)) {
                        cache = closeCache(openContext, cache);
                        openContext = null;
                        if (desired != null) {
                            try {
                                cache = openCache(desired);
                                openContext = desired;
                                nextAutomaticFlush = System.nanoTime() + automaticFlushIntervalNanos;
                            } catch (IOException exception) {
                                failedWorkItems.incrementAndGet();
                                CartographerMod.LOGGER.warn(
                                        "Could not initialize Cartographer's terrain render context.", exception);
                            }
                        }
                    }
                    continue;
                }
                // A region already cancelled by its caller is skipped without any counting. Its
                // future is already complete.
                if (work instanceof RegionWork regionWork && regionWork.future().isCancelled()) {
                    continue;
                }
                try {
                    // A work item for another context closes the current cache first, then opens
                    // its own. If opening throws, cache and context both stay null and the catch
                    // below fails the item.
                    if (!work.context().equals(openContext)) {
                        cache = closeCache(openContext, cache);
                        openContext = null;
                        cache = openCache(work.context());
                        openContext = work.context();
                        nextAutomaticFlush = System.nanoTime() + automaticFlushIntervalNanos;
                    }
                    // Records the fingerprint this identity was last served with, which later
                    // non-active lookups use.
                    state(work.identity()).resourcePackFingerprint = work.context().resourcePackFingerprint();
                    LayerState workState = layerState(work.identity(), work.context().layer());
                    if (work instanceof SamplesWork samplesWork) {
                        sampleWorkHook.beforeRecord(samplesWork.batch());
                        // The content generation rises only when at least one sample changed the
                        // cache, so resubmitting the same samples leaves it as it was.
                        if (cache.recordAllAndCountChanges(samplesWork.batch().samples()) > 0) {
                            workState.contentGeneration.incrementAndGet();
                        }
                    } else if (work instanceof RegionWork regionWork) {
                        MapRegionSnapshot snapshot = renderRegion(
                                cache,
                                regionWork.identity(),
                                regionWork.context().resourcePackFingerprint(),
                                regionWork.context().layer(),
                                regionWork.identityGeneration(),
                                regionWork.request(),
                                regionWork.style(),
                                regionWork.future());
                        // complete returns false if the caller completed or cancelled the future
                        // first, and then no completion is counted.
                        if (regionWork.future().complete(snapshot)) {
                            completedRegionRequests.incrementAndGet();
                        }
                    } else if (work instanceof FlushWork flushWork) {
                        cache.flush();
                        // Only this explicit flush path, the automatic flush and cache close stamp
                        // the last-flush time.
                        workState.lastFlushEpochMillis = System.currentTimeMillis();
                        flushWork.future().complete(null);
                    }
                    // Refreshed after every successful item, so stats readers follow the worker's
                    // progress.
                    workState.cacheStats = cache.stats();
                    if (work instanceof SamplesWork samples) {
                        // The acknowledgement is completed last, after the generation and stats
                        // are updated, so a caller who waits on it then sees both.
                        samples.acknowledgement().complete(null);
                    }
                } catch (CancellationException cancelled) {
                    if (!(work instanceof RegionWork)) {
                        failedWorkItems.incrementAndGet();
                        completeExceptionally(work, cancelled);
                        CartographerMod.LOGGER.warn("Cartographer map cache work failed.", cancelled);
                    }
                } catch (Throwable failure) {
                    failedWorkItems.incrementAndGet();
                    completeExceptionally(work, failure);
                    CartographerMod.LOGGER.warn("Cartographer map cache work failed.", failure);
                }
            }
        } catch (InterruptedException interruption) {
            Thread.currentThread().interrupt();
        } finally {
            closeCache(openContext, cache);
            Work abandoned;
            // Queued sample batches count as dropped, and every leftover future fails with "worker
            // stopped".
            while ((abandoned = queue.poll()) != null) {
                if (abandoned instanceof SamplesWork samples) {
                    drop(samples.batch().samples().size());
                }
                completeExceptionally(abandoned, new IllegalStateException("Map cache worker stopped"));
            }
        }
    }

    /**
     * Initializes the pyramid before using it, then seeds the identity's fingerprint and the
     * layer's stats from it. An IOException propagates to the caller.
     */
    private TerrainTilePyramid openCache(CacheContext context) throws IOException {
        TerrainTilePyramid cache = new TerrainTilePyramid(
                mapsRoot,
                context.identity(),
                context.resourcePackFingerprint(),
                context.layer(),
                RESIDENT_TILES);
        cache.initialize();
        IdentityState state = state(context.identity());
        state.resourcePackFingerprint = context.resourcePackFingerprint();
        state.layer(context.layer()).cacheStats = cache.stats();
        return cache;
    }

    /**
     * Always returns null, so callers can write cache = closeCache(...). On an IOException the
     * failure is counted and the layer's stats and flush time stay as they were.
     */
    private TerrainTilePyramid closeCache(CacheContext context, TerrainTilePyramid cache) {
        if (cache == null) {
            return null;
        }
        try {
            cache.close();
            if (context != null) {
                LayerState state = layerState(context.identity(), context.layer());
                state.cacheStats = cache.stats();
                state.lastFlushEpochMillis = System.currentTimeMillis();
            }
        } catch (IOException exception) {
            failedWorkItems.incrementAndGet();
            CartographerMod.LOGGER.warn("Could not flush Cartographer terrain tiles.", exception);
        }
        return null;
    }

    /**
     * With a 30 s interval and a deadline of t0+30 s, a call at t0+29.9 s does nothing. A call at
     * t0+30.05 s flushes and returns t0+60.05 s. The context is used only when cache is non-null,
     * which the worker keeps in step.
     */
    private long automaticallyFlushIfDue(CacheContext context, TerrainTilePyramid cache, long deadlineNanos) {
        long now = System.nanoTime();
        if (cache == null || now < deadlineNanos) {
            return deadlineNanos;
        }
        try {
            cache.flush();
            LayerState state = layerState(context.identity(), context.layer());
            state.cacheStats = cache.stats();
            state.lastFlushEpochMillis = System.currentTimeMillis();
            automaticFlushes.incrementAndGet();
        } catch (IOException exception) {
            failedWorkItems.incrementAndGet();
            CartographerMod.LOGGER.warn("Could not automatically flush Cartographer terrain tiles.", exception);
        }
        // The next flush is scheduled even after a failed write.
        return now + automaticFlushIntervalNanos;
    }

    /**
     * The rasterizer gets the future's cancel check, so it can stop early. The snapshot copies the
     * raster arrays and attaches stats for the requested identity, generation and layer.
     */
    private MapRegionSnapshot renderRegion(TerrainTilePyramid cache,
            MapWorldIdentity identity, ResourcePackFingerprint resourcePackFingerprint,
            TerrainMapLayer layer, long identityGeneration,
            MapRegionRequest request, TerrainRasterStyle style,
            CompletableFuture<MapRegionSnapshot> future) throws IOException {
        TerrainRegionRaster raster = TERRAIN_RASTERIZER.render(
                cache, identity, request, style, future::isCancelled);
        LayerState state = layerState(identity, layer);
        state.cacheStats = cache.stats();
        // The generation read here reflects every sample batch that the worker handled before this
        // region.
        long contentGeneration = state.contentGeneration.get();
        RuntimeStats snapshotStats = stats(identity, identityGeneration, resourcePackFingerprint, layer);
        return new MapRegionSnapshot(identity, request, raster.copyArgb(), raster.copyHeights(),
                raster.copyExplored(), raster.exploredCount(), identityGeneration, contentGeneration,
                System.currentTimeMillis(), snapshotStats, raster.workStats().lodLevel());
    }

    /**
     * A compare-and-set loop: if the identity and fingerprint already match, it returns without a
     * new generation. Otherwise it installs a selection with the generation plus one, and retries
     * if another thread swapped it first.
     */
    private void updateActiveContext(MapWorldIdentity next, ResourcePackFingerprint resourcePackFingerprint) {
        Objects.requireNonNull(resourcePackFingerprint, "resourcePackFingerprint");
        ActiveSelection previous;
        ActiveSelection replacement;
        do {
            previous = activeSelection.get();
            if (Objects.equals(previous.identity(), next)
                    && previous.resourcePackFingerprint().equals(resourcePackFingerprint)) {
                return;
            }
            // incrementExact throws an ArithmeticException rather than wrapping around to a
            // negative generation.
            replacement = new ActiveSelection(next, Math.incrementExact(previous.generation()),
                    resourcePackFingerprint);
        } while (!activeSelection.compareAndSet(previous, replacement));
        if (next != null) {
            // Runs only for the thread that won the swap. The new fingerprint is recorded so later
            // lookups for this identity pick it up.
            IdentityState state = state(next);
            state.resourcePackFingerprint = resourcePackFingerprint;
            // Switching to another identity does not bump content generations. Only a pack change
            // on the same identity bumps them, and only for layers that already exist.
            if (Objects.equals(previous.identity(), next)
                    && !previous.resourcePackFingerprint().equals(resourcePackFingerprint)) {
                // A pack update is a real content event even when the visible world identity is unchanged.
                state.layers.values().forEach(layerState -> layerState.contentGeneration.incrementAndGet());
            }
        }
    }

    /**
     * Creates the state on first access. Concurrent callers get the same instance.
     */
    private IdentityState state(MapWorldIdentity identity) {
        return identityStates.computeIfAbsent(Objects.requireNonNull(identity, "identity"), ignored -> new IdentityState());
    }

    private LayerState layerState(MapWorldIdentity identity, TerrainMapLayer layer) {
        return state(identity).layer(layer);
    }

    /**
     * Without a level, a player, a local server object or a non-blank server address, there is no
     * identity. A single-player world is keyed by save folder, seed and dimension, and a remote
     * world by address and dimension, with realms marked apart.
     */
    private static Optional<MapWorldIdentity> resolveIdentity(Minecraft client) {
        if (client == null || client.level == null || client.player == null) {
            return Optional.empty();
        }
        String dimension = client.level.dimension().identifier().toString();
        if (client.isLocalServer()) {
            if (client.getSingleplayerServer() == null) {
                return Optional.empty();
            }
            Path saveRoot = client.getSingleplayerServer().getWorldPath(LevelResource.ROOT);
            long seed = client.getSingleplayerServer().getWorldGenSettings().options().seed();
            return Optional.of(MapWorldIdentity.singleplayer(saveRoot, seed, dimension));
        }
        ServerData server = client.getCurrentServer();
        if (server == null || server.ip == null || server.ip.isBlank()) {
            return Optional.empty();
        }
        if (server.isRealm()) {
            return Optional.of(MapWorldIdentity.realm(server.ip, dimension));
        }
        return Optional.of(MapWorldIdentity.multiplayer(server.ip, dimension));
    }

    /**
     * Used only for batches abandoned when the worker stops.
     */
    private void drop(int samples) {
        droppedSampleBatches.incrementAndGet();
        droppedSamples.addAndGet(samples);
    }

    /**
     * Used when no identity is active or the runtime is closing.
     */
    private void reject(int samples) {
        rejectedSampleBatches.incrementAndGet();
        rejectedSamples.addAndGet(samples);
    }

    /**
     * Fails the future that belongs to the work kind. Since the interface is sealed, these three
     * checks cover every case.
     */
    private static void completeExceptionally(Work work, Throwable failure) {
        if (work instanceof SamplesWork samples) samples.acknowledgement().completeExceptionally(failure);
        if (work instanceof RegionWork region) region.future().completeExceptionally(failure);
        if (work instanceof FlushWork flush) flush.future().completeExceptionally(failure);
    }

    /**
     * Point-in-time counters and per-layer values for one identity. The identity may be null when
     * no world is active.
     */
    public record RuntimeStats(
            MapWorldIdentity identity,
            int queuedWorkItems,
            int queueCapacity,
            long acceptedSampleBatches,
            long acceptedSamples,
            long droppedSampleBatches,
            long droppedSamples,
            long completedRegionRequests,
            long failedWorkItems,
            PersistentTerrainTileCache.Stats cacheStats,
            long backpressuredSampleBatches,
            long backpressuredSamples,
            long rejectedSampleBatches,
            long rejectedSamples,
            long identityGeneration,
            long contentGeneration,
            long automaticFlushes,
            long lastFlushEpochMillis,
            ResourcePackFingerprint resourcePackFingerprint
    ) {
        /**
         * The cache stats and fingerprint must be non-null, and both generations non-negative.
         */
        public RuntimeStats(
                MapWorldIdentity identity,
                int queuedWorkItems,
                int queueCapacity,
                long acceptedSampleBatches,
                long acceptedSamples,
                long droppedSampleBatches,
                long droppedSamples,
                long completedRegionRequests,
                long failedWorkItems,
                PersistentTerrainTileCache.Stats cacheStats,
                long backpressuredSampleBatches,
                long backpressuredSamples,
                long rejectedSampleBatches,
                long rejectedSamples,
                long identityGeneration,
                long contentGeneration,
                long automaticFlushes,
                long lastFlushEpochMillis,
                ResourcePackFingerprint resourcePackFingerprint
        ) {
            Objects.requireNonNull(cacheStats, "cacheStats");
            Objects.requireNonNull(resourcePackFingerprint, "resourcePackFingerprint");
            if (identityGeneration < 0L || contentGeneration < 0L) {
                throw new IllegalArgumentException("runtime generations must not be negative");
            }
            this.identity = identity;
            this.queuedWorkItems = queuedWorkItems;
            this.queueCapacity = queueCapacity;
            this.acceptedSampleBatches = acceptedSampleBatches;
            this.acceptedSamples = acceptedSamples;
            this.droppedSampleBatches = droppedSampleBatches;
            this.droppedSamples = droppedSamples;
            this.completedRegionRequests = completedRegionRequests;
            this.failedWorkItems = failedWorkItems;
            this.cacheStats = cacheStats;
            this.backpressuredSampleBatches = backpressuredSampleBatches;
            this.backpressuredSamples = backpressuredSamples;
            this.rejectedSampleBatches = rejectedSampleBatches;
            this.rejectedSamples = rejectedSamples;
            this.identityGeneration = identityGeneration;
            this.contentGeneration = contentGeneration;
            this.automaticFlushes = automaticFlushes;
            this.lastFlushEpochMillis = lastFlushEpochMillis;
            this.resourcePackFingerprint = resourcePackFingerprint;
        }

        /**
         * Shorter form that fills in the default fingerprint.
         */
        public RuntimeStats(
                MapWorldIdentity identity,
                int queuedWorkItems,
                int queueCapacity,
                long acceptedSampleBatches,
                long acceptedSamples,
                long droppedSampleBatches,
                long droppedSamples,
                long completedRegionRequests,
                long failedWorkItems,
                PersistentTerrainTileCache.Stats cacheStats,
                long backpressuredSampleBatches,
                long backpressuredSamples,
                long rejectedSampleBatches,
                long rejectedSamples,
                long identityGeneration,
                long contentGeneration,
                long automaticFlushes,
                long lastFlushEpochMillis
        ) {
            this(identity, queuedWorkItems, queueCapacity, acceptedSampleBatches, acceptedSamples,
                    droppedSampleBatches, droppedSamples, completedRegionRequests, failedWorkItems,
                    cacheStats, backpressuredSampleBatches, backpressuredSamples, rejectedSampleBatches,
                    rejectedSamples, identityGeneration, contentGeneration, automaticFlushes,
                    lastFlushEpochMillis, ResourcePackFingerprint.DEFAULT);
        }
    }

    /**
     * Active identity, selection generation, per-layer state and fingerprint as captured for one
     * layer. A view can be handed back to requestRegion.
     */
    public record ActiveView(
            MapWorldIdentity identity,
            long identityGeneration,
            long contentGeneration,
            PersistentTerrainTileCache.Stats cacheStats,
            long lastFlushEpochMillis,
            ResourcePackFingerprint resourcePackFingerprint,
            TerrainMapLayer layer
    ) {
        /**
         * Requires a non-null identity, stats, fingerprint and layer, and non-negative counters.
         */
        public ActiveView(
                MapWorldIdentity identity,
                long identityGeneration,
                long contentGeneration,
                PersistentTerrainTileCache.Stats cacheStats,
                long lastFlushEpochMillis,
                ResourcePackFingerprint resourcePackFingerprint,
                TerrainMapLayer layer
        ) {
            Objects.requireNonNull(identity, "identity");
            Objects.requireNonNull(cacheStats, "cacheStats");
            Objects.requireNonNull(resourcePackFingerprint, "resourcePackFingerprint");
            Objects.requireNonNull(layer, "layer");
            if (identityGeneration < 0L || contentGeneration < 0L || lastFlushEpochMillis < 0L) {
                throw new IllegalArgumentException("active-view counters must not be negative");
            }
            this.identity = identity;
            this.identityGeneration = identityGeneration;
            this.contentGeneration = contentGeneration;
            this.cacheStats = cacheStats;
            this.lastFlushEpochMillis = lastFlushEpochMillis;
            this.resourcePackFingerprint = resourcePackFingerprint;
            this.layer = layer;
        }

        /**
         * Fills in the default fingerprint and the surface layer.
         */
        public ActiveView(
                MapWorldIdentity identity,
                long identityGeneration,
                long contentGeneration,
                PersistentTerrainTileCache.Stats cacheStats,
                long lastFlushEpochMillis
        ) {
            this(identity, identityGeneration, contentGeneration,
                    cacheStats, lastFlushEpochMillis, ResourcePackFingerprint.DEFAULT, TerrainMapLayer.SURFACE);
        }

        /**
         * Fills in the surface layer.
         */
        public ActiveView(
                MapWorldIdentity identity,
                long identityGeneration,
                long contentGeneration,
                PersistentTerrainTileCache.Stats cacheStats,
                long lastFlushEpochMillis,
                ResourcePackFingerprint resourcePackFingerprint
        ) {
            this(identity, identityGeneration, contentGeneration, cacheStats, lastFlushEpochMillis,
                    resourcePackFingerprint, TerrainMapLayer.SURFACE);
        }
    }

    /**
     * The triple swapped atomically as the active selection. Its generation rises with every
     * change of identity or fingerprint.
     */
    private record ActiveSelection(
            MapWorldIdentity identity,
            long generation,
            ResourcePackFingerprint resourcePackFingerprint
    ) {
        private ActiveSelection {
            if (generation < 0L) {
                throw new IllegalArgumentException("negative identity generation");
            }
            Objects.requireNonNull(resourcePackFingerprint, "resourcePackFingerprint");
        }
    }

    /**
     * State for one identity across its layers. The fingerprint field is volatile because both the
     * tick thread and the worker write it.
     */
    private static final class IdentityState {
        private final ConcurrentHashMap<TerrainMapLayer, LayerState> layers = new ConcurrentHashMap<>();
        private volatile ResourcePackFingerprint resourcePackFingerprint = ResourcePackFingerprint.DEFAULT;

        private LayerState layer(TerrainMapLayer layer) {
            return layers.computeIfAbsent(Objects.requireNonNull(layer, "layer"),
                    ignored -> new LayerState());
        }
    }

    /**
     * Per-layer counters. The content generation is atomic because only the worker and pack
     * changes increment it, while any thread may read it.
     */
    private static final class LayerState {
        private final AtomicLong contentGeneration = new AtomicLong();
        private volatile PersistentTerrainTileCache.Stats cacheStats = EMPTY_CACHE_STATS;
        private volatile long lastFlushEpochMillis;
    }

    /**
     * One queued unit. Its context picks the cache that the worker must have open.
     */
    private sealed interface Work permits SamplesWork, RegionWork, FlushWork {
        CacheContext context();

        default MapWorldIdentity identity() {
            return context().identity();
        }
    }

    /**
     * Rejects a null batch or acknowledgement at construction.
     */
    private record SamplesWork(TerrainSampleBatch batch,
                               CompletableFuture<Void> acknowledgement) implements Work {
        private SamplesWork {
            Objects.requireNonNull(batch, "batch");
            Objects.requireNonNull(acknowledgement, "acknowledgement");
        }

        /**
         * Rebuilt from the batch on each call. Record equality makes it compare equal to the
         * worker's open context.
         */
        @Override
        public CacheContext context() {
            return new CacheContext(
                    batch.identity(), batch.resourcePackFingerprint(), batch.layer());
        }
    }

    /**
     * identityGeneration is the selection generation at request time, carried into the snapshot.
     */
    private record RegionWork(CacheContext context,
                              long identityGeneration,
                              MapRegionRequest request,
                              TerrainRasterStyle style,
                              CompletableFuture<MapRegionSnapshot> future) implements Work {
    }

    private record FlushWork(CacheContext context, CompletableFuture<Void> future) implements Work {
    }

    /**
     * Record equality on identity, fingerprint and layer decides whether the worker can reuse its
     * open cache. A pack change alone makes a new context and so opens a new pyramid.
     */
    private record CacheContext(
            MapWorldIdentity identity,
            ResourcePackFingerprint resourcePackFingerprint,
            TerrainMapLayer layer
    ) {
        private CacheContext {
            Objects.requireNonNull(identity, "identity");
            Objects.requireNonNull(resourcePackFingerprint, "resourcePackFingerprint");
            Objects.requireNonNull(layer, "layer");
        }
    }

    /**
     * Hook run on the worker thread before each batch is recorded. A thrown exception fails that
     * batch's acknowledgement and is counted as a failed item.
     */
    @FunctionalInterface
    interface SampleWorkHook {
        void beforeRecord(TerrainSampleBatch batch) throws Exception;
    }
}
