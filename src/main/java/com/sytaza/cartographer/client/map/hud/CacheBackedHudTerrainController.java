package com.sytaza.cartographer.client.map.hud;

import com.sytaza.cartographer.client.map.cache.CartographerMapRuntime;
import com.sytaza.cartographer.client.map.cache.MapRegionSnapshot;
import com.sytaza.cartographer.client.map.cache.TerrainRasterStyle;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Turns the HUD's quantised centre and zoom into region requests against the shared cache and
 * keeps the newest finished frame. Runs on the client tick; at most one request is in flight.
 */
public final class CacheBackedHudTerrainController {
    /** A failed request is retried after this many updates, since a full queue fails at once. */
    private static final int RETRY_DELAY_TICKS = 20;

    private final HudTerrainSource source;
    private final HudTerrainRequestPlanner planner = new HudTerrainRequestPlanner();
    private Pending pending;
    private HudTerrainFrame frame;
    private int retryCooldown;
    private long requestedFrames;
    private boolean closed;

    public CacheBackedHudTerrainController(HudTerrainSource source) {
        this.source = Objects.requireNonNull(source, "source");
    }

    /**
     * Never throws: a failing source or planner only delays the next request. A centre or zoom
     * change waits for the request in flight; a content change refreshes only once nothing is in
     * flight, and the old frame stays meanwhile.
     */
    public void update(int centerX, int centerZ, double zoom) {
        if (closed) {
            return;
        }
        try {
            CartographerMapRuntime.ActiveView view = source.activeView().orElse(null);
            if (view == null) {
                // No world: nothing to draw and nothing worth finishing.
                cancelPending();
                frame = null;
                retryCooldown = 0;
                return;
            }
            // Another world, pack set or layer: the old frame and request are meaningless now.
            if (pending != null && !sameSelection(pending.view(), view)) {
                cancelPending();
                retryCooldown = 0;
            }
            if (frame != null && (frame.identityGeneration() != view.identityGeneration()
                || !frame.layer().equals(view.layer()))) {
                frame = null;
            }
            consumeCompleted(view);
            if (pending != null) {
                return;
            }
            if (retryCooldown > 0) {
                retryCooldown--;
                return;
            }
            HudTerrainRequestPlanner.Plan plan = planner.plan(centerX, centerZ, zoom);
            if (frame != null
                && frame.centerBlockX() == plan.centerBlockX()
                && frame.centerBlockZ() == plan.centerBlockZ()
                && Double.compare(frame.zoom(), plan.zoom()) == 0
                && view.contentGeneration() <= frame.contentGeneration()) {
                return;
            }
            CompletableFuture<MapRegionSnapshot> future = Objects.requireNonNull(
                source.request(view, plan.request(), TerrainRasterStyle.MINIMAP),
                "HUD terrain source returned a null future");
            pending = new Pending(view, plan, future);
            requestedFrames++;
        } catch (RuntimeException exception) {
            retryCooldown = RETRY_DELAY_TICKS;
        }
    }

    /** The newest accepted frame, the same object until a newer one is accepted. */
    public Optional<HudTerrainFrame> frame() {
        return Optional.ofNullable(frame);
    }

    public Stats stats() {
        return new Stats(requestedFrames);
    }

    /** Cancels the request in flight and drops the frame; later updates do nothing. */
    public void close() {
        closed = true;
        cancelPending();
        frame = null;
    }

    /**
     * The slot is cleared before join, so a failed future never blocks later requests. A snapshot
     * from another identity generation is dropped unfinished.
     */
    private void consumeCompleted(CartographerMapRuntime.ActiveView view) {
        if (pending == null || !pending.future().isDone()) {
            return;
        }
        Pending completed = pending;
        pending = null;
        try {
            MapRegionSnapshot snapshot = completed.future().join();
            if (snapshot.identityGeneration() == view.identityGeneration()) {
                frame = planner.finish(completed.plan(), snapshot, completed.view().layer());
            }
        } catch (RuntimeException exception) {
            retryCooldown = RETRY_DELAY_TICKS;
        }
    }

    private void cancelPending() {
        if (pending != null) {
            pending.future().cancel(false);
            pending = null;
        }
    }

    private static boolean sameSelection(CartographerMapRuntime.ActiveView requested,
                                         CartographerMapRuntime.ActiveView current) {
        return requested.identityGeneration() == current.identityGeneration()
            && requested.layer().equals(current.layer());
    }

    public record Stats(long requestedFrames) {
    }

    private record Pending(
        CartographerMapRuntime.ActiveView view,
        HudTerrainRequestPlanner.Plan plan,
        CompletableFuture<MapRegionSnapshot> future
    ) {
    }
}
