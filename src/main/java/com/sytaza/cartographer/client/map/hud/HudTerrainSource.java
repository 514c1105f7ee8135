/*
 * Interface through which the HUD finds the active map view and asks for a terrain region in a
 * given raster style, getting the snapshot later through a future instead of waiting.
 */
package com.sytaza.cartographer.client.map.hud;

import com.sytaza.cartographer.client.map.cache.CartographerMapRuntime;
import com.sytaza.cartographer.client.map.cache.MapRegionRequest;
import com.sytaza.cartographer.client.map.cache.MapRegionSnapshot;
import com.sytaza.cartographer.client.map.cache.TerrainRasterStyle;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** Non-blocking terrain source for the HUD. */
public interface HudTerrainSource {
    Optional<CartographerMapRuntime.ActiveView> activeView();

    CompletableFuture<MapRegionSnapshot> request(
        CartographerMapRuntime.ActiveView view,
        MapRegionRequest request,
        TerrainRasterStyle style
    );
}
