/*
 * Shows a full-screen chart of explored terrain around a movable center, with route points,
 * breadcrumbs, radar contacts, waypoints and the player arrow drawn over it, and a side panel of
 * cache statistics and buttons. Terrain arrives asynchronously. Every pan, zoom, layer switch or
 * identity change goes through markViewChanged, which bumps viewRevision, cancels the in-flight
 * future and clears the texture. tick then submits one new request once the cooldown runs out, and
 * consumeCompletedRequest uploads a result only if the guard says it still matches the current
 * revision and identity. Drawing, dragging, cursor readout and waypoint placement all share one
 * conversion: blocksPerPixel * FullscreenMapTexture.SIZE / mapSize world blocks per screen pixel.
 */
package com.sytaza.cartographer.client.screen;

import com.sytaza.cartographer.client.config.CartographerConfig;
import com.sytaza.cartographer.client.config.CartographerConfigManager;
import com.sytaza.cartographer.client.input.CartographerKeyMappings;
import com.sytaza.cartographer.client.map.cache.CartographerMapRuntime;
import com.sytaza.cartographer.client.marker.MapMarker;
import com.sytaza.cartographer.client.marker.MarkerObserver;
import com.sytaza.cartographer.client.marker.MarkerProjection;
import com.sytaza.cartographer.client.marker.MarkerProjector;
import com.sytaza.cartographer.client.marker.MarkerType;
import com.sytaza.cartographer.client.marker.MarkerViewport;
import com.sytaza.cartographer.client.navigation.BreadcrumbTrail;
import com.sytaza.cartographer.client.navigation.NavigationGuidance;
import com.sytaza.cartographer.client.navigation.SmartNavigator;
import com.sytaza.cartographer.client.radar.EntityRadar;
import com.sytaza.cartographer.client.screen.settings.CartographerSettingsScreen;
import com.sytaza.cartographer.client.waypoint.Waypoint;
import com.sytaza.cartographer.client.waypoint.WaypointEdit;
import com.sytaza.cartographer.client.waypoint.WaypointMarkerAdapter;
import com.sytaza.cartographer.client.waypoint.WaypointRepository;
import com.sytaza.cartographer.client.waypoint.WaypointRuntime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class FullscreenMapScreen extends Screen {
    /**
     * Zoom only doubles or halves between these bounds, so blocksPerPixel is always one of 1, 2, 4
     * or 8.
     */
    private static final int MIN_BLOCKS_PER_PIXEL = 1;
    private static final int MAX_BLOCKS_PER_PIXEL = 8;
    /**
     * Minimum cooldown in ticks before the same view is re-requested after the source reports
     * newer terrain.
     */
    private static final int CONTENT_REFRESH_DEBOUNCE_TICKS = 10;

    /**
     * ARGB colours with a fully opaque alpha byte. drawThemeChrome later paints over several frame
     * lines drawn in brass with the configured theme colours.
     */
    private static final int COLOR_VOID = 0xFF080C0F;
    private static final int COLOR_SLATE = 0xFF151C21;
    private static final int COLOR_PANEL = 0xFF1C252B;
    private static final int COLOR_PANEL_HOVER = 0xFF26343B;
    private static final int COLOR_BRASS = 0xFFD6B56B;
    private static final int COLOR_BRASS_DIM = 0xFF806B40;
    private static final int COLOR_IVORY = 0xFFF2E7CB;
    private static final int COLOR_MUTED = 0xFF9FA7A6;
    private static final int COLOR_TEAL = 0xFF64D4CB;
    private static final int COLOR_RED = 0xFFFF695F;

    /**
     * Only source is required. The four components below may be null, and every drawing or action
     * that uses one checks for null first.
     */
    private final FullscreenMapSource source;
    /**
     * Supplies the active target, the waypoints for the current dimension and the optional
     * repository. Without a repository the ADD and LIST buttons are greyed out and do nothing.
     */
    private final WaypointRuntime waypointRuntime;
    private final EntityRadar entityRadar;
    private final BreadcrumbTrail breadcrumbTrail;
    private final SmartNavigator smartNavigator;
    /**
     * Owned by this screen: closed in removed() and recreated through ensure() in init, added and
     * drawMapViewport.
     */
    private final FullscreenMapTexture mapTexture = new FullscreenMapTexture();

    /**
     * At most one request is in flight. It is cleared before its result is read, and cancelled on
     * every view change.
     */
    private FullscreenRegionRequestGuard.Pending pendingRequest;
    private FullscreenMapSource.Region displayedRegion;
    /**
     * Increases on every view change, starting from 0. A completed request is accepted only if it
     * was tracked with the current value.
     */
    private long viewRevision;
    /**
     * Equals viewRevision once a request for the current view has been submitted. -1 never matches
     * a revision, so setting it to -1 makes tick request the same view again.
     */
    private long requestedRevision = -1L;
    /**
     * Counts only submissions that returned a future; failed submissions are not counted.
     */
    private long mapRequestCount;
    /**
     * Ticks tick must still wait before submitting. It is lowered by one per tick, and only while
     * a request is due.
     */
    private int requestCooldown;
    private String status = "WAITING FOR MAP CACHE";

    /**
     * Doubles, so that drag deltas smaller than a block still add up; requests and accessors round
     * them.
     */
    private double centerBlockX;
    private double centerBlockZ;
    private int blocksPerPixel = MIN_BLOCKS_PER_PIXEL;
    /**
     * init runs again on resize and when returning from a child screen, so this flag limits
     * recentering on the player to the first call.
     */
    private boolean centeredInitially;
    /**
     * Compared with the source's token every tick. A change discards the displayed chart and
     * recenters the view.
     */
    private String activeIdentityToken = "none";
    private boolean dragging;
    /**
     * Last mouse position seen while rendering. Keyboard zoom and quick waypoint use it because
     * key events carry no cursor position.
     */
    private int cursorX;
    private int cursorY;

    /**
     * Opens the chart with no waypoints, radar, breadcrumbs or route overlay.
     */
    public FullscreenMapScreen(FullscreenMapSource source) {
        this(source, null, null, null, null);
    }

    /**
     * Every other constructor chains here; only source is checked for null.
     */
    private FullscreenMapScreen(

            FullscreenMapSource source,

            WaypointRuntime waypointRuntime,

            EntityRadar entityRadar,

            BreadcrumbTrail breadcrumbTrail,

            SmartNavigator smartNavigator
    ) {

        // Screen title, drawn in the header bar.
        super(Component.translatable("screen.studios307_cartographer.full_map"));

        this.source = Objects.requireNonNull(source, "source");

        this.waypointRuntime = waypointRuntime;

        this.entityRadar = entityRadar;
        this.breadcrumbTrail = breadcrumbTrail;
        this.smartNavigator = smartNavigator;
    }

    /**
     * Each runtime-based constructor wraps the runtime in RuntimeFullscreenMapSource and leaves
     * the components it does not take as null.
     */
    public FullscreenMapScreen(CartographerMapRuntime runtime) {
        this(runtime, null, null);
    }

    public FullscreenMapScreen(CartographerMapRuntime runtime, WaypointRuntime waypointRuntime) {
        this(runtime, waypointRuntime, null);
    }

    public FullscreenMapScreen(

            CartographerMapRuntime runtime,

            WaypointRuntime waypointRuntime,

            EntityRadar entityRadar
    ) {

        // Breadcrumbs and route stay null, so drawBreadcrumbs and drawSmartRoute return at once.
        this(new RuntimeFullscreenMapSource(runtime), waypointRuntime, entityRadar, null, null);
    }

    public FullscreenMapScreen(

            CartographerMapRuntime runtime,

            WaypointRuntime waypointRuntime,

            EntityRadar entityRadar,

            BreadcrumbTrail breadcrumbTrail
    ) {

        this(new RuntimeFullscreenMapSource(runtime), waypointRuntime, entityRadar, breadcrumbTrail, null);
    }

    public FullscreenMapScreen(

            CartographerMapRuntime runtime,

            WaypointRuntime waypointRuntime,

            EntityRadar entityRadar,

            BreadcrumbTrail breadcrumbTrail,

            SmartNavigator smartNavigator
    ) {

        this(new RuntimeFullscreenMapSource(runtime), waypointRuntime, entityRadar, breadcrumbTrail, smartNavigator);
    }

    /**
     * Runs when the screen opens and on each resize. It ends with markViewChanged(0), so the next
     * tick requests the region with no delay.
     */
    @Override
    protected void init() {
        // When no player exists yet, returnToPlayer does nothing, but the flag is still set, so
        // the view stays at the origin.
        if (!centeredInitially) {
            returnToPlayer();
            centeredInitially = true;
        }
        // The texture may have been closed by removed(), so it is recreated before any upload or
        // blit.
        mapTexture.ensure(minecraft);
        activeIdentityToken = safeStats().identityToken();
        // A resize changes mapSize but not the texture resolution. Bumping the revision discards
        // any request from the old layout.
        markViewChanged(0);
    }

    /**
     * Per-tick driver of the request cycle. The order matters: an identity change first discards
     * stale state; completed results are then consumed so displayedRegion is current before the
     * refresh check; a new request is submitted last.
     */
    @Override
    public void tick() {
        // Without a world or player there is nothing to chart or project against, so the screen
        // closes itself.
        if (minecraft.level == null || minecraft.player == null) {
            onClose();
            return;
        }

        // safeStats never returns null, so stats can be read without checks.
        FullscreenMapSource.Stats stats = safeStats();
        if (!Objects.equals(activeIdentityToken, stats.identityToken())) {
            handleIdentityChange(stats.identityToken());
        }

        // Consuming before scheduleContentRefresh lets a just-arrived region update the displayed
        // generation before it is compared with the source's generation.
        consumeCompletedRequest();
        scheduleContentRefresh(stats);

        // Submits only when the current view has not been requested and nothing is in flight. The
        // cooldown runs down one step per tick; for example, a value of 10 set this tick delays
        // the request by about ten more ticks.
        if (requestedRevision != viewRevision && pendingRequest == null) {
            if (requestCooldown > 0) {
                requestCooldown--;
            } else {
                requestRegion();
            }
        }
    }

    /**
     * Called every frame. It records the cursor for keyboard actions, then draws the background,
     * header, map viewport, side panel, footer and theme chrome in that order, each layer over the
     * previous one.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        cursorX = mouseX;
        cursorY = mouseY;
        Layout layout = layout();
        FullscreenMapSource.Stats stats = safeStats();

        // Black backdrop, slate inner frame, and a header bar from y 7 to 31 with a brass rule
        // along its bottom edge.
        graphics.fill(0, 0, width, height, COLOR_VOID);
        graphics.fill(4, 4, width - 4, height - 4, COLOR_SLATE);
        graphics.outline(4, 4, width - 8, height - 8, COLOR_BRASS_DIM);
        graphics.fill(7, 7, width - 7, 31, COLOR_PANEL);
        graphics.horizontalLine(8, width - 9, 31, COLOR_BRASS);

        // Wide screens show the full brand text and centre the title over the map area left of the
        // panel. Narrow ones use the short brand and centre the title on the whole screen.
        if (width >= 650) {
            graphics.text(font, "307 STUDIOS", 14, 13, COLOR_BRASS);
            graphics.centeredText(font, title, layout.mapAreaCenterX(), 13, COLOR_IVORY);
            graphics.text(font, "EXPEDITION INSTRUMENT", width - font.width("EXPEDITION INSTRUMENT") - 14, 13, COLOR_BRASS);
        } else {
            graphics.text(font, "307", 14, 13, COLOR_BRASS);
            graphics.centeredText(font, title, width / 2, 13, COLOR_IVORY);
        }

        // The theme chrome is drawn last, so its outlines replace the brass frame lines drawn
        // before it.
        drawMapViewport(graphics, layout, partialTick);
        drawSidePanel(graphics, layout, stats, mouseX, mouseY);
        drawFooter(graphics, layout, mouseX, mouseY);
        drawThemeChrome(graphics, layout);
    }

    /**
     * Repeats the outer frame, header rule, map frames, panel outline, footer rule and brand text
     * at the same coordinates, using the configured theme colours instead of the fixed brass
     * constants.
     */
    private void drawThemeChrome(GuiGraphicsExtractor graphics, Layout layout) {

        // Read from the config on every call, so a theme change in settings shows on the next
        // frame.
        CartographerConfig.VisualTheme theme = theme();

        graphics.outline(4, 4, width - 8, height - 8, theme.primaryDimArgb());

        graphics.horizontalLine(8, width - 9, 31, theme.primaryArgb());

        graphics.outline(layout.mapX() - 5, layout.mapY() - 5, layout.mapSize() + 10, layout.mapSize() + 10, theme.primaryArgb());

        graphics.outline(layout.mapX() - 2, layout.mapY() - 2, layout.mapSize() + 4, layout.mapSize() + 4, theme.primaryDimArgb());

        // Panel outline spans from the top of the panel at y 42 to 8 pixels above the footer rule.
        graphics.outline(layout.panelX(), 42, width - 14 - layout.panelX(), layout.footerY() - 50, theme.primaryDimArgb());

        graphics.horizontalLine(8, width - 9, layout.footerY(), theme.primaryDimArgb());

        String brand = width >= 650 ? "307 STUDIOS" : "307";

        graphics.text(font, brand, 14, 13, theme.primaryArgb());
    }

    /**
     * Draws the map square. A void backdrop and two brass frames go first, then the whole texture
     * is stretched over the square with UVs 0 to 1, so each texture pixel covers mapSize / SIZE
     * screen pixels. Overlays follow in a fixed order, so later layers cover earlier ones: route,
     * breadcrumbs, radar, waypoints, player arrow, cursor chip, guidance chip.
     */
    private void drawMapViewport(GuiGraphicsExtractor graphics, Layout layout, float partialTick) {
        graphics.fill(layout.mapX() - 6, layout.mapY() - 6, layout.mapRight() + 6, layout.mapBottom() + 6, COLOR_VOID);
        graphics.outline(layout.mapX() - 5, layout.mapY() - 5, layout.mapSize() + 10, layout.mapSize() + 10, COLOR_BRASS);
        graphics.outline(layout.mapX() - 2, layout.mapY() - 2, layout.mapSize() + 4, layout.mapSize() + 4, COLOR_BRASS_DIM);

        // May recreate the texture if removed() closed it while a child screen was open.
        DynamicTexture texture = mapTexture.ensure(minecraft);
        // Clips all overlays and chips to the map square, so markers near an edge are cut rather
        // than drawn over the panel.
        graphics.enableScissor(layout.mapX(), layout.mapY(), layout.mapRight(), layout.mapBottom());
        graphics.blit(
                texture.getTextureView(),
                texture.getSampler(),
                layout.mapX(),
                layout.mapY(),
                layout.mapRight(),
                layout.mapBottom(),
                0.0F,
                1.0F,
                0.0F,
                1.0F
        );

        // Route and breadcrumbs go first so contacts and waypoints are drawn on top of them.
        drawSmartRoute(graphics, layout);

        drawBreadcrumbs(graphics, layout);

        drawRadarMarkers(graphics, layout);
        drawWaypointMarkers(graphics, layout);
        drawPlayerMarker(graphics, layout, partialTick);

        // The crosshair and coordinate chip appear only while the cursor is inside the map; the
        // bounds test is half-open.
        if (layout.containsMap(cursorX, cursorY)) {
            graphics.horizontalLine(cursorX - 5, cursorX + 5, cursorY, 0xBFF2E7CB);
            graphics.verticalLine(cursorX, cursorY - 5, cursorY + 5, 0xBFF2E7CB);
            // Converts the cursor to rounded world X and Z with the same scale used for markers,
            // so the chip matches where a waypoint would be placed.
            long[] cursorWorld = cursorWorld(layout, cursorX, cursorY);
            String coordinate = "X " + formatted(cursorWorld[0]) + "   Z " + formatted(cursorWorld[1]);
            int chipWidth = font.width(coordinate) + 8;
            // Right-aligns the chip 5 pixels inside the map's right edge, opposite the guidance
            // chip at the top left.
            int chipX = layout.mapRight() - chipWidth - 5;
            graphics.fill(chipX, layout.mapY() + 5, chipX + chipWidth, layout.mapY() + 18, 0xD0000000);
            graphics.text(font, coordinate, chipX + 4, layout.mapY() + 7, COLOR_TEAL);
        }

        // Drawn after the markers so the guidance chip stays readable over them.
        drawTargetGuidance(graphics, layout);

        // Scissor is released before the corner brackets and scale bar, which lie partly outside
        // the map square.
        graphics.disableScissor();

        // Each corner passes signs so the bracket arms point along the frame, away from that
        // corner.
        drawCorner(graphics, layout.mapX() - 7, layout.mapY() - 7, 1, 1);
        drawCorner(graphics, layout.mapRight() + 7, layout.mapY() - 7, -1, 1);
        drawCorner(graphics, layout.mapX() - 7, layout.mapBottom() + 7, 1, -1);
        drawCorner(graphics, layout.mapRight() + 7, layout.mapBottom() + 7, -1, -1);

        drawScale(graphics, layout);
    }

    /**
     * Draws the navigator's route as 3x3 dots, but only when the route was computed for the layer
     * currently shown.
     */
    private void drawSmartRoute(GuiGraphicsExtractor graphics, Layout layout) {

        if (smartNavigator == null || minecraft.player == null || minecraft.level == null) {

            return;
        }

        SmartNavigator.Snapshot route = smartNavigator.snapshot();

        // The route layer's display name is compared with the source's layer label. A route for
        // another layer is hidden rather than drawn over the wrong terrain.
        if (route.markers().isEmpty() || !source.layerLabel().equals(route.layer().displayName())) {

            return;
        }

        // The observer carries the player's position and dimension; the projector may use them for
        // distance and vertical relation.
        String dimension = minecraft.level.dimension().identifier().toString();

        MarkerObserver observer = new MarkerObserver(

                minecraft.player.getX(),

                minecraft.player.getY(),

                minecraft.player.getZ(),

                dimension
        );

        // World blocks per screen pixel. For example, with SIZE 128, 4 blocks per pixel and a
        // 256-pixel map, this is 4 * 128 / 256 = 2 blocks per screen pixel.
        double blockScale = (double) (blocksPerPixel * FullscreenMapTexture.SIZE) / layout.mapSize();

        // The viewport is the map square, given by its centre and half-size; route dots pass 5 as
        // the last argument.
        MarkerViewport viewport = MarkerViewport.rectangle(

                layout.mapCenterX(),

                layout.mapCenterY(),

                layout.mapSize() * 0.5D,

                layout.mapSize() * 0.5D,

                5.0D
        );

        // An index loop is used because the dot colour depends on each point's position in the
        // route.
        for (int index = 0; index < route.markers().size(); index++) {

            MarkerProjection projection = MarkerProjector.projectFullscreen(

                    route.markers().get(index),

                    observer,

                    centerBlockX,

                    centerBlockZ,

                    viewport,

                    blockScale
            );

            if (!projection.insideViewport()) {

                continue;
            }

            int x = (int) Math.round(projection.screenX());

            int y = (int) Math.round(projection.screenY());

            // Route points 0, 8, 16 and so on use the text colour and the rest use the accent,
            // which gives the route a visible rhythm.
            int color = index % 8 == 0 ? theme().textArgb() : theme().accentArgb();

            graphics.fill(x - 1, y - 1, x + 2, y + 2, color);
        }
    }

    /**
     * Draws a chip in the map's top-left corner describing the active target, as evaluated from
     * the player's position, dimension and yaw. Nothing is drawn when there is no target.
     */
    private void drawTargetGuidance(GuiGraphicsExtractor graphics, Layout layout) {

        if (waypointRuntime == null || minecraft.player == null || minecraft.level == null) {

            return;
        }

        // The guidance is computed again every frame, so it follows the player's movement and
        // facing without caching.
        waypointRuntime.activeTarget().ifPresent(target -> {

            NavigationGuidance.Guidance guidance = NavigationGuidance.evaluate(

                    target,

                    new MarkerObserver(

                            minecraft.player.getX(),

                            minecraft.player.getY(),

                            minecraft.player.getZ(),

                            minecraft.level.dimension().identifier().toString()
                    ),

                    minecraft.player.getYRot()
            );

            // The chip may span the map width minus 10, but never less than 36 pixels, so tiny
            // maps still get a readable chip.
            int maximumWidth = Math.max(36, layout.mapSize() - 10);

            // Text is trimmed to 8 pixels less than the chip's limit, leaving 4 pixels of padding
            // on each side.
            String primary = trimToWidth(guidance.primaryLine(), maximumWidth - 8);

            String secondary = trimToWidth(guidance.secondaryLine(), maximumWidth - 8);

            int chipWidth = Math.min(

                    maximumWidth,

                    Math.max(font.width(primary), font.width(secondary)) + 8
            );

            // One line needs 15 pixels; a second line at y + 14 needs 26.
            int chipHeight = secondary.isEmpty() ? 15 : 26;

            int x = layout.mapX() + 5;

            int y = layout.mapY() + 5;

            graphics.fill(x, y, x + chipWidth, y + chipHeight, 0xD0000000);

            // The ARRIVED state switches the frame and first line to the accent colour.
            graphics.outline(

                    x,

                    y,

                    chipWidth,

                    chipHeight,

                    guidance.state() == NavigationGuidance.State.ARRIVED
                            ? theme().accentArgb()
                            : theme().primaryDimArgb()
            );

            graphics.text(

                    font,

                    primary,

                    x + 4,

                    y + 3,

                    guidance.state() == NavigationGuidance.State.ARRIVED
                            ? theme().accentArgb()
                            : theme().textArgb()
            );

            if (!secondary.isEmpty()) {

                graphics.text(font, secondary, x + 4, y + 14, theme().accentArgb());
            }
        });
    }

    /**
     * Draws breadcrumb points of the current dimension as 3x3 dots. The trail snapshot is filtered
     * point by point, because it may hold points from other dimensions.
     */
    private void drawBreadcrumbs(GuiGraphicsExtractor graphics, Layout layout) {

        if (breadcrumbTrail == null || minecraft.player == null || minecraft.level == null) {

            return;
        }

        String dimension = minecraft.level.dimension().identifier().toString();

        MarkerObserver observer = new MarkerObserver(

                minecraft.player.getX(),

                minecraft.player.getY(),

                minecraft.player.getZ(),

                dimension
        );

        double blockScale = (double) (blocksPerPixel * FullscreenMapTexture.SIZE) / layout.mapSize();

        MarkerViewport viewport = MarkerViewport.rectangle(

                layout.mapCenterX(),

                layout.mapCenterY(),

                layout.mapSize() * 0.5D,

                layout.mapSize() * 0.5D,

                5.0D
        );

        // Counts only crumbs that pass both filters. The ivory/brass pattern therefore follows the
        // drawn dots and shifts as points enter or leave the view.
        int ordinal = 0;

        for (MapMarker marker : breadcrumbTrail.snapshot().markers()) {

            // Points from another dimension would land on the wrong terrain, so they are skipped
            // before projection.
            if (!dimension.equals(marker.dimensionId())) {

                continue;
            }

            MarkerProjection projection = MarkerProjector.projectFullscreen(

                    marker,

                    observer,

                    centerBlockX,

                    centerBlockZ,

                    viewport,

                    blockScale
            );

            if (!projection.insideViewport()) {

                continue;
            }

            int x = (int) Math.round(projection.screenX());

            int y = (int) Math.round(projection.screenY());

            // Every fourth drawn crumb (ordinal 0, 4, 8 and so on) is ivory; the rest are brass.
            int color = (ordinal++ & 3) == 0 ? COLOR_IVORY : COLOR_BRASS;

            graphics.fill(x - 1, y - 1, x + 2, y + 2, color);
        }
    }

    /**
     * Draws radar contacts on the map. The whole snapshot is skipped when it was taken in a
     * different dimension from the player's current one.
     */
    private void drawRadarMarkers(GuiGraphicsExtractor graphics, Layout layout) {

        if (entityRadar == null || minecraft.player == null || minecraft.level == null) {

            return;
        }

        String dimension = minecraft.level.dimension().identifier().toString();

        EntityRadar.Snapshot snapshot = entityRadar.snapshot();

        // One check covers all contacts, since the snapshot carries a single dimension id.
        if (!dimension.equals(snapshot.dimensionId())) {

            return;
        }

        MarkerObserver observer = new MarkerObserver(

                minecraft.player.getX(),

                minecraft.player.getY(),

                minecraft.player.getZ(),

                dimension
        );

        // Same blocks-per-screen-pixel scale as the other overlays, so contacts line up with the
        // terrain.
        double blockScale = (double) (blocksPerPixel * FullscreenMapTexture.SIZE) / layout.mapSize();

        MarkerViewport viewport = MarkerViewport.rectangle(

                layout.mapCenterX(),

                layout.mapCenterY(),

                layout.mapSize() * 0.5D,

                layout.mapSize() * 0.5D,

                5.0D
        );

        for (MapMarker marker : snapshot.contacts()) {

            MarkerProjection projection = MarkerProjector.projectFullscreen(

                    marker,

                    observer,

                    centerBlockX,

                    centerBlockZ,

                    viewport,

                    blockScale
            );

            if (!projection.insideViewport()) {

                continue;
            }

            drawRadarContact(graphics, projection);
        }
    }

    /**
     * Draws one contact: a shape chosen by marker type, a vertical-relation tick to its right, and
     * an optional name label.
     */
    private void drawRadarContact(GuiGraphicsExtractor graphics, MarkerProjection projection) {

        int x = (int) Math.round(projection.screenX());

        int y = (int) Math.round(projection.screenY());

        // ORing with 0xFF000000 makes the colour opaque whatever the top byte of colorRgb holds.
        int color = 0xFF000000 | projection.marker().colorRgb();

        // Hostiles and bosses get a 7-pixel cross, players and party members a square with an
        // ivory outline, dropped items a 3x3 dot, and every other type a square with a dark
        // outline.
        switch (projection.marker().type()) {

            case HOSTILE_ENTITY, BOSS -> {

                graphics.fill(x, y - 3, x + 1, y + 4, color);

                graphics.fill(x - 3, y, x + 4, y + 1, color);
            }
            case PLAYER, PARTY_MEMBER -> {

                graphics.fill(x - 2, y - 2, x + 3, y + 3, color);

                graphics.outline(x - 3, y - 3, 6, 6, COLOR_IVORY);
            }
            case DROPPED_ITEM -> graphics.fill(x - 1, y - 1, x + 2, y + 2, color);

            default -> {

                graphics.fill(x - 2, y - 2, x + 3, y + 3, color);

                graphics.outline(x - 3, y - 3, 6, 6, 0xB0000000);
            }
        }

        // A short bar above the contact (ivory) or below it (muted) marks a vertical relation of
        // ABOVE or BELOW; any other relation adds nothing.
        switch (projection.metrics().verticalRelation()) {

            case ABOVE -> graphics.fill(x + 4, y - 4, x + 5, y - 1, COLOR_IVORY);

            case BELOW -> graphics.fill(x + 4, y + 2, x + 5, y + 5, COLOR_MUTED);

            default -> {
            }
        }

        // Bosses, players and party members are labelled at any distance; other contacts only
        // within 32 blocks horizontally.
        boolean important = projection.marker().type() == MarkerType.BOSS

                || projection.marker().type() == MarkerType.PLAYER

                || projection.marker().type() == MarkerType.PARTY_MEMBER;

        // Labels also need radarLabelsEnabled, which is read from the config on every call.
        if (CartographerConfigManager.get().current().navigation().radarLabelsEnabled()

                && (important || projection.metrics().horizontalDistance() <= 32.0D)) {

            // Names are trimmed to 72 pixels so labels stay small near crowded contacts.
            String label = trimToWidth(projection.marker().name(), 72);

            int labelWidth = font.width(label) + 4;

            graphics.fill(x + 5, y - 5, x + 5 + labelWidth, y + 7, 0xB0000000);

            graphics.text(

                    font,

                    label,

                    x + 7,

                    y - 3,

                    important ? theme().accentArgb() : theme().textArgb()
            );
        }
    }

    /**
     * Draws the waypoints of the active dimension in two passes. First all visible icons, then
     * labels placed from the most to the least important, so higher-priority labels claim free
     * space first.
     */
    private void drawWaypointMarkers(GuiGraphicsExtractor graphics, Layout layout) {

        if (waypointRuntime == null || minecraft.player == null || minecraft.level == null) {

            return;
        }

        MarkerObserver observer = new MarkerObserver(

                minecraft.player.getX(),

                minecraft.player.getY(),

                minecraft.player.getZ(),

                minecraft.level.dimension().identifier().toString()
        );

        // Waypoints pass 8 as the viewport's last argument, where the other overlays pass 5.
        double blockScale = (double) (blocksPerPixel * FullscreenMapTexture.SIZE) / layout.mapSize();

        MarkerViewport viewport = MarkerViewport.rectangle(

                layout.mapCenterX(),

                layout.mapCenterY(),

                layout.mapSize() * 0.5D,

                layout.mapSize() * 0.5D,

                8.0D
        );

        // Read once, so every waypoint in this frame is compared against the same target.
        Optional<Waypoint> target = waypointRuntime.activeTarget();

        List<MarkerDraw> visible = new ArrayList<>();

        // Each waypoint is turned into a map marker and projected with the same observer, centre
        // and scale as the other overlays.
        for (Waypoint waypoint : waypointRuntime.listForActiveDimension(true)) {

            MapMarker marker = WaypointMarkerAdapter.marker(waypoint);

            MarkerProjection projection = MarkerProjector.projectFullscreen(

                    marker,

                    observer,

                    centerBlockX,

                    centerBlockZ,

                    viewport,

                    blockScale
            );

            // Targeting is decided by id, so a target whose name or position was edited is still
            // recognised.
            boolean targeted = target.map(value -> value.id().equals(waypoint.id())).orElse(false);

            // The targeted waypoint is kept even outside the viewport, but every waypoint must
            // pass renderableWithin(2048) to be drawn.
            if ((projection.insideViewport() || targeted)

                    && projection.renderableWithin(2048.0D)) {

                visible.add(new MarkerDraw(projection, targeted));
            }
        }

        // Icons are drawn in listing order, before the sort, so the sort only affects label
        // placement.
        for (MarkerDraw marker : visible) {

            drawWaypointMarkerIcon(graphics, marker.projection(), marker.targeted());
        }

        // Boolean order puts false first; reversing puts targeted first, and the distance
        // comparator added after the reversal sorts the rest nearest first.
        visible.sort(Comparator.comparing(MarkerDraw::targeted).reversed()

                .thenComparingDouble(marker -> marker.projection().metrics().horizontalDistance()));

        List<LabelBounds> occupiedLabels = new ArrayList<>();

        // An 18x18 box around each visible icon, so no label covers any icon, its own included.
        List<LabelBounds> occupiedMarkers = visible.stream()

                .map(marker -> new LabelBounds(

                        (int) Math.round(marker.projection().screenX()) - 9,

                        (int) Math.round(marker.projection().screenY()) - 9,

                        18,

                        18
                ))

                .toList();

        for (MarkerDraw marker : visible) {

            // Labels are limited to the target and waypoints within 256 blocks horizontally, which
            // keeps distant clutter unlabelled.
            if (marker.targeted()

                    || marker.projection().metrics().horizontalDistance() <= 256.0D) {

                drawWaypointLabel(

                        graphics,

                        layout,

                        marker,

                        occupiedLabels,

                        occupiedMarkers
                );
            }
        }
    }

    /**
     * Draws one waypoint icon centred on its projected point, with two extra rings when it is the
     * active target.
     */
    private void drawWaypointMarkerIcon(

            GuiGraphicsExtractor graphics,

            MarkerProjection projection,

            boolean targeted
    ) {

        int x = (int) Math.round(projection.screenX());

        int y = (int) Math.round(projection.screenY());

        int color = 0xFF000000 | projection.marker().colorRgb();

        // The teal and ivory rings, 17 and 13 pixels wide, fit inside the 18x18 box reserved
        // around the icon.
        if (targeted) {

            graphics.outline(x - 8, y - 8, 17, 17, COLOR_TEAL);

            graphics.outline(x - 6, y - 6, 13, 13, COLOR_IVORY);
        }

        // Death points are drawn as four 3x3 corner squares around a 5x5 centre, forming an X.
        if (projection.marker().type() == MarkerType.DEATH_POINT) {

            graphics.fill(x - 5, y - 5, x - 2, y - 2, color);

            graphics.fill(x + 2, y - 5, x + 5, y - 2, color);

            graphics.fill(x - 2, y - 2, x + 3, y + 3, color);

            graphics.fill(x - 5, y + 2, x - 2, y + 5, color);

            graphics.fill(x + 2, y + 2, x + 5, y + 5, color);
        } else {

            // Every other waypoint type is an 11-pixel plus with an ivory outline.
            graphics.fill(x - 5, y - 1, x + 6, y + 2, color);

            graphics.fill(x - 2, y - 5, x + 3, y + 6, color);

            graphics.outline(x - 6, y - 6, 12, 12, COLOR_IVORY);
        }
    }

    /**
     * Places one label next to its icon. It tries six positions in turn, clamps each into the map,
     * and takes the first that stays clear of already placed labels and all icon boxes; when none
     * is clear the label is skipped.
     */
    private void drawWaypointLabel(

            GuiGraphicsExtractor graphics,

            Layout layout,

            MarkerDraw marker,

            List<LabelBounds> occupied,

            List<LabelBounds> markerBounds
    ) {

        MarkerProjection projection = marker.projection();

        int markerX = (int) Math.round(projection.screenX());

        int markerY = (int) Math.round(projection.screenY());

        // The target shows the navigation distance and other waypoints the horizontal distance, as
        // formatted by the projection metrics.
        String distance = marker.targeted()

                ? projection.metrics().formattedNavigationDistance()

                : projection.metrics().formattedHorizontalDistance();

        // Name and distance are trimmed to the map width minus 10, with a floor of 24 pixels.
        String detail = trimToWidth(projection.marker().name() + "  " + distance, Math.max(24, layout.mapSize() - 10));

        int labelWidth = font.width(detail) + 6;
        int labelHeight = 13;

        // Order of preference: right, left, lower right, lower left, centred above, centred below.
        int[][] candidates = new int[][] {
                {markerX + 10, markerY - 7},
                {markerX - labelWidth - 10, markerY - 7},
                {markerX + 10, markerY + 10},
                {markerX - labelWidth - 10, markerY + 10},
                {markerX - labelWidth / 2, markerY - 23},
                {markerX - labelWidth / 2, markerY + 11}
        };

        LabelBounds selected = null;

        for (int[] candidate : candidates) {

            // Math.clamp throws when its minimum exceeds its maximum. The Math.max keeps the upper
            // bound at least the lower one when the label is wider than the map.
            int x = Math.clamp(candidate[0], layout.mapX() + 2, Math.max(layout.mapX() + 2, layout.mapRight() - labelWidth - 2));

            int y = Math.clamp(candidate[1], layout.mapY() + 2, Math.max(layout.mapY() + 2, layout.mapBottom() - labelHeight - 2));

            LabelBounds bounds = new LabelBounds(x, y, labelWidth, labelHeight);

            // Both lists are checked with overlaps, which also requires a 2-pixel gap.
            if (occupied.stream().noneMatch(bounds::overlaps)

                    && markerBounds.stream().noneMatch(bounds::overlaps)) {

                selected = bounds;

                break;
            }
        }

        // No free spot means no label; the icon itself was already drawn.
        if (selected == null) {

            return;
        }

        // Recording the chosen box makes later, lower-priority labels avoid it.
        occupied.add(selected);

        graphics.fill(selected.x(), selected.y(), selected.right(), selected.bottom(), 0xC0000000);

        graphics.text(font, detail, selected.x() + 3, selected.y() + 2, marker.targeted() ? COLOR_TEAL : COLOR_IVORY);
    }

    /**
     * Draws the player arrow at the player's projected position, rotated to the interpolated view
     * yaw, unless it falls outside the map.
     */
    private void drawPlayerMarker(GuiGraphicsExtractor graphics, Layout layout, float partialTick) {
        if (minecraft.player == null) {
            return;
        }

        // The player is projected directly here with the shared scale, without MarkerProjector.
        double worldBlocksPerScreenPixel = (double) (blocksPerPixel * FullscreenMapTexture.SIZE) / layout.mapSize();
        int x = (int) Math.round(layout.mapCenterX() + (minecraft.player.getX() - centerBlockX) / worldBlocksPerScreenPixel);
        int y = (int) Math.round(layout.mapCenterY() + (minecraft.player.getZ() - centerBlockZ) / worldBlocksPerScreenPixel);
        // Off-map positions are skipped, so when panned away there is no arrow rather than one at
        // the edge.
        if (!layout.containsMap(x, y)) {
            return;
        }

        // Yaw 0 faces +Z, which is down on this map, so 180 degrees is added to turn the
        // upward-drawn arrow to face the right way; the factor converts degrees to radians.
        float rotation = (minecraft.player.getViewYRot(partialTick) + 180.0F) * 0.017453292F;
        graphics.pose().pushMatrix();
        // The pose matrix is pushed and popped around the rotation, so the rotation affects only
        // the arrow's fills.
        graphics.pose().rotateAbout(rotation, x, y);
        graphics.fill(x - 4, y + 2, x + 5, y + 4, 0xD9000000);
        graphics.fill(x - 3, y - 1, x + 4, y + 3, COLOR_TEAL);
        graphics.fill(x - 2, y - 4, x + 3, y + 1, COLOR_TEAL);
        graphics.fill(x - 1, y - 7, x + 2, y - 3, COLOR_IVORY);
        graphics.pose().popMatrix();
    }

    /**
     * Draws a scale bar in the map's bottom-left corner, labelled with the world distance its
     * length covers.
     */
    private void drawScale(GuiGraphicsExtractor graphics, Layout layout) {
        int scalePixels = Math.min(80, layout.mapSize() / 4);
        // For example, with an 800-pixel map the bar is 80 pixels; at 2 blocks per pixel with SIZE
        // 256, that is 80 * 2 * 256 / 800 = 51.2, shown as 51 blocks, and never less than 1.
        int worldBlocks = Math.max(1, (int) Math.round((double) (scalePixels * blocksPerPixel * FullscreenMapTexture.SIZE) / layout.mapSize()));
        int x = layout.mapX() + 10;
        int y = layout.mapBottom() - 11;
        graphics.fill(x - 3, y - 11, x + scalePixels + 4, y + 5, 0xB0000000);
        graphics.horizontalLine(x, x + scalePixels, y, COLOR_IVORY);
        graphics.verticalLine(x, y - 3, y + 3, COLOR_IVORY);
        graphics.verticalLine(x + scalePixels, y - 3, y + 3, COLOR_IVORY);
        graphics.text(font, worldBlocks + " blocks", x, y - 10, COLOR_IVORY);
    }

    /**
     * Draws the side panel to the right of the map. When less than 260 pixels separate its top
     * from the return button it switches to the compact version; the tool and return buttons are
     * drawn in both cases.
     */
    private void drawSidePanel(GuiGraphicsExtractor graphics, Layout layout, FullscreenMapSource.Stats stats, int mouseX, int mouseY) {
        int x = layout.panelX();
        int y = 42;
        int right = width - 14;

        graphics.fill(x, y, right, layout.footerY() - 8, COLOR_PANEL);
        graphics.outline(x, y, right - x, layout.footerY() - y - 8, COLOR_BRASS_DIM);
        // The panel's usable content ends 8 pixels above the return button; the row checks below
        // compare against it.
        int availableBottom = layout.returnY() - 8;
        // The full layout needs about 260 pixels for every row and the cursor block, so shorter
        // panels use 13-pixel rows.
        if (availableBottom - y < 260) {
            drawCompactSidePanel(graphics, layout, stats, x, y);
            drawMapToolButtons(graphics, layout, mouseX, mouseY);
            drawReturnButton(graphics, layout, mouseX, mouseY);
            return;
        }

        panelHeading(graphics, "CHART READING", x + 10, y + 10);
        infoRow(graphics, "WORLD / LAYER", compactDimension(stats.dimension()) + " / " + source.layerLabel(), x + 10, y + 30);
        infoRow(graphics, "CENTER", coordinate(centerBlockX, centerBlockZ), x + 10, y + 55);
        // The LOD suffix appears only once a region is displayed, since the level comes from that
        // region.
        String lod = displayedRegion == null ? "" : "  •  LOD " + displayedRegion.lodLevel();
        infoRow(graphics, "ZOOM", "1 px  =  " + blocksPerPixel + " blocks" + lod, x + 10, y + 80);
        infoRow(graphics, "STATUS", status, x + 10, y + 105);

        // Lower rows are only drawn while they start above the tool buttons.
        if (y + 159 < availableBottom) {
            panelHeading(graphics, "EXPLORED CACHE", x + 10, y + 139);
            // Coverage is explored pixels out of width * height; for example, 12,000 of a 256 by
            // 256 region reads "12,000 / 65,536 pixels".
            String coverage = displayedRegion == null ? "--" : String.format(
                    Locale.ROOT,
                    "%,d / %,d pixels",
                    displayedRegion.exploredPixels(),
                    displayedRegion.width() * displayedRegion.height()
            );
            infoRow(graphics, "VISIBLE TERRAIN", coverage, x + 10, y + 159);
        }
        if (y + 209 < availableBottom) {
            infoRow(
                    graphics,
                    "RESIDENT TILES",
                    String.format(Locale.ROOT, "%,d", stats.residentTiles()),
                    x + 10,
                    y + 184
            );
            infoRow(
                    graphics,
                    "DIRTY / SAVED",
                    String.format(Locale.ROOT, "%,d / %,d", stats.dirtyTiles(), stats.diskWrites()),
                    x + 10,
                    y + 209
            );
        }
        if (y + 234 < availableBottom) {
            infoRow(
                    graphics,
                    "DISK LOADS",
                    String.format(Locale.ROOT, "%,d", stats.diskLoads()),
                    x + 10,
                    y + 234
            );
        }

        // The cursor block appears only while the mouse is over the map and its last line at y +
        // 300 fits above the buttons.
        if (layout.containsMap(mouseX, mouseY) && y + 300 < availableBottom) {
            panelHeading(graphics, "CURSOR", x + 10, y + 268);
            long[] cursorWorld = cursorWorld(layout, mouseX, mouseY);
            graphics.text(font, "X " + formatted(cursorWorld[0]), x + 10, y + 288, COLOR_TEAL);
            graphics.text(font, "Z " + formatted(cursorWorld[1]), x + 10, y + 300, COLOR_TEAL);
        }

        drawMapToolButtons(graphics, layout, mouseX, mouseY);
        drawReturnButton(graphics, layout, mouseX, mouseY);
    }

    /**
     * Single-line rows 13 pixels apart, with cache and I/O counts merged into two rows so
     * everything fits in about 100 pixels.
     */
    private void drawCompactSidePanel(
            GuiGraphicsExtractor graphics,
            Layout layout,
            FullscreenMapSource.Stats stats,
            int x,
            int y
    ) {
        panelHeading(graphics, "CHART READING", x + 8, y + 7);
        compactInfoRow(graphics, "MAP", compactDimension(stats.dimension()) + " / " + source.layerLabel(), x + 8, y + 25);
        compactInfoRow(graphics, "CENTER", coordinate(centerBlockX, centerBlockZ), x + 8, y + 38);
        String lod = displayedRegion == null ? "" : " / L" + displayedRegion.lodLevel();
        compactInfoRow(graphics, "ZOOM", "1:" + blocksPerPixel + lod, x + 8, y + 51);
        compactInfoRow(graphics, "STATUS", status, x + 8, y + 64);
        compactInfoRow(
                graphics,
                "CACHE",
                String.format(Locale.ROOT, "%,d tiles / %,d dirty", stats.residentTiles(), stats.dirtyTiles()),
                x + 8,
                y + 81
        );
        compactInfoRow(
                graphics,
                "I/O",
                String.format(Locale.ROOT, "%,d load / %,d save", stats.diskLoads(), stats.diskWrites()),
                x + 8,
                y + 94
        );
    }

    /**
     * Draws a muted label and an ivory value on one line, with the value starting right after the
     * label.
     */
    private void compactInfoRow(GuiGraphicsExtractor graphics, String label, String value, int x, int y) {
        String prefix = label + "  ";
        graphics.text(font, prefix, x, y, COLOR_MUTED);
        // The value gets whatever width remains to the right of the label, less 19 pixels, but at
        // least 20.
        String compact = trimToWidth(value, Math.max(20, width - x - font.width(prefix) - 19));
        graphics.text(font, compact, x + font.width(prefix), y, COLOR_IVORY);
    }

    /**
     * Full-width button under the tool row; it highlights on hover, and a left click or the R key
     * triggers the same recentering.
     */
    private void drawReturnButton(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        int buttonColor = layout.containsReturnButton(mouseX, mouseY) ? COLOR_PANEL_HOVER : COLOR_SLATE;
        graphics.fill(layout.returnX(), layout.returnY(), layout.returnRight(), layout.returnBottom(), buttonColor);
        graphics.outline(
                layout.returnX(),
                layout.returnY(),
                layout.returnWidth(),
                layout.returnHeight(),
                layout.containsReturnButton(mouseX, mouseY) ? COLOR_BRASS : COLOR_BRASS_DIM
        );
        graphics.centeredText(font, "RETURN TO PLAYER  [R]", layout.returnX() + layout.returnWidth() / 2, layout.returnY() + 7, COLOR_IVORY);
    }

    /**
     * Draws three buttons with the same layout geometry that mouseClicked uses: ADD, LIST and SET,
     * each labelled with its bound key when wide enough.
     */
    private void drawMapToolButtons(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        String[] actions = {"ADD", "LIST", "SET"};
        KeyMapping[] mappings = {
                CartographerKeyMappings.QUICK_WAYPOINT,
                CartographerKeyMappings.OPEN_WAYPOINTS,
                CartographerKeyMappings.OPEN_SETTINGS
        };
        for (int index = 0; index < actions.length; index++) {
            String shortcutLabel = actions[index] + " [" + keyName(mappings[index]) + "]";
            // Below 54 pixels only the action word is shown; otherwise the key name is added and
            // trimmed to fit.
            String label = layout.toolWidth() < 54
                    ? actions[index]
                    : trimToWidth(shortcutLabel, Math.max(8, layout.toolWidth() - 6));
            int x = layout.toolX(index);
            boolean hovered = layout.containsToolButton(index, mouseX, mouseY);
            // SET (index 2) is always available. ADD and LIST need a waypoint repository, and the
            // methods behind them return without acting when there is none.
            boolean available = index == 2 || waypointRuntime != null && waypointRuntime.repository().isPresent();
            graphics.fill(
                    x,
                    layout.toolY(),
                    x + layout.toolWidth(),
                    layout.toolBottom(),
                    hovered && available ? COLOR_PANEL_HOVER : COLOR_SLATE
            );
            graphics.outline(
                    x,
                    layout.toolY(),
                    layout.toolWidth(),
                    layout.toolHeight(),
                    hovered && available ? COLOR_BRASS : COLOR_BRASS_DIM
            );
            graphics.centeredText(font, label, x + layout.toolWidth() / 2, layout.toolY() + 6, available ? COLOR_IVORY : COLOR_MUTED);
        }
    }

    /**
     * Footer rule and hints. The close hint shows the key currently bound to the full map.
     */
    private void drawFooter(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        graphics.horizontalLine(8, width - 9, layout.footerY(), COLOR_BRASS_DIM);
        // Narrow screens drop the R hint to fit.
        String left = width >= 650
                ? "DRAG TO PAN   •   SCROLL TO ZOOM   •   C LAYER   •   R RECENTER"
                : "DRAG   •   SCROLL   •   C LAYER";
        String right = keyName(CartographerKeyMappings.FULL_MAP) + " / ESC TO CLOSE";
        graphics.text(font, left, 14, layout.footerY() + 8, COLOR_MUTED);
        graphics.text(font, right, width - font.width(right) - 14, layout.footerY() + 8, COLOR_MUTED);
    }

    /**
     * The theme is fetched from the config on every call instead of being cached, so live changes
     * apply at once.
     */
    private static CartographerConfig.VisualTheme theme() {

        return CartographerConfigManager.get().current().theme();
    }

    /**
     * Headings are underlined 11 pixels below their text, up to 132 pixels long and never past
     * width - 20.
     */
    private void panelHeading(GuiGraphicsExtractor graphics, String text, int x, int y) {
        graphics.text(font, text, x, y, COLOR_BRASS);
        graphics.horizontalLine(x, Math.min(width - 20, x + 132), y + 11, COLOR_BRASS_DIM);
    }

    /**
     * Uses the key's current translated name, uppercased with the root locale so the result does
     * not vary with the system language.
     */
    private static String keyName(KeyMapping mapping) {
        return mapping.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
    }

    /**
     * Two-line row: the muted label, and 11 pixels lower the value, trimmed to the space left
     * before 20 pixels from the right edge (at least 30).
     */
    private void infoRow(GuiGraphicsExtractor graphics, String label, String value, int x, int y) {
        graphics.text(font, label, x, y, COLOR_MUTED);
        String compact = trimToWidth(value, Math.max(30, width - x - 20));
        graphics.text(font, compact, x, y + 11, COLOR_IVORY);
    }

    /**
     * Draws an L-shaped bracket of two 3-pixel-thick arms, 11 pixels long, from (x, y) in the
     * directions of sx and sy. Min and max order the coordinates for fill; for example, x = 100
     * with sx = -1 gives a horizontal arm from 90 to 101.
     */
    private void drawCorner(GuiGraphicsExtractor graphics, int x, int y, int sx, int sy) {
        graphics.fill(Math.min(x, x + sx * 10), Math.min(y, y + sy * 2), Math.max(x, x + sx * 10) + 1, Math.max(y, y + sy * 2) + 1, COLOR_BRASS);
        graphics.fill(Math.min(x, x + sx * 2), Math.min(y, y + sy * 10), Math.max(x, x + sx * 2) + 1, Math.max(y, y + sy * 10) + 1, COLOR_BRASS);
    }

    /**
     * Checks keys in a fixed priority: closing first, then recentering, layer switch, settings,
     * waypoint screens and zoom, before falling back to default screen handling.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // The full-map key toggles the screen closed, and Escape closes it as well.
        if (CartographerKeyMappings.FULL_MAP.matches(event) || event.key() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // R and Home both recenter; both are hard-coded rather than read from key mappings.
        if (event.key() == GLFW.GLFW_KEY_R || event.key() == GLFW.GLFW_KEY_HOME) {
            returnToPlayer();
            return true;
        }
        // The layer is chosen from the player's block Y. If toggleLayer refuses the switch, the
        // key falls through to the remaining checks.
        if (event.key() == GLFW.GLFW_KEY_C && minecraft.player != null) {
            if (source.toggleLayer(minecraft.player.getBlockY())) {
                status = "SWITCHING MAP LAYER";
                markViewChanged(0);
                return true;
            }
        }
        // These three mappings mirror the SET, LIST and ADD buttons. The quick-waypoint key uses
        // the cursor when it is over the map.
        if (CartographerKeyMappings.OPEN_SETTINGS.matches(event)) {
            openSettings();
            return true;
        }
        if (CartographerKeyMappings.OPEN_WAYPOINTS.matches(event)) {
            openWaypointManager();
            return true;
        }
        if (CartographerKeyMappings.QUICK_WAYPOINT.matches(event)) {
            openWaypointEditorAtCursor();
            return true;
        }
        // Keyboard zoom anchors on the last rendered cursor position; zoomAt falls back to the map
        // centre when the cursor is off the map.
        if (CartographerKeyMappings.ZOOM_IN.matches(event)) {
            zoomAt(cursorX, cursorY, -1);
            return true;
        }
        if (CartographerKeyMappings.ZOOM_OUT.matches(event)) {
            zoomAt(cursorX, cursorY, 1);
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Mouse handling in priority order: the full-map binding closes, tool buttons respond to any
     * button, the return button needs a left click, a left click on the map starts a drag, and a
     * right click on the map places a waypoint there.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (CartographerKeyMappings.FULL_MAP.matchesMouse(event)) {
            onClose();
            return true;
        }
        Layout layout = layout();
        // ADD from a button uses the player's position, unlike the key, which uses the cursor.
        if (layout.containsToolButton(0, event.x(), event.y())) {
            openWaypointEditorAtPlayer();
            return true;
        }
        if (layout.containsToolButton(1, event.x(), event.y())) {
            openWaypointManager();
            return true;
        }
        if (layout.containsToolButton(2, event.x(), event.y())) {
            openSettings();
            return true;
        }
        // The return button lies outside the map, so it cannot conflict with the drag check below.
        if (event.button() == 0 && layout.containsReturnButton(event.x(), event.y())) {
            returnToPlayer();
            return true;
        }
        // Both the local flag and the Screen's dragging state are set, so drag events reach
        // mouseDragged.
        if (event.button() == 0 && layout.containsMap(event.x(), event.y())) {
            dragging = true;
            setDragging(true);
            return true;
        }
        // A right click opens the editor at the clicked world X and Z, using the player's Y.
        if (event.button() == 1 && layout.containsMap(event.x(), event.y())) {
            openWaypointEditorAt(event.x(), event.y());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Pans the view by the mouse delta converted to world blocks. The centre moves opposite to the
     * mouse so the terrain follows the cursor.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (dragging && event.button() == 0) {
            Layout layout = layout();
            // For example, at 2 blocks per screen pixel, a 10-pixel drag to the right moves the
            // centre 20 blocks west (-X).
            double blockScale = (double) (blocksPerPixel * FullscreenMapTexture.SIZE) / layout.mapSize();
            centerBlockX -= deltaX * blockScale;
            centerBlockZ -= deltaY * blockScale;
            // Each drag event discards the in-flight request and raises the cooldown to at least 2
            // ticks, so a new region is requested only after the drag pauses.
            markViewChanged(2);
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && dragging) {
            dragging = false;
            setDragging(false);
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Scrolling only zooms while the mouse is over the map; elsewhere the event goes to the
     * default handling.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (verticalAmount != 0.0D && layout().containsMap(mouseX, mouseY)) {
            // Scrolling up (positive) zooms in by halving blocks per pixel; scrolling down doubles
            // it.
            zoomAt(mouseX, mouseY, verticalAmount > 0.0D ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Changes the scale by one step while keeping the world point under the anchor fixed on
     * screen. For example, with a 512-pixel map, an anchor 40 pixels right of centre has offsetX
     * 20; at 2 blocks per pixel it sits at centre + 40; after zooming out to 4 the new centre is
     * (centre + 40) - 80 = centre - 40, so the point stays under the cursor.
     */
    private void zoomAt(double mouseX, double mouseY, int direction) {
        int newScale = direction < 0
                ? Math.max(MIN_BLOCKS_PER_PIXEL, blocksPerPixel / 2)
                : Math.min(MAX_BLOCKS_PER_PIXEL, blocksPerPixel * 2);
        // At the bounds the scale cannot change, so the view and pending request are left alone.
        if (newScale == blocksPerPixel) {
            return;
        }

        Layout layout = layout();
        // Off-map anchors use the map centre, which gives zero offsets and leaves the centre
        // unchanged.
        double anchorX = layout.containsMap(mouseX, mouseY) ? mouseX : layout.mapCenterX();
        double anchorY = layout.containsMap(mouseX, mouseY) ? mouseY : layout.mapCenterY();
        // Offsets are measured in texture pixels, taking 256 texture pixels across the map.
        double texturePixelsPerScreenPixel = 256.0D / layout.mapSize();
        double offsetX = (anchorX - layout.mapCenterX()) * texturePixelsPerScreenPixel;
        double offsetY = (anchorY - layout.mapCenterY()) * texturePixelsPerScreenPixel;
        double anchoredWorldX = centerBlockX + offsetX * blocksPerPixel;
        double anchoredWorldZ = centerBlockZ + offsetY * blocksPerPixel;
        // The anchored world point is computed at the old scale, then the centre is solved at the
        // new one; swapping these steps would cancel the anchoring.
        blocksPerPixel = newScale;
        centerBlockX = anchoredWorldX - offsetX * blocksPerPixel;
        centerBlockZ = anchoredWorldZ - offsetY * blocksPerPixel;
        markViewChanged(0);
    }

    /**
     * Snaps the centre to the player's integer block position; does nothing without a player.
     */
    public void returnToPlayer() {
        if (minecraft.player == null) {
            return;
        }
        centerBlockX = minecraft.player.getBlockX();
        centerBlockZ = minecraft.player.getBlockZ();
        markViewChanged(0);
    }

    /**
     * Passes this screen as the parent, so closing settings can come back to the chart.
     */
    private void openSettings() {

        minecraft.gui.setScreen(new CartographerSettingsScreen(this));
    }

    /**
     * Opens the waypoint list for the current dimension when a repository exists. Choosing a
     * waypoint there calls setTarget on the runtime.
     */
    private void openWaypointManager() {

        if (waypointRuntime == null || minecraft.level == null) {

            return;
        }

        // ifPresent leaves the screen unchanged when the runtime has no repository.
        waypointRuntime.repository().ifPresent(repository -> minecraft.gui.setScreen(new WaypointManagerScreen(

                this,

                repository,

                minecraft.level.dimension().identifier().toString(),

                waypointRuntime::setTarget
        )));
    }

    /**
     * Places a new waypoint at the player's exact, unrounded position.
     */
    private void openWaypointEditorAtPlayer() {

        if (minecraft.player == null) {

            return;
        }

        openWaypointEditor(

                minecraft.player.getX(),

                minecraft.player.getY(),

                minecraft.player.getZ()
        );
    }

    /**
     * The quick-waypoint key uses the cursor's world point when it is over the map, and the
     * player's position otherwise.
     */
    private void openWaypointEditorAtCursor() {

        if (layout().containsMap(cursorX, cursorY)) {

            openWaypointEditorAt(cursorX, cursorY);

            return;
        }

        openWaypointEditorAtPlayer();
    }

    /**
     * Places a waypoint at the world X and Z under the given screen point.
     */
    private void openWaypointEditorAt(double screenX, double screenY) {

        if (minecraft.player == null) {

            return;
        }

        long[] world = cursorWorld(layout(), screenX, screenY);

        // The chart has no height data, so Y is taken from the player.
        openWaypointEditor(

                world[0],

                minecraft.player.getY(),

                world[1]
        );
    }

    /**
     * Builds a default edit at the given position in the current dimension and opens the editor
     * over this screen.
     */
    private void openWaypointEditor(double x, double y, double z) {

        if (waypointRuntime == null || minecraft.level == null) {

            return;
        }

        waypointRuntime.repository().ifPresent(repository -> {

            // The default name holds the rounded coordinates; for example, x 120.4 and z -45.6
            // give "Waypoint 120, -46".
            WaypointEdit edit = new WaypointEdit(

                    "Waypoint " + Math.round(x) + ", " + Math.round(z),

                    Waypoint.DEFAULT_GROUP,

                    Waypoint.DEFAULT_DESCRIPTION,

                    WaypointRepository.DEFAULT_WAYPOINT_COLOR,

                    WaypointRepository.DEFAULT_WAYPOINT_ICON,

                    x,

                    y,

                    z,

                    minecraft.level.dimension().identifier().toString(),

                    true,

                    false
            );

            minecraft.gui.setScreen(WaypointEditorScreen.create(

                    this,

                    repository,

                    edit
            ));
        });
    }

    /**
     * Submits an asynchronous request for a SIZE by SIZE region at the rounded centre and current
     * scale, and tracks it under the revision current at submission time.
     */
    private void requestRegion() {
        // The revision is taken before the call, so a view change during submission still makes
        // the result stale.
        long revision = viewRevision;
        FullscreenMapSource.RegionRequest request = new FullscreenMapSource.RegionRequest(
                (int) Math.round(centerBlockX),
                (int) Math.round(centerBlockZ),
                blocksPerPixel,
                FullscreenMapTexture.SIZE,
                FullscreenMapTexture.SIZE
        );

        // Shown while the request is in flight, and replaced below if submission fails.
        status = safeStats().active() ? "READING EXPLORED CHART" : "CACHE INITIALIZING";
        try {
            // A null future is turned into an exception, so it takes the same failure path as a
            // throwing source.
            pendingRequest = FullscreenRegionRequestGuard.track(
                    revision,
                    request,
                    Objects.requireNonNull(source.request(request), "Map source returned a null future")
            );
            // Both are updated only after track succeeds, so a failed submission leaves no request
            // recorded as made.
            mapRequestCount++;
            requestedRevision = revision;
        } catch (RuntimeException exception) {
            status = "MAP REQUEST FAILED";
            pendingRequest = null;
            requestedRevision = -1L;
            requestCooldown = 20;
        }
    }

    /**
     * When the source reports terrain newer than the displayed region, re-requests the same view
     * after a debounce. The view revision is left alone, so the current chart stays visible until
     * the replacement arrives.
     */
    private void scheduleContentRefresh(FullscreenMapSource.Stats stats) {

        // -1 stands for "nothing displayed"; the policy decides how that compares with the
        // source's generation.
        long displayedGeneration = displayedRegion == null ? -1L : displayedRegion.contentGeneration();
        // The policy also receives whether a request is in flight and whether one is already due,
        // so it can avoid stacking refreshes.
        if (!FullscreenContentRefreshPolicy.shouldSchedule(
                stats.contentGeneration(),
                displayedGeneration,
                pendingRequest != null,
                requestedRevision != viewRevision
        )) {
            return;
        }

        // requestedRevision -1 marks the current view as due again, and the cooldown is raised to
        // at least 10 ticks but never lowered.
        requestedRevision = -1L;
        requestCooldown = Math.max(
                requestCooldown,
                CONTENT_REFRESH_DEBOUNCE_TICKS
        );
        status = "NEW TERRAIN DETECTED";
    }

    /**
     * Takes the in-flight request's result once its future is done. The region is shown only if
     * the guard accepts it against the current revision and identity; otherwise a retry is
     * scheduled.
     */
    private void consumeCompletedRequest() {
        if (pendingRequest == null || !pendingRequest.future().isDone()) {
            return;
        }
        // The field is cleared before join, so neither an exception nor a rejection leaves a
        // finished future tracked.
        FullscreenRegionRequestGuard.Pending completed = pendingRequest;
        pendingRequest = null;
        try {
            // join on a completed future returns at once, or throws an unchecked exception for
            // failure or cancellation, which the catch below handles.
            FullscreenMapSource.Region region = completed.future().join();
            // The guard compares the tracked revision and the current identity with the result;
            // anything other than ACCEPT counts as a mismatch.
            if (FullscreenRegionRequestGuard.evaluate(
                    completed,
                    viewRevision,
                    activeIdentityToken,
                    region
            ) == FullscreenRegionRequestGuard.Disposition.ACCEPT) {
                displayedRegion = region;
                mapTexture.upload(minecraft, region.colors(), region.explored());
                status = region.exploredPixels() == 0 ? "NO EXPLORED TERRAIN HERE" : "CHART READY";
            } else {
                status = "MAP RESULT DID NOT MATCH VIEW";
                requestedRevision = -1L;
                requestCooldown = 20;
            }
        } catch (RuntimeException exception) {
            status = "MAP READ FAILED";
            requestedRevision = -1L;
            requestCooldown = 20;
        }
    }

    /**
     * Records a view change: the revision moves on, any in-flight request is cancelled, and the
     * cooldown is raised to at least debounceTicks. Callers pass 0 for discrete changes and 2 for
     * drags.
     */
    private void markViewChanged(int debounceTicks) {
        viewRevision++;
        // Cancelling here keeps at most one future alive, and an old result cannot be uploaded for
        // a new view.
        cancelPendingRequest();
        // Math.max keeps any longer cooldown already set, such as a 20-tick retry after a failure.
        requestCooldown = Math.max(requestCooldown, debounceTicks);
        // The stale image is cleared rather than shown at a wrong position or scale; status
        // changes only when something was displayed.
        if (displayedRegion != null) {
            displayedRegion = null;
            mapTexture.clear(minecraft);
            status = "UPDATING CHART";
        }
    }

    /**
     * Responds to a new source identity: the chart is dropped, the view recentered on the player
     * and a fresh request made. tick calls it only after checking that a player exists.
     */
    private void handleIdentityChange(String identityToken) {

        // A null token is stored as "none", the same value the field starts with.
        activeIdentityToken = Objects.requireNonNullElse(identityToken, "none");

        cancelPendingRequest();

        displayedRegion = null;

        mapTexture.clear(minecraft);

        // Recenters without returnToPlayer, so that only one markViewChanged call follows.
        centerBlockX = minecraft.player.getBlockX();

        centerBlockZ = minecraft.player.getBlockZ();

        status = "WORLD CHART CHANGED";

        requestedRevision = -1L;

        // displayedRegion is already null here, so markViewChanged leaves the "WORLD CHART
        // CHANGED" status in place.
        markViewChanged(0);
    }

    /**
     * Returns the source's stats, or the unavailable placeholder when the source returns null or
     * throws, so callers never deal with either.
     */
    private FullscreenMapSource.Stats safeStats() {
        try {
            return Objects.requireNonNullElse(source.stats(), FullscreenMapSource.Stats.unavailable());
        } catch (RuntimeException exception) {
            return FullscreenMapSource.Stats.unavailable();
        }
    }

    /**
     * Converts a screen point to world X and Z, rounded to the nearest block, with the shared
     * scale. For example, 30 pixels right of centre at 2 blocks per screen pixel is centre + 60.
     */
    private long[] cursorWorld(Layout layout, double mouseX, double mouseY) {
        double blockScale = (double) (blocksPerPixel * FullscreenMapTexture.SIZE) / layout.mapSize();
        return new long[]{
                Math.round(centerBlockX + (mouseX - layout.mapCenterX()) * blockScale),
                Math.round(centerBlockZ + (mouseY - layout.mapCenterY()) * blockScale)
        };
    }

    /**
     * Derives all panel and map geometry from the screen size on every call. For example, an 854
     * by 480 screen gives footerY 451, panelX 650, a 401-pixel map at (124, 39), and a 172-pixel
     * return button at (659, 412), with tool buttons 54 pixels wide.
     */
    private Layout layout() {
        // The footer sits 29 pixels above the bottom, but no higher than y 44.
        int footerY = Math.max(44, height - 29);
        int panelWidth = Math.min(190, Math.max(146, width / 4));
        int panelX = width - panelWidth - 14;
        int availableMapWidth = Math.max(96, panelX - 28);
        int availableMapHeight = Math.max(96, footerY - 50);
        // The map is a square as large as the space left of the panel and above the footer allows,
        // but at least 96 pixels.
        int mapSize = Math.max(96, Math.min(availableMapWidth, availableMapHeight));
        int mapX = Math.max(14, (panelX - mapSize) / 2);
        int mapY = 39 + Math.max(0, (availableMapHeight - mapSize) / 2);
        int returnX = panelX + 9;
        int returnWidth = Math.max(90, width - 23 - returnX);
        int returnY = Math.max(44, footerY - 39);
        return new Layout(mapX, mapY, mapSize, panelX, footerY, returnX, returnY, returnWidth, 24);
    }

    /**
     * Returns the value unchanged if it fits; otherwise drops characters from the end until the
     * remaining text plus "..." fits. If no prefix fits, "..." alone is returned, even when it is
     * wider than the limit.
     */
    private String trimToWidth(String value, int maximumWidth) {
        if (font.width(value) <= maximumWidth) {
            return value;
        }
        String ellipsis = "...";
        int end = value.length();
        // Each step measures the text again, so cost grows with the number of characters removed.
        while (end > 0 && font.width(value.substring(0, end) + ellipsis) > maximumWidth) {
            end--;
        }
        return value.substring(0, end) + ellipsis;
    }

    /**
     * Drops a namespace before the first colon and turns underscores into spaces; for example,
     * "minecraft:the_nether" becomes "THE NETHER".
     */
    private static String compactDimension(String dimension) {
        int separator = dimension.indexOf(':');
        String compact = separator >= 0 ? dimension.substring(separator + 1) : dimension;
        return compact.replace('_', ' ').toUpperCase(Locale.ROOT);
    }

    /**
     * Rounds each axis to the nearest block and joins them with the same spacing as the cursor
     * chip.
     */
    private static String coordinate(double x, double z) {
        return "X " + formatted(Math.round(x)) + "   Z " + formatted(Math.round(z));
    }

    /**
     * Grouped digits in the root locale; for example, -12345 becomes "-12,345".
     */
    private static String formatted(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Runs when this screen becomes current, including when a child screen returns to it.
     * removed() closed the texture, so it is recreated here and either refilled from the retained
     * region or a fresh request is made due.
     */
    @Override
    public void added() {
        super.added();
        // Skipped on the very first opening, which init handles.
        if (centeredInitially) {
            mapTexture.ensure(minecraft);
            if (displayedRegion != null) {
                mapTexture.upload(minecraft, displayedRegion.colors(), displayedRegion.explored());
            } else {
                requestedRevision = -1L;
                requestCooldown = 0;
            }
        }
    }

    /**
     * Runs when another screen replaces this one or it closes. Drag state is reset, the in-flight
     * request cancelled and the texture released; displayedRegion is kept for added().
     */
    @Override
    public void removed() {
        dragging = false;
        // Cancelling stops a result from arriving for a screen that is no longer shown.
        cancelPendingRequest();
        mapTexture.close();
        super.removed();
    }

    /**
     * Hands the current request (possibly null) to the guard to cancel, then forgets it.
     */
    private void cancelPendingRequest() {
        FullscreenRegionRequestGuard.cancel(pendingRequest);
        pendingRequest = null;
    }

    /**
     * Releases the full-map key and drains its queued clicks before leaving, so the press that
     * closed the map is not handled again afterwards.
     */
    @Override
    public void onClose() {
        CartographerKeyMappings.FULL_MAP.setDown(false);
        // consumeClick returns true once per queued press; the empty body just runs the queue dry.
        while (CartographerKeyMappings.FULL_MAP.consumeClick()) {
        }
        minecraft.gui.setScreen(null);
    }

    /**
     * The game keeps running while the chart is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /**
     * The accessors below report the view's state; the centre is rounded to the nearest block, as
     * in requests.
     */
    public int centerBlockX() {
        return (int) Math.round(centerBlockX);
    }

    public int centerBlockZ() {
        return (int) Math.round(centerBlockZ);
    }

    public int blocksPerPixel() {
        return blocksPerPixel;
    }

    public boolean isDraggingMap() {
        return dragging;
    }

    public String mapStatus() {
        return status;
    }

    /**
     * This accessor and the next return -1 when no region is displayed.
     */
    public long displayedContentGeneration() {
        return displayedRegion == null ? -1L : displayedRegion.contentGeneration();
    }

    public int displayedLodLevel() {
        return displayedRegion == null ? -1 : displayedRegion.lodLevel();
    }

    public String mapLayerLabel() {
        return source.layerLabel();
    }

    public long mapRequestCount() {
        return mapRequestCount;
    }

    /**
     * Returns the displayed colour for a world block. It maps the block into the region's pixel
     * grid using the region's own centre and scale, not the screen's current view, and is empty
     * when no region is shown, the block is not on a pixel sample, is out of range, or is
     * unexplored.
     */
    public OptionalInt displayedColorAtWorld(int blockX, int blockZ) {
        // A local copy, so every later read uses the same region.
        FullscreenMapSource.Region region = displayedRegion;
        if (region == null) {
            return OptionalInt.empty();
        }
        int deltaX = blockX - region.centerBlockX();
        int deltaZ = blockZ - region.centerBlockZ();
        // Only blocks whose offset from the centre is a multiple of the region's blocks per pixel
        // land exactly on a pixel; for example, at scale 4 an offset of 8 maps, while an offset of
        // 1 gives empty.
        if (Math.floorMod(deltaX, region.blocksPerPixel()) != 0 || Math.floorMod(deltaZ, region.blocksPerPixel()) != 0) {
            return OptionalInt.empty();
        }
        // For example, a 256-wide region centred at X 100 with scale 4 maps block X 108 to pixel
        // 128 + 2 = 130; the division is exact because of the check above.
        int pixelX = region.width() / 2 + deltaX / region.blocksPerPixel();
        int pixelZ = region.height() / 2 + deltaZ / region.blocksPerPixel();
        // Blocks beyond the region's width or height return empty instead of reading outside the
        // arrays.
        if (pixelX < 0 || pixelX >= region.width() || pixelZ < 0 || pixelZ >= region.height()) {
            return OptionalInt.empty();
        }
        if (!region.isExplored(pixelX, pixelZ)) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(region.colorAt(pixelX, pixelZ));
    }

    /**
     * Screen geometry for one frame, built by layout(): the map square, the panel's left edge, the
     * footer line, and the return button. The tool row is placed relative to the return button.
     */
    private record Layout(
            int mapX,
            int mapY,
            int mapSize,
            int panelX,
            int footerY,
            int returnX,
            int returnY,
            int returnWidth,
            int returnHeight
    ) {
        int mapRight() {
            return mapX + mapSize;
        }

        int mapBottom() {
            return mapY + mapSize;
        }

        int mapCenterX() {
            return mapX + mapSize / 2;
        }

        int mapCenterY() {
            return mapY + mapSize / 2;
        }

        /**
         * Midpoint of the area left of the panel, used to centre the header title on wide screens.
         */
        int mapAreaCenterX() {
            return panelX / 2;
        }

        int returnRight() {
            return returnX + returnWidth;
        }

        int returnBottom() {
            return returnY + returnHeight;
        }

        /**
         * The 20-pixel tool row sits directly above the return button, leaving a 4-pixel gap.
         */
        int toolY() {
            return returnY - 24;
        }

        int toolHeight() {
            return 20;
        }

        int toolBottom() {
            return toolY() + toolHeight();
        }

        int toolGap() {
            return 4;
        }

        /**
         * Splits the return button's width into three with two 4-pixel gaps, but never below 34
         * pixels; for example, a width of 172 gives 54.
         */
        int toolWidth() {
            return Math.max(34, (returnWidth - toolGap() * 2) / 3);
        }

        int toolX(int index) {
            return returnX + index * (toolWidth() + toolGap());
        }

        /**
         * Half-open test: right and bottom edges are excluded, matching the exclusive fill bounds.
         */
        boolean containsMap(double x, double y) {
            return x >= mapX && x < mapRight() && y >= mapY && y < mapBottom();
        }

        boolean containsReturnButton(double x, double y) {
            return x >= returnX && x < returnRight() && y >= returnY && y < returnBottom();
        }

        /**
         * Only indexes 0 to 2 exist; any other index is never inside.
         */
        boolean containsToolButton(int index, double x, double y) {
            return index >= 0
                    && index < 3
                    && x >= toolX(index)
                    && x < toolX(index) + toolWidth()
                    && y >= toolY()
                    && y < toolBottom();
        }
    }

    /**
     * Pairs a projection with its target flag so the list can be sorted for label priority.
     */
    private record MarkerDraw(
            MarkerProjection projection,
            boolean targeted
    ) {
    }

    /**
     * A screen rectangle used for label placement and the icon boxes around each marker.
     */
    private record LabelBounds(
            int x,
            int y,
            int width,
            int height
    ) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Counts boxes within 2 pixels of each other as overlapping, so placed labels keep a gap;
         * for example, a box ending at x 10 collides with one starting at x 11.
         */
        boolean overlaps(LabelBounds other) {
            return x < other.right() + 2
                    && right() + 2 > other.x
                    && y < other.bottom() + 2
                    && bottom() + 2 > other.y;
        }
    }
}
