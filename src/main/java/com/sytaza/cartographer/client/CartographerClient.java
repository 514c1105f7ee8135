/*
 * Wires the client side together: one map runtime stored under the game directory is shared by the
 * waypoint runtime, terrain engine and navigator, and the HUD draws from all five components.
 * Initialization loads settings, sets up key mappings, attaches the HUD layer and registers a
 * per-tick callback. That callback advances each component in a fixed order, after key handling
 * may have changed the settings. Key presses open screens or edit and save the configuration. When
 * the client stops, the HUD, engine and runtime are closed in that order.
 */
package com.sytaza.cartographer.client;

import com.sytaza.cartographer.CartographerMod;
import com.sytaza.cartographer.client.config.CartographerConfig;
import com.sytaza.cartographer.client.config.CartographerConfigManager;
import com.sytaza.cartographer.client.config.CartographerConfigStore;
import com.sytaza.cartographer.client.hud.CartographerHud;
import com.sytaza.cartographer.client.input.CartographerKeyMappings;
import com.sytaza.cartographer.client.map.TerrainMapEngine;
import com.sytaza.cartographer.client.map.cache.CartographerMapRuntime;
import com.sytaza.cartographer.client.navigation.BreadcrumbTrail;
import com.sytaza.cartographer.client.navigation.SmartNavigator;
import com.sytaza.cartographer.client.radar.EntityRadar;
import com.sytaza.cartographer.client.screen.FullscreenMapScreen;
import com.sytaza.cartographer.client.screen.WaypointEditorScreen;
import com.sytaza.cartographer.client.screen.WaypointManagerScreen;
import com.sytaza.cartographer.client.screen.settings.CartographerSettingsScreen;
import com.sytaza.cartographer.client.waypoint.Waypoint;
import com.sytaza.cartographer.client.waypoint.WaypointEdit;
import com.sytaza.cartographer.client.waypoint.WaypointRepository;
import com.sytaza.cartographer.client.waypoint.WaypointRuntime;

import java.io.IOException;
import java.util.function.UnaryOperator;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** Client-only entrypoint for rendering, key bindings and runtime state. */
public final class CartographerClient implements ClientModInitializer {
    /**
     * Single map store, rooted at the game directory's 307-studios-cartographer/maps folder,
     * handed to every component that needs map data. Because it is static, it is created when this
     * class loads, which always happens before onInitializeClient runs.
     */
    private static final CartographerMapRuntime MAP_RUNTIME = new CartographerMapRuntime(
        FabricLoader.getInstance().getGameDir()
            .resolve("307-studios-cartographer")
            .resolve("maps")
    );
    private static final WaypointRuntime WAYPOINT_RUNTIME = new WaypointRuntime(MAP_RUNTIME);
    private static final TerrainMapEngine MAP_ENGINE = new TerrainMapEngine(MAP_RUNTIME);
    private static final EntityRadar ENTITY_RADAR = new EntityRadar();
    private static final BreadcrumbTrail BREADCRUMB_TRAIL = new BreadcrumbTrail();
    private static final SmartNavigator SMART_NAVIGATOR = new SmartNavigator(MAP_RUNTIME);
    /**
     * The HUD holds the same instances that the tick callback advances, so what it renders
     * reflects the latest tick.
     */
    private static final CartographerHud HUD = new CartographerHud(
        MAP_ENGINE,
        WAYPOINT_RUNTIME,
        ENTITY_RADAR,
        BREADCRUMB_TRAIL,
        SMART_NAVIGATOR
    );

    @Override
    public void onInitializeClient() {
        CartographerConfigManager configManager = CartographerConfigManager.get();
        // Only the load status is kept. A missing file or one from an older version is written
        // back at once. A failed write is only logged, and startup continues.
        CartographerConfigStore.LoadStatus loadStatus = configManager.load().status();
        if (loadStatus == CartographerConfigStore.LoadStatus.MISSING
            || loadStatus == CartographerConfigStore.LoadStatus.OLDER_VERSION) {
            try { configManager.save(); }
            catch (IOException exception) {
                CartographerMod.LOGGER.warn("Could not write Cartographer's initial settings.", exception);
            }
        }
        // A true result means initialize changed a key binding, so Minecraft's options are saved
        // to persist that change.
        if (CartographerKeyMappings.initialize()) {
            Minecraft.getInstance().options.save();
            CartographerMod.LOGGER.info(
                "Migrated Cartographer settings key from Minecraft 26.2's Friends key to apostrophe."
            );
        }
        Identifier hudLayer = CartographerMod.id("minimap");
        // Registers the render callback as a HUD layer drawn just before the vanilla chat layer.
        HudElementRegistry.attachElementBefore(
            VanillaHudElements.CHAT,
            hudLayer,
            HUD::render
        );
        // Order matters here: the runtimes tick before handleKeys, and the config is read after
        // it. A toggle or zoom press therefore reaches the radar, trail, engine and navigator in
        // the same tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            MAP_RUNTIME.tick(client);
            WAYPOINT_RUNTIME.tick(client);
            handleKeys(client);
            CartographerConfig config = CartographerConfigManager.get().current();
            ENTITY_RADAR.tick(client, config);
            // With breadcrumbs disabled, the trail receives null instead of the active waypoint's
            // id. It also receives null when no target is active.
            BREADCRUMB_TRAIL.tick(
                client,
                config.navigation().breadcrumbsEnabled()
                    ? WAYPOINT_RUNTIME.activeTarget().map(Waypoint::id).orElse(null)
                    : null
            );
            // The quality preset sets how many map rows the engine handles this tick, via
            // rowsPerTick.
            MAP_ENGINE.tick(client, config, rowsPerTick(config.qualityPreset()));
            // Like the trail, the navigator gets null when smart routes are off or no target is
            // active. It also gets the engine's currently selected layer.
            SMART_NAVIGATOR.tick(
                client,
                config.navigation().smartRoutesEnabled()
                    ? WAYPOINT_RUNTIME.activeTarget().orElse(null)
                    : null,
                MAP_ENGINE.selectedLayer()
            );
        });
        // The HUD and engine, both built over MAP_RUNTIME, are closed before the runtime itself.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            HUD.close();
            MAP_ENGINE.close();
            MAP_RUNTIME.close();
        });
        CartographerMod.LOGGER.info("{} client initialized.", CartographerMod.MOD_NAME);
    }

    /** Returns the terrain-map engine. */
    public static TerrainMapEngine mapEngine() {
        return MAP_ENGINE;
    }

    /** Returns the shared map runtime. */
    public static CartographerMapRuntime mapRuntime() {
        return MAP_RUNTIME;
    }

    /** Returns waypoint management and active-target state. */
    public static WaypointRuntime waypointRuntime() {
        return WAYPOINT_RUNTIME;
    }

    /** Returns the client entity radar. */
    public static EntityRadar entityRadar() {
        return ENTITY_RADAR;
    }

    /** Returns the active-target breadcrumb trail. */
    public static BreadcrumbTrail breadcrumbTrail() {
        return BREADCRUMB_TRAIL;
    }

    /** Returns the smart navigator. */
    public static SmartNavigator smartNavigator() {
        return SMART_NAVIGATOR;
    }

    /**
     * Maps each preset to a row budget; for example, BALANCED gives 12 and ULTRA gives 24. The
     * switch covers every constant, so no default branch is needed.
     */
    private static int rowsPerTick(CartographerConfig.QualityPreset quality) {
        return switch (quality) {
            case PERFORMANCE -> 6;
            case BALANCED -> 12;
            case HIGH -> 18;
            case ULTRA -> 24;
        };
    }

    /**
     * Keys are polled in priority order. Once any screen is open, the method returns before later
     * keys are polled, so their clicks are not consumed this tick. The full-map and settings loops
     * still drain every click but open at most one screen.
     */
    private static void handleKeys(Minecraft client) {
        while (CartographerKeyMappings.FULL_MAP.consumeClick()) {
            if (client.level != null && client.player != null && client.gui.screen() == null) {
                client.gui.setScreen(
                    new FullscreenMapScreen(
                        MAP_RUNTIME,
                        WAYPOINT_RUNTIME,
                        ENTITY_RADAR,
                        BREADCRUMB_TRAIL,
                        SMART_NAVIGATOR
                    )
                );
            }
        }
        if (client.gui.screen() != null) return;
        while (CartographerKeyMappings.OPEN_SETTINGS.consumeClick()) {
            if (client.level != null && client.player != null && client.gui.screen() == null) {
                client.gui.setScreen(new CartographerSettingsScreen(null));
            }
        }
        if (client.gui.screen() != null) return;
        // The editor opens on the first click. Extra clicks in the same tick are consumed but do
        // nothing, because a screen is open by then.
        while (CartographerKeyMappings.QUICK_WAYPOINT.consumeClick()) {
            openWaypointEditorAtPlayer(client);
        }
        if (client.gui.screen() != null) return;
        while (CartographerKeyMappings.OPEN_WAYPOINTS.consumeClick()) openWaypointManager(client);
        if (client.gui.screen() != null) return;
        // These toggles run only with no screen open. Each click is applied and saved on its own,
        // so two zoom-in clicks in one tick halve the zoom twice, for example from 1.0 to 0.25.
        while (CartographerKeyMappings.TOGGLE_MINIMAP.consumeClick()) {
            updateAndSave(config -> config.withMinimapEnabled(!config.minimapEnabled()));
        }
        while (CartographerKeyMappings.ZOOM_IN.consumeClick()) {
            // Zoom in halves the stored level and zoom out doubles it. The config constructor
            // clamps the result to 0.25..8.0, so zooming in from 0.25 computes 0.125 and stores
            // 0.25 again.
            updateAndSave(config -> config.withZoomLevel(config.zoomLevel() * 0.5));
        }
        while (CartographerKeyMappings.ZOOM_OUT.consumeClick()) {
            updateAndSave(config -> config.withZoomLevel(config.zoomLevel() * 2.0));
        }
        while (CartographerKeyMappings.TOGGLE_ORIENTATION.consumeClick()) {
            updateAndSave(
                config -> config.withOrientation(
                    config.orientation() == CartographerConfig.MapOrientation.HEADING_UP
                        ? CartographerConfig.MapOrientation.NORTH_UP
                        : CartographerConfig.MapOrientation.HEADING_UP
                )
            );
        }
        while (CartographerKeyMappings.CYCLE_SHAPE.consumeClick()) {
            updateAndSave(config -> config.withShape(config.shape().next()));
        }
        while (CartographerKeyMappings.CYCLE_SIZE.consumeClick()) {
            updateAndSave(config -> config.withSizePreset(config.sizePreset().next()));
        }
    }

    /**
     * Pre-fills an editor with the player's block X and Z in the name, the exact X, Y and Z as the
     * position, and the current dimension id. Nothing opens when the runtime has no repository.
     */
    private static void openWaypointEditorAtPlayer(Minecraft client) {
        if (client.player == null || client.level == null || client.gui.screen() != null) return;
        WAYPOINT_RUNTIME.repository().ifPresent(repository -> {
            WaypointEdit edit = new WaypointEdit(
                "Waypoint " + client.player.getBlockX() + ", " + client.player.getBlockZ(),
                Waypoint.DEFAULT_GROUP,
                Waypoint.DEFAULT_DESCRIPTION,
                WaypointRepository.DEFAULT_WAYPOINT_COLOR,
                WaypointRepository.DEFAULT_WAYPOINT_ICON,
                client.player.getX(),
                client.player.getY(),
                client.player.getZ(),
                client.level.dimension().identifier().toString(),
                true,
                false
            );
            client.gui.setScreen(WaypointEditorScreen.create(null, repository, edit));
        });
    }

    /**
     * Lists waypoints for the current dimension and passes setTarget as the callback, so a choice
     * in the manager sets the active target.
     */
    private static void openWaypointManager(Minecraft client) {
        if (client.level == null || client.gui.screen() != null) return;
        WAYPOINT_RUNTIME.repository().ifPresent(repository -> client.gui.setScreen(
            new WaypointManagerScreen(
                null,
                repository,
                client.level.dimension().identifier().toString(),
                WAYPOINT_RUNTIME::setTarget
            )
        ));
    }

    /**
     * Applies a change through the config manager and logs a failed save instead of throwing, so
     * an I/O error does not propagate out of the tick callback.
     */
    private static void updateAndSave(UnaryOperator<CartographerConfig> change) {
        try { CartographerConfigManager.get().updateAndSave(change); }
        catch (IOException exception) {
            CartographerMod.LOGGER.error("Could not save Cartographer settings.", exception);
        }
    }
}
