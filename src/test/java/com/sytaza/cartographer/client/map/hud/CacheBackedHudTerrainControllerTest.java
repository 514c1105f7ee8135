/*
 * Drives the HUD terrain controller with a fake source whose futures are completed by hand. The
 * tests check when it requests frames, which frame it shows, and how it handles failures, world
 * changes and close. Each test calls update with a centre and zoom the way a tick would, then
 * answers the newest request with FakeSource.completeLast. The controller only picks the answer up
 * on a later update, which is why a second update comes before frame() is read.
 * stats().requestedFrames counts only the requests that reached the source and returned a future.
 */
package com.sytaza.cartographer.client.map.hud;

import com.sytaza.cartographer.client.map.cache.CartographerMapRuntime;
import com.sytaza.cartographer.client.map.cache.MapRegionRequest;
import com.sytaza.cartographer.client.map.cache.MapRegionSnapshot;
import com.sytaza.cartographer.client.map.cache.MapWorldIdentity;
import com.sytaza.cartographer.client.map.cache.PersistentTerrainTileCache;
import com.sytaza.cartographer.client.map.cache.ResourcePackFingerprint;
import com.sytaza.cartographer.client.map.cache.TerrainMapLayer;
import com.sytaza.cartographer.client.map.cache.TerrainRasterStyle;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CacheBackedHudTerrainControllerTest {
    /**
     * Every view and snapshot shares this identity, so only the generations and the layer in
     * ActiveView change between steps.
     */
    private static final MapWorldIdentity WORLD =
            new MapWorldIdentity(MapWorldIdentity.Kind.TEST, "hud-test", "minecraft:overworld");
    private static final PersistentTerrainTileCache.Stats NO_CACHE =
            new PersistentTerrainTileCache.Stats(0, 0, 0L, 0L, 0L, 0L, 0L, 0L);

    @Test
    void requestsOnlyWhenCentreZoomContentOrLayerMoved() {
        // The source starts with identity generation 1, content generation 0 and the surface
        // layer.
        FakeSource source = new FakeSource(view(1, 0, TerrainMapLayer.SURFACE));
        CacheBackedHudTerrainController controller = new CacheBackedHudTerrainController(source);
        assertTrue(controller.frame().isEmpty());

        controller.update(0, 0, 1.0);
        // Completing the future is not enough on its own: the frame appears on the next update,
        // and a third identical update keeps the same instance without a new request.
        source.completeLast();
        controller.update(0, 0, 1.0);
        HudTerrainFrame first = controller.frame().orElseThrow();
        controller.update(0, 0, 1.0);
        assertEquals(1, controller.stats().requestedFrames());
        assertSame(first, controller.frame().orElseThrow());

        // A moved centre keeps the old frame until the new one arrives.
        controller.update(8, 0, 1.0);
        assertEquals(2, controller.stats().requestedFrames());
        assertSame(first, controller.frame().orElseThrow());
        source.completeLast();
        controller.update(8, 0, 1.0);
        assertNotSame(first, controller.frame().orElseThrow());
        assertEquals(8, controller.frame().orElseThrow().centerBlockX());

        // A zoom change from 1.0 to 2.0 is enough to send request 3.
        controller.update(8, 0, 2.0);
        source.completeLast();
        controller.update(8, 0, 2.0);
        assertEquals(3, controller.stats().requestedFrames());

        // Raising the content generation from 0 to 5 sends request 4, and the frame then reports
        // generation 5.
        source.view = view(1, 5, TerrainMapLayer.SURFACE);
        controller.update(8, 0, 2.0);
        source.completeLast();
        controller.update(8, 0, 2.0);
        assertEquals(4, controller.stats().requestedFrames());
        assertEquals(5, controller.frame().orElseThrow().contentGeneration());

        // A frame from the old layer is not shown.
        TerrainMapLayer cave = TerrainMapLayer.caveAt(40);
        source.view = view(1, 0, cave);
        controller.update(8, 0, 2.0);
        assertEquals(5, controller.stats().requestedFrames());
        assertTrue(controller.frame().isEmpty());
        source.completeLast();
        controller.update(8, 0, 2.0);
        assertEquals(cave, controller.frame().orElseThrow().layer());
        assertEquals(5, controller.stats().requestedFrames());
    }

    @Test
    void keepsAtMostOneRequestInFlightAndLetsContentChangesWait() {
        FakeSource source = new FakeSource(view(1, 0, TerrainMapLayer.SURFACE));
        CacheBackedHudTerrainController controller = new CacheBackedHudTerrainController(source);

        // Centre, zoom and content all change while the first request is pending. Still only one
        // request goes out, and it is left running rather than cancelled.
        controller.update(0, 0, 1.0);
        controller.update(16, 0, 1.0);
        controller.update(32, 0, 2.0);
        source.view = view(1, 3, TerrainMapLayer.SURFACE);
        controller.update(32, 0, 2.0);
        assertEquals(1, controller.stats().requestedFrames());
        assertFalse(source.last().isCancelled());

        // The late frame is published for its own centre, then the latest geometry is requested.
        source.completeLast();
        controller.update(32, 0, 2.0);
        assertEquals(0, controller.frame().orElseThrow().centerBlockX());
        assertEquals(2, controller.stats().requestedFrames());
        assertEquals(2, source.calls.size());
    }

    @Test
    void retriesAFailedRequestAfterACooldownWithoutThrowing() {
        FakeSource source = new FakeSource(view(1, 0, TerrainMapLayer.SURFACE));
        CacheBackedHudTerrainController controller = new CacheBackedHudTerrainController(source);

        controller.update(0, 0, 1.0);
        // After the failure, twenty updates pass without a retry, and the twenty-first, below,
        // sends request 2.
        source.last().completeExceptionally(new IllegalStateException("Map cache work queue is full"));
        for (int tick = 0; tick < 20; tick++) {
            controller.update(0, 0, 1.0);
        }
        assertEquals(1, controller.stats().requestedFrames());
        assertTrue(controller.frame().isEmpty());
        controller.update(0, 0, 1.0);
        assertEquals(2, controller.stats().requestedFrames());
        source.completeLast();
        controller.update(0, 0, 1.0);
        assertTrue(controller.frame().isPresent());

        // A throwing source or a null future stays inside update and is not counted.
        source.view = view(1, 9, TerrainMapLayer.SURFACE);
        source.failure = new IllegalStateException("boom");
        assertDoesNotThrow(() -> controller.update(0, 0, 1.0));
        source.failure = null;
        source.returnNull = true;
        for (int tick = 0; tick < 21; tick++) {
            assertDoesNotThrow(() -> controller.update(0, 0, 1.0));
        }
        assertEquals(2, controller.stats().requestedFrames());
        assertTrue(controller.frame().isPresent());
    }

    @Test
    void dropsTheFrameAndCancelsWorkWhenTheWorldGoesOrChanges() {
        FakeSource source = new FakeSource(view(1, 0, TerrainMapLayer.SURFACE));
        CacheBackedHudTerrainController controller = new CacheBackedHudTerrainController(source);
        // A shown frame plus a pending request for centre 8 set up the world-loss check below.
        controller.update(0, 0, 1.0);
        source.completeLast();
        controller.update(0, 0, 1.0);
        controller.update(8, 0, 1.0);
        CompletableFuture<MapRegionSnapshot> inFlight = source.last();

        // With no active view, update cancels the pending future and drops the frame.
        source.view = null;
        controller.update(0, 0, 1.0);
        assertTrue(inFlight.isCancelled());
        assertTrue(controller.frame().isEmpty());

        // A new identity generation gets a fresh request; the old world's reply is never shown.
        source.view = view(1, 0, TerrainMapLayer.SURFACE);
        controller.update(0, 0, 1.0);
        CompletableFuture<MapRegionSnapshot> oldWorld = source.last();
        // Identity generation 2 cancels the generation 1 request and clears the frame. Only the
        // answer for generation 2 gets published.
        source.view = view(2, 0, TerrainMapLayer.SURFACE);
        controller.update(0, 0, 1.0);
        assertTrue(oldWorld.isCancelled());
        assertTrue(controller.frame().isEmpty());
        source.completeLast();
        controller.update(0, 0, 1.0);
        assertEquals(2, controller.frame().orElseThrow().identityGeneration());

        // close cancels the pending request, clears the frame and can be called twice. Updates
        // after it never reach the source.
        controller.update(8, 0, 1.0);
        CompletableFuture<MapRegionSnapshot> atClose = source.last();
        controller.close();
        controller.close();
        assertTrue(atClose.isCancelled());
        assertTrue(controller.frame().isEmpty());
        int calls = source.calls.size();
        controller.update(16, 0, 1.0);
        assertEquals(calls, source.calls.size());
    }

    /**
     * Builds a view that differs only in identity generation, content generation and layer. The
     * remaining fields are fixed zeros and defaults.
     */
    private static CartographerMapRuntime.ActiveView view(long identityGeneration, long contentGeneration,
                                                         TerrainMapLayer layer) {
        return new CartographerMapRuntime.ActiveView(WORLD, identityGeneration, contentGeneration, NO_CACHE, 0L,
                ResourcePackFingerprint.DEFAULT, layer);
    }

    /**
     * Keeps the view exactly as passed, so completeLast can echo its generations back in the
     * snapshot.
     */
    private record Call(CartographerMapRuntime.ActiveView view, MapRegionRequest request,
                        CompletableFuture<MapRegionSnapshot> future) {
    }

    /**
     * Tests swap view between updates, and failure and returnNull stand for a throwing source and
     * a null future. Every request that returns a future is appended to calls in order.
     */
    private static final class FakeSource implements HudTerrainSource {
        private final List<Call> calls = new ArrayList<>();
        private CartographerMapRuntime.ActiveView view;
        private RuntimeException failure;
        private boolean returnNull;

        private FakeSource(CartographerMapRuntime.ActiveView view) {
            this.view = view;
        }

        @Override
        public Optional<CartographerMapRuntime.ActiveView> activeView() {
            return Optional.ofNullable(view);
        }

        @Override
        public CompletableFuture<MapRegionSnapshot> request(CartographerMapRuntime.ActiveView activeView,
                                                            MapRegionRequest request, TerrainRasterStyle style) {
            // Throwing before the add keeps a failed call out of calls, so calls.size matches the
            // accepted requests.
            if (failure != null) {
                throw failure;
            }
            if (returnNull) {
                return null;
            }
            CompletableFuture<MapRegionSnapshot> future = new CompletableFuture<>();
            calls.add(new Call(activeView, request, future));
            return future;
        }

        /**
         * List.getLast throws on an empty list, so this is only used after a request has been
         * recorded.
         */
        private CompletableFuture<MapRegionSnapshot> last() {
            return calls.getLast().future();
        }

        /** Answers the newest request with an unexplored raster of its own geometry. */
        private void completeLast() {
            // Only the newest call is answered, and any older pending futures stay open.
            Call call = calls.getLast();
            MapRegionRequest request = call.request();
            // The generations come from the call's own view, so the snapshot matches the request
            // it answers even after view has changed.
            CartographerMapRuntime.RuntimeStats stats = new CartographerMapRuntime.RuntimeStats(
                    WORLD, 0, 0, 0L, 0L, 0L, 0L, 0L, 0L, NO_CACHE, 0L, 0L, 0L, 0L,
                    call.view().identityGeneration(), call.view().contentGeneration(), 0L, 0L);
            // An all-zero pixel array sized width × height and an empty BitSet give a raster with
            // nothing explored.
            call.future().complete(new MapRegionSnapshot(
                    WORLD,
                    request,
                    new int[request.widthPixels() * request.heightPixels()],
                    new BitSet(),
                    0,
                    call.view().identityGeneration(),
                    call.view().contentGeneration(),
                    0L,
                    stats));
        }
    }
}
