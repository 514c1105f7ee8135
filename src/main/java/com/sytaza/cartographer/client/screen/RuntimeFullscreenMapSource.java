/*
 * Serves fullscreen map regions from the cartographer runtime for the currently selected terrain
 * layer. request turns a pixel-centred request into the runtime's corner-based request, asks the
 * runtime for a snapshot, and converts it back into a Region tagged with an identity token. The
 * token combines world identity, resource pack fingerprint and layer, so results fetched before a
 * layer toggle or pack change carry a different token. stats builds the same token and reports
 * cache counters and the content generation of the active view.
 */
package com.sytaza.cartographer.client.screen;

import com.sytaza.cartographer.client.map.cache.CartographerMapRuntime;
import com.sytaza.cartographer.client.map.cache.MapRegionRequest;
import com.sytaza.cartographer.client.map.cache.MapRegionSnapshot;
import com.sytaza.cartographer.client.map.cache.MapWorldIdentity;
import com.sytaza.cartographer.client.map.cache.PersistentTerrainTileCache;
import com.sytaza.cartographer.client.map.cache.ResourcePackFingerprint;
import com.sytaza.cartographer.client.map.cache.TerrainMapLayer;
import com.sytaza.cartographer.client.map.cache.TerrainRasterStyle;

import java.util.BitSet;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

final class RuntimeFullscreenMapSource implements FullscreenMapSource {
    private static final int UNKNOWN_ARGB = 0xFF11171C;

    private final CartographerMapRuntime runtime;
    /**
     * The field is volatile so that a toggle made on one thread is seen by later requests on any
     * thread.
     */
    private volatile TerrainMapLayer layer = TerrainMapLayer.SURFACE;

    RuntimeFullscreenMapSource(CartographerMapRuntime runtime) {
        this.runtime = Objects.requireNonNull(runtime, "runtime");
    }

    @Override
    public CompletableFuture<Region> request(RegionRequest request) {
        // The active view is looked up again on every request, so a layer toggle or world change
        // takes effect from the next call onward.
        CartographerMapRuntime.ActiveView activeView = runtime.activeView(layer).orElse(null);
        if (activeView == null)
            return CompletableFuture.failedFuture(new IllegalStateException("No active world"));

        // Integer halving drops the odd pixel: width 5 at 2 blocks per pixel gives a half-width of
        // 4 blocks, so the minimum X is centre minus 4.
        int halfWidthBlocks = Math.multiplyExact(request.width() / 2, request.blocksPerPixel());
        int halfHeightBlocks = Math.multiplyExact(request.height() / 2, request.blocksPerPixel());
        MapRegionRequest runtimeRequest = new MapRegionRequest(
            Math.subtractExact(request.centerBlockX(), halfWidthBlocks),
            Math.subtractExact(request.centerBlockZ(), halfHeightBlocks),
            request.width(), request.height(), request.blocksPerPixel(), UNKNOWN_ARGB);
        CompletableFuture<MapRegionSnapshot> upstream =
            runtime.requestRegion(activeView, runtimeRequest, TerrainRasterStyle.CARTOGRAPHER);
        String identityToken = identityToken(
            activeView.identity(), activeView.resourcePackFingerprint(), activeView.layer());
        CompletableFuture<Region> adapted = upstream.thenApply(snapshot -> adapt(snapshot, identityToken));
        // Cancelling the returned future also cancels the runtime request, without interruption,
        // so superseded requests can stop work upstream.
        adapted.whenComplete((ignored, failure) -> {
            if (adapted.isCancelled()) upstream.cancel(false);
        });
        return adapted;
    }

    @Override
    public Stats stats() {
        CartographerMapRuntime.ActiveView activeView = runtime.activeView(layer).orElse(null);
        if (activeView == null) return Stats.unavailable();
        MapWorldIdentity identity = activeView.identity();
        PersistentTerrainTileCache.Stats cache = activeView.cacheStats();
        return new Stats(
            identityToken(identity, activeView.resourcePackFingerprint(), activeView.layer()),
            identity.dimensionId(), true,
            cache.residentTiles(), cache.dirtyTiles(), cache.diskLoads(), cache.diskWrites(),
            activeView.contentGeneration());
    }

    @Override
    public boolean toggleLayer(int playerBlockY) {
        // Surface switches to the cave layer chosen for the player's height, and any cave layer
        // switches back to surface; the method always reports a change.
        layer = layer.isSurface() ? TerrainMapLayer.caveAt(playerBlockY) : TerrainMapLayer.SURFACE;
        return true;
    }

    @Override
    public String layerLabel() {
        return layer.displayName();
    }

    private Region adapt(MapRegionSnapshot snapshot, String identityToken) {
        MapRegionRequest request = snapshot.request();
        BitSet known = snapshot.known();
        boolean[] explored = new boolean[request.widthPixels() * request.heightPixels()];
        // The loop copies each set bit of the known BitSet into the explored array by index.
        for (int index = known.nextSetBit(0); index >= 0; index = known.nextSetBit(index + 1)) {
            explored[index] = true;
            // Stopping at the largest int keeps index + 1 from overflowing to a negative start
            // index.
            if (index == Integer.MAX_VALUE) break;
        }
        // This reverses the corner shift made in request, so the centre matches the request
        // exactly: minimum 488 plus 128 pixels at 4 blocks per pixel gives back 1000.
        int centerX = request.minBlockX() + (request.widthPixels() / 2) * request.blocksPerPixel();
        int centerZ = request.minBlockZ() + (request.heightPixels() / 2) * request.blocksPerPixel();
        return new Region(identityToken, centerX, centerZ, request.blocksPerPixel(),
            request.widthPixels(), request.heightPixels(), snapshot.argb(), explored, snapshot.knownCount(),
            snapshot.contentGeneration(), snapshot.lodLevel());
    }

    private static String identityToken(
        MapWorldIdentity identity, ResourcePackFingerprint resourcePackFingerprint, TerrainMapLayer layer) {
        // The pieces are joined with colons and prefixed segments, so any change in world,
        // dimension, pack or layer yields a different token.
        return identity.kind().name() + ":" + identity.worldStorageKey() + ":"
            + identity.dimensionStorageKey() + ":pack-" + resourcePackFingerprint.storageKey()
            + ":layer-" + layer.storageKey();
    }
}
