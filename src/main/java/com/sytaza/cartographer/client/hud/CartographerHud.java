/*
 * Draws the minimap HUD each frame: a terrain texture from the map engine, then route, breadcrumb,
 * radar and waypoint overlays, a frame texture, compass labels, a player arrow and an info card
 * beneath the frame. render sizes everything from the configured scale, anchors the combined block
 * on screen and draws the layers in a fixed order so that later ones paint over earlier ones. Each
 * marker overlay builds the same observer, shape-matched viewport and blocks-per-pixel scale and
 * passes markers through MarkerProjector.projectMinimap to get screen positions. The optional
 * collaborators may be null, and their overlays or info lines are then skipped. The two cached
 * textures belong to this object and are released in close.
 */
package com.sytaza.cartographer.client.hud;

import com.sytaza.cartographer.client.config.CartographerConfig;
import com.sytaza.cartographer.client.config.CartographerConfigManager;
import com.sytaza.cartographer.client.input.CartographerKeyMappings;
import com.sytaza.cartographer.client.map.TerrainMapEngine;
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
import com.sytaza.cartographer.client.waypoint.Waypoint;
import com.sytaza.cartographer.client.waypoint.WaypointMarkerAdapter;
import com.sytaza.cartographer.client.waypoint.WaypointRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;

/**
 * Holds no per-frame state apart from the two textures; every layout value is recomputed from the
 * config and the client on each render call.
 */
public final class CartographerHud implements AutoCloseable {
    /**
     * Side length in GUI pixels of the square map at a combined scale of 1; render multiplies it
     * by the scale and never lets it drop below 72.
     */
    private static final int BASE_MAP_SIZE = 128;
    private static final int COLOR_CHARCOAL = 0xE6191E23;
    private static final int COLOR_BRASS = 0xFFD6B56B;
    private static final int COLOR_IVORY = 0xFFF2E7CB;
    private static final int COLOR_MUTED = 0xFF9FA7A6;
    private static final int COLOR_TEAL = 0xFF64D4CB;
    private static final int COLOR_NORTH = 0xFFFF695F;
    /**
     * Full card title, used only when it fits inside the card width less 6 pixels; otherwise
     * drawInfoCard falls back to the compact title.
     */
    private static final String CARD_TITLE = "307  \u2022  CARTOGRAPHER";
    private static final String COMPACT_CARD_TITLE = "307  \u2022  MAP";

    private final TerrainMapEngine mapEngine;
    private final WaypointRuntime waypointRuntime;
    private final EntityRadar entityRadar;
    private final BreadcrumbTrail breadcrumbTrail;
    private final SmartNavigator smartNavigator;
    /**
     * Owned by this HUD: ensure is asked for the texture every frame with the current shape,
     * orientation and yaw, and close releases it.
     */
    private final ShapedMapTexture shapedMapTexture = new ShapedMapTexture();
    private final ExpeditionFrameTexture frameTexture = new ExpeditionFrameTexture();

    /**
     * Each shorter constructor passes null for the collaborators it omits; a null collaborator
     * turns off its overlay and, where it feeds one, its info line.
     */
    public CartographerHud(TerrainMapEngine mapEngine) {
        this(mapEngine, null, null, null, null);
    }

    public CartographerHud(TerrainMapEngine mapEngine, WaypointRuntime waypointRuntime) {
        this(mapEngine, waypointRuntime, null, null, null);
    }

    public CartographerHud(
            TerrainMapEngine mapEngine,
            WaypointRuntime waypointRuntime,
            EntityRadar entityRadar) {
        this(mapEngine, waypointRuntime, entityRadar, null, null);
    }

    public CartographerHud(
            TerrainMapEngine mapEngine,
            WaypointRuntime waypointRuntime,
            EntityRadar entityRadar,
            BreadcrumbTrail breadcrumbTrail) {
        this(mapEngine, waypointRuntime, entityRadar, breadcrumbTrail, null);
    }

    public CartographerHud(
            TerrainMapEngine mapEngine,
            WaypointRuntime waypointRuntime,
            EntityRadar entityRadar,
            BreadcrumbTrail breadcrumbTrail,
            SmartNavigator smartNavigator) {
        this.mapEngine = mapEngine;
        this.waypointRuntime = waypointRuntime;
        this.entityRadar = entityRadar;
        this.breadcrumbTrail = breadcrumbTrail;
        this.smartNavigator = smartNavigator;
    }

    /**
     * Lays out and draws the whole HUD for one frame; nothing is drawn while the minimap is
     * disabled or there is no level or player.
     */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        CartographerConfig config = CartographerConfigManager.get().current();
        if (!config.minimapEnabled() || client.level == null || client.player == null) return;

        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        // The size preset and the free HUD scale multiply; holding the expand key enlarges the
        // result by a further 42 percent for as long as it is down.
        float hudScale = config.sizePreset().displayScale() * (float) config.hud().scale();
        if (CartographerKeyMappings.EXPAND.isDown()) hudScale *= 1.42F;

        // With preset 1.0 and scale 1.0 the map is 128 pixels; at a combined 0.5 it would be 64,
        // so the floor raises it to 72.
        int mapSize = Math.max(72, Math.round(BASE_MAP_SIZE * hudScale));
        // The frame margin grows with the same scale as the map but stays at least 5 pixels, and
        // frameSize adds it on both sides.
        int frameMargin = Math.max(5, Math.round(ExpeditionFrameTexture.MARGIN * hudScale));
        int frameSize = mapSize + frameMargin * 2;
        List<String> infoLines = buildInfoLines(client, config);
        // The card height reserves 14 pixels for the title plus 10 per info line, so three lines
        // give 44 and match the row positions used in drawInfoCard.
        int cardHeight = 14 + infoLines.size() * 10;
        // Width measurement starts from the compact title, so the card is never narrower than the
        // shortest title it can show.
        int measuredInfoWidth = client.font.width(COMPACT_CARD_TITLE);
        for (String line : infoLines) measuredInfoWidth = Math.max(measuredInfoWidth, client.font.width(line));
        int infoWidthPadding = Math.max(2, Math.round(4 * hudScale));
        // The layout combines the frame width, the scaled padding and the widest text into the
        // total block width and the horizontal offsets of the frame and the card inside it.
        HudInfoCardLayout infoLayout = HudInfoCardLayout.measure(
                frameSize, infoWidthPadding, measuredInfoWidth, 6);
        int totalWidth = infoLayout.totalWidth();
        // The block height is the frame, the card and a 3 pixel gap, the same gap used for infoY
        // further down.
        int totalHeight = frameSize + cardHeight + 3;
        int[] origin = anchoredOrigin(graphics, config.hud().anchor(), config.hud().offsetX(),
                config.hud().offsetY(), totalWidth, totalHeight);
        // The anchored origin is the top-left of the whole block; the frame is shifted inside it
        // by the layout offset while the card uses its own offset.
        int originX = origin[0] + infoLayout.frameOffsetX();
        int originY = origin[1];
        int mapX = originX + frameMargin;
        int mapY = originY + frameMargin;
        float centerX = mapX + mapSize * 0.5F;
        float centerY = mapY + mapSize * 0.5F;
        DynamicTexture mapTexture = shapedMapTexture.ensure(client, mapEngine, config.shape(),
                config.orientation(), client.player.getViewYRot(partialTick));
        // UVs 0 to 1 stretch the whole map texture over the mapSize square regardless of the
        // texture's own pixel size.
        graphics.blit(mapTexture.getTextureView(), mapTexture.getSampler(), mapX, mapY,
                mapX + mapSize, mapY + mapSize, 0.0F, 1.0F, 0.0F, 1.0F);
        // Overlays are drawn after the map in this order, so waypoints land on top of radar
        // contacts, breadcrumbs and route points.
        drawSmartRoute(graphics, client, config, centerX, centerY, mapSize, partialTick);
        drawBreadcrumbs(graphics, client, config, centerX, centerY, mapSize, partialTick);
        drawRadarMarkers(graphics, client, config, centerX, centerY, mapSize, partialTick);
        drawWaypointMarkers(graphics, client, config, centerX, centerY, mapSize, partialTick);
        // The frame is drawn after all markers, so its border paints over any marker pixels lying
        // in the margin.
        DynamicTexture frame = frameTexture.ensure(client, (float) config.hud().opacity(),
                config.shape(), config.theme());
        graphics.blit(frame.getTextureView(), frame.getSampler(), originX, originY,
                originX + frameSize, originY + frameSize, 0.0F, 1.0F, 0.0F, 1.0F);
        // In heading-up mode the compass turns opposite to the view yaw; yaw plus 180 gives a
        // bearing with north at zero, and the constant converts degrees to radians.
        float compassRotation = config.orientation() == CartographerConfig.MapOrientation.HEADING_UP
                ? -(client.player.getViewYRot(partialTick) + 180.0F) * 0.017453292F
                : 0.0F;
        drawCompassLabels(graphics, client, centerX, centerY, mapSize * 0.43F, compassRotation,
                config.theme());
        // In north-up mode the arrow turns instead: yaw 0 faces south in Minecraft, giving a
        // rotation of pi so the arrow points down; in heading-up it stays pointing up.
        float playerRotation = config.orientation() == CartographerConfig.MapOrientation.NORTH_UP
                ? (client.player.getViewYRot(partialTick) + 180.0F) * 0.017453292F
                : 0.0F;
        // Pushing and popping the pose keeps the arrow rotation from affecting the info card drawn
        // afterwards.
        graphics.pose().pushMatrix();
        graphics.pose().rotateAbout(playerRotation, centerX, centerY);
        // The arrow glyph is raised 5 pixels so the centred text sits visually on the map centre.
        graphics.centeredText(client.font, "\u25B2", Math.round(centerX),
                Math.round(centerY - 5.0F), config.theme().accentArgb());
        graphics.pose().popMatrix();

        int infoY = originY + frameSize + 3;
        int infoX = origin[0] + infoLayout.cardOffsetX();
        int infoWidth = infoLayout.cardWidth();
        drawInfoCard(graphics, client, infoX, infoY, infoWidth, cardHeight, infoLines,
                (float) config.hud().opacity(), config.theme());
    }

    /**
     * Draws the navigator's route points only when its snapshot belongs to the layer the map
     * engine currently shows and has points.
     */
    private void drawSmartRoute(GuiGraphicsExtractor graphics, Minecraft client,
            CartographerConfig config, float centerX, float centerY, int mapSize,
            float partialTick) {
        if (smartNavigator == null || !mapEngine.isReady() || client.player == null) return;
        SmartNavigator.Snapshot snapshot = smartNavigator.snapshot();
        if (!mapEngine.selectedLayer().equals(snapshot.layer())
                || snapshot.markers().isEmpty()) return;
        String dimension = client.level.dimension().identifier().toString();
        MarkerObserver observer = new MarkerObserver(
                client.player.getX(), client.player.getY(), client.player.getZ(), dimension);
        // The viewport matches the map shape, using half the map size as the extent; the rounded
        // square's corner radius is 14 percent of the map size but at least 8.
        MarkerViewport viewport = switch (config.shape()) {
            case CIRCLE -> MarkerViewport.circle(centerX, centerY, mapSize * 0.5, 7.0);
            case ROUNDED_SQUARE -> MarkerViewport.roundedSquare(centerX, centerY,
                    mapSize * 0.5, Math.max(8.0, mapSize * 0.14), 7.0);
            case SQUARE -> MarkerViewport.square(centerX, centerY, mapSize * 0.5, 7.0);
        };
        // Blocks per pixel come from the finished zoom level times the aperture spread over the
        // map size, so a larger map at the same zoom shows each block larger.
        double blocksPerPixel = mapEngine.completedZoomLevel() * MinimapGeometry.APERTURE_SIZE / mapSize;
        // The config orientation is mapped one-to-one onto the projector's own orientation enum.
        MarkerProjector.Orientation orientation = config.orientation()
                == CartographerConfig.MapOrientation.NORTH_UP
                ? MarkerProjector.Orientation.NORTH_UP
                : MarkerProjector.Orientation.HEADING_UP;
        for (int index = 0; index < snapshot.markers().size(); index++) {
            MapMarker marker = snapshot.markers().get(index);
            MarkerProjection projection = MarkerProjector.projectMinimap(marker, observer,
                    orientation, client.player.getViewYRot(partialTick), viewport,
                    blocksPerPixel);
            // Route points outside the viewport are skipped rather than clamped to its edge.
            if (!projection.insideViewport()) continue;
            int markerX = (int) Math.round(projection.screenX());
            int markerY = (int) Math.round(projection.screenY());
            // The index counts all route points, drawn or not, so every sixth point along the
            // route (0, 6, 12, ...) takes the text colour and the rest the accent.
            int color = index % 6 == 0 ? config.theme().textArgb() : config.theme().accentArgb();
            // The fill covers x-1 to x+1 and y-1 to y+1, a 3 by 3 dot centred on the projected
            // point.
            graphics.fill(markerX - 1, markerY - 1, markerX + 2, markerY + 2, color);
        }
    }


    /**
     * Draws the breadcrumb trail, filtering each crumb by dimension since one trail can span
     * dimensions.
     */
    private void drawBreadcrumbs(GuiGraphicsExtractor graphics, Minecraft client,
            CartographerConfig config, float centerX, float centerY, int mapSize,
            float partialTick) {
        if (breadcrumbTrail == null || !mapEngine.isReady() || client.player == null) return;

        String dimension = client.level.dimension().identifier().toString();
        MarkerObserver observer = new MarkerObserver(
                client.player.getX(), client.player.getY(), client.player.getZ(), dimension);
        MarkerViewport viewport = switch (config.shape()) {
            case CIRCLE -> MarkerViewport.circle(centerX, centerY, mapSize * 0.5, 7.0);
            case ROUNDED_SQUARE -> MarkerViewport.roundedSquare(centerX, centerY,
                    mapSize * 0.5, Math.max(8.0, mapSize * 0.14), 7.0);
            case SQUARE -> MarkerViewport.square(centerX, centerY, mapSize * 0.5, 7.0);
        };
        double blocksPerPixel = mapEngine.completedZoomLevel() * MinimapGeometry.APERTURE_SIZE / mapSize;
        MarkerProjector.Orientation orientation = config.orientation()
                == CartographerConfig.MapOrientation.NORTH_UP
                ? MarkerProjector.Orientation.NORTH_UP
                : MarkerProjector.Orientation.HEADING_UP;
        int drawnIndex = 0;
        for (MapMarker marker : breadcrumbTrail.snapshot().markers()) {
            if (!dimension.equals(marker.dimensionId())) continue;
            var projection = MarkerProjector.projectMinimap(marker, observer, orientation,
                    client.player.getViewYRot(partialTick), viewport, blocksPerPixel);
            if (!projection.insideViewport()) continue;
            int markerX = (int) Math.round(projection.screenX());
            int markerY = (int) Math.round(projection.screenY());
            // Unlike the route, the counter advances only for drawn crumbs, so every fourth
            // visible crumb (0, 4, 8, ...) takes the text colour and the rest the primary colour.
            int color = (drawnIndex++ & 3) == 0
                    ? config.theme().textArgb()
                    : config.theme().primaryArgb();
            graphics.fill(markerX - 1, markerY - 1, markerX + 2, markerY + 2, color);
        }
    }

    /**
     * Draws radar contacts; the whole snapshot is ignored when it was taken for a different
     * dimension than the one the player is in.
     */
    private void drawRadarMarkers(GuiGraphicsExtractor graphics, Minecraft client,
            CartographerConfig config, float centerX, float centerY, int mapSize,
            float partialTick) {
        if (entityRadar == null || !mapEngine.isReady()) return;
        String dimension = client.level.dimension().identifier().toString();
        EntityRadar.Snapshot radar = entityRadar.snapshot();
        if (!dimension.equals(radar.dimensionId())) return;

        MarkerObserver observer = new MarkerObserver(
                client.player.getX(), client.player.getY(), client.player.getZ(), dimension);
        MarkerViewport viewport = switch (config.shape()) {
            case CIRCLE -> MarkerViewport.circle(centerX, centerY, mapSize * 0.5, 7.0);
            case ROUNDED_SQUARE -> MarkerViewport.roundedSquare(centerX, centerY,
                    mapSize * 0.5, Math.max(8.0, mapSize * 0.14), 7.0);
            case SQUARE -> MarkerViewport.square(centerX, centerY, mapSize * 0.5, 7.0);
        };
        double blocksPerPixel = mapEngine.completedZoomLevel() * MinimapGeometry.APERTURE_SIZE / mapSize;
        MarkerProjector.Orientation orientation = config.orientation()
                == CartographerConfig.MapOrientation.NORTH_UP
                ? MarkerProjector.Orientation.NORTH_UP
                : MarkerProjector.Orientation.HEADING_UP;
        for (MapMarker marker : radar.contacts()) {
            var projection = MarkerProjector.projectMinimap(marker, observer, orientation,
                    client.player.getViewYRot(partialTick), viewport, blocksPerPixel);
            if (!projection.insideViewport()) continue;
            drawRadarContact(graphics, projection);
        }
    }

    /**
     * Picks a glyph by contact type: a 7 pixel cross for hostiles and bosses, an ivory-outlined 5
     * by 5 square for players, a 3 by 3 dot for dropped items, and a dark-outlined square
     * otherwise.
     */
    private void drawRadarContact(GuiGraphicsExtractor graphics,
            MarkerProjection projection) {
        int markerX = (int) Math.round(projection.screenX());
        int markerY = (int) Math.round(projection.screenY());
        // The marker colour carries only RGB, so the alpha byte is forced to fully opaque.
        int markerColor = 0xFF000000 | projection.marker().colorRgb();
        switch (projection.marker().type()) {
            case HOSTILE_ENTITY, BOSS -> {
                graphics.fill(markerX, markerY - 3, markerX + 1, markerY + 4, markerColor);
                graphics.fill(markerX - 3, markerY, markerX + 4, markerY + 1, markerColor);
            }
            case PLAYER, PARTY_MEMBER -> {
                graphics.fill(markerX - 2, markerY - 2, markerX + 3, markerY + 3, markerColor);
                graphics.outline(markerX - 3, markerY - 3, 6, 6, COLOR_IVORY);
            }
            case DROPPED_ITEM -> graphics.fill(markerX - 1, markerY - 1,
                    markerX + 2, markerY + 2, markerColor);
            default -> {
                graphics.fill(markerX - 2, markerY - 2, markerX + 3, markerY + 3, markerColor);
                graphics.outline(markerX - 3, markerY - 3, 6, 6, 0xB0000000);
            }
        }
        // A short vertical tick right of the glyph shows height: upper right in ivory when the
        // contact is above, lower right in muted grey when below, nothing when level.
        switch (projection.metrics().verticalRelation()) {
            case ABOVE -> graphics.fill(markerX + 4, markerY - 4, markerX + 5, markerY - 1, COLOR_IVORY);
            case BELOW -> graphics.fill(markerX + 4, markerY + 2, markerX + 5, markerY + 5, COLOR_MUTED);
            default -> { }
        }
    }

    /**
     * Draws waypoints for the active dimension; the active target is kept even outside the
     * viewport so it can appear as an edge arrow.
     */
    private void drawWaypointMarkers(GuiGraphicsExtractor graphics, Minecraft client,
            CartographerConfig config, float centerX, float centerY, int mapSize,
            float partialTick) {
        if (waypointRuntime == null || !mapEngine.isReady()) return;
        String dimension = client.level.dimension().identifier().toString();
        MarkerObserver observer = new MarkerObserver(
                client.player.getX(), client.player.getY(), client.player.getZ(), dimension);
        MarkerViewport viewport = switch (config.shape()) {
            case CIRCLE -> MarkerViewport.circle(centerX, centerY, mapSize * 0.5, 7.0);
            case ROUNDED_SQUARE -> MarkerViewport.roundedSquare(centerX, centerY,
                    mapSize * 0.5, Math.max(8.0, mapSize * 0.14), 7.0);
            case SQUARE -> MarkerViewport.square(centerX, centerY, mapSize * 0.5, 7.0);
        };
        double blocksPerPixel = mapEngine.completedZoomLevel() * MinimapGeometry.APERTURE_SIZE / mapSize;
        MarkerProjector.Orientation orientation = config.orientation()
                == CartographerConfig.MapOrientation.NORTH_UP
                ? MarkerProjector.Orientation.NORTH_UP
                : MarkerProjector.Orientation.HEADING_UP;
        Optional<Waypoint> target = waypointRuntime.activeTarget();
        for (Waypoint waypoint : waypointRuntime.listForActiveDimension(true)) {
            MapMarker marker = WaypointMarkerAdapter.marker(waypoint);
            MarkerProjection projection = MarkerProjector.projectMinimap(marker, observer,
                    orientation, client.player.getViewYRot(partialTick), viewport, blocksPerPixel);
            // The target is matched by id, so an empty target marks nothing as targeted.
            boolean targeted = target.map(active -> active.id().equals(waypoint.id())).orElse(false);
            // Non-targeted waypoints outside the viewport are dropped, and any waypoint failing
            // the 2048 render check is dropped even when targeted.
            if ((!projection.insideViewport() && !targeted)
                    || !projection.renderableWithin(2048.0)) continue;
            drawHudMarker(graphics, projection, targeted, config.theme());
        }
    }

    /**
     * A targeted waypoint clamped to the viewport edge becomes an accent arrow turned toward it;
     * otherwise death points draw as an X of five 3 by 3 blocks and others as an outlined plus.
     */
    private void drawHudMarker(GuiGraphicsExtractor graphics, MarkerProjection projection,
            boolean targeted, CartographerConfig.VisualTheme theme) {
        int markerX = (int) Math.round(projection.screenX());
        int markerY = (int) Math.round(projection.screenY());
        int markerColor = 0xFF000000 | projection.marker().colorRgb();
        if (projection.edgeClamped() && targeted) {
            float rotation = (float) projection.edgeArrowAngleRadians();
            graphics.pose().pushMatrix();
            graphics.pose().rotateAbout(rotation, markerX, markerY);
            graphics.centeredText(Minecraft.getInstance().font, "\u25B2", markerX,
                    markerY - 4, theme.accentArgb());
            graphics.pose().popMatrix();
        } else {
            if (projection.marker().type() == MarkerType.DEATH_POINT) {
                graphics.fill(markerX - 4, markerY - 4, markerX - 1, markerY - 1, markerColor);
                graphics.fill(markerX + 1, markerY - 4, markerX + 4, markerY - 1, markerColor);
                graphics.fill(markerX - 1, markerY - 1, markerX + 2, markerY + 2, markerColor);
                graphics.fill(markerX - 4, markerY + 1, markerX - 1, markerY + 4, markerColor);
                graphics.fill(markerX + 1, markerY + 1, markerX + 4, markerY + 4, markerColor);
            } else {
                graphics.fill(markerX - 4, markerY - 1, markerX + 5, markerY + 2, markerColor);
                graphics.fill(markerX - 1, markerY - 4, markerX + 2, markerY + 5, markerColor);
                graphics.outline(markerX - 5, markerY - 5, 10, 10, theme.textArgb());
            }
        }
        // The distance label sits in a 12 pixel tall box starting 7 pixels below the marker;
        // splitting width as width/2 and (width+1)/2 keeps odd widths whole, e.g. 15 becomes 7
        // left and 8 right.
        if (targeted) {
            String distance = projection.metrics().formattedNavigationDistance();
            int width = Minecraft.getInstance().font.width(distance) + 4;
            graphics.fill(markerX - width / 2, markerY + 7, markerX + (width + 1) / 2,
                    markerY + 19, 0xC0000000);
            graphics.centeredText(Minecraft.getInstance().font, distance, markerX,
                    markerY + 9, theme.accentArgb());
        }
    }

    /**
     * Places eight labels 45 degrees apart on a circle; sin for x and minus cos for y put index 0
     * at the top when rotation is zero, and the 4 pixel lift centres the text.
     */
    private void drawCompassLabels(GuiGraphicsExtractor graphics, Minecraft client,
            float centerX, float centerY, float radius, float rotation,
            CartographerConfig.VisualTheme theme) {
        String[] labels = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        for (int index = 0; index < labels.length; index++) {
            float angle = rotation + index * (float) (Math.PI / 4.0);
            int x = Math.round(centerX + Mth.sin(angle) * radius);
            int y = Math.round(centerY - Mth.cos(angle) * radius - 4.0F);
            // North uses the danger colour, the other cardinal points (even indices) the text
            // colour, and the diagonals the muted colour.
            int color = index == 0
                    ? theme.dangerArgb()
                    : (index & 1) == 0 ? theme.textArgb() : theme.mutedArgb();
            graphics.centeredText(client.font, labels[index], x, y, color);
        }
    }

    private void drawInfoCard(
            GuiGraphicsExtractor graphics,
            Minecraft client,
            int x,
            int y,
            int width,
            int height,
            List<String> lines,
            float opacity,
            CartographerConfig.VisualTheme theme) {
        // Background alpha scales 0xE0 by opacity with a floor of 0.2, so opacity 0.5 gives 112
        // and opacity 0 still gives 45, keeping the card visible.
        int alpha = Math.round(0xE0 * Math.max(0.20F, opacity));
        int background = (alpha << 24) | (theme.panelArgb() & 0x00FFFFFF);
        graphics.fill(x, y, x + width, y + height, background);
        // The outline keeps the primary colour's own alpha scaled by opacity, unlike the
        // background, which replaces the panel alpha outright.
        graphics.outline(x, y, width, height, withAlpha(theme.primaryArgb(), opacity));
        String title = client.font.width(CARD_TITLE) <= width - 6 ? CARD_TITLE : COMPACT_CARD_TITLE;
        graphics.centeredText(client.font, title, x + width / 2, y + 3, theme.primaryArgb());
        for (int index = 0; index < lines.size(); index++) {
            // All lines are drawn muted while the map engine is not ready, which is when
            // buildInfoLines supplies only the charting notice.
            int color = mapEngine.isReady() ? theme.textArgb() : theme.mutedArgb();
            graphics.centeredText(client.font, lines.get(index), x + width / 2, y + 14 + index * 10, color);
        }
    }

    /**
     * Builds the card rows in a fixed order: layer name off the surface, target guidance,
     * navigator status, coordinates, then the enabled detail chips paired two per row.
     */
    private List<String> buildInfoLines(Minecraft client, CartographerConfig config) {
        List<String> lines = new ArrayList<>(2);
        // Until the engine is ready only the charting notice is returned, so no guidance or chips
        // are computed.
        if (!mapEngine.isReady()) {
            lines.add("CHARTING LOCAL TERRAIN\u2026");
            return lines;
        }
        if (!mapEngine.selectedLayer().isSurface()) lines.add(mapEngine.selectedLayer().displayName());
        if (waypointRuntime != null) {
            // Guidance adds its secondary line only when it is non-empty, so an active target
            // takes one or two rows.
            waypointRuntime.activeTarget().ifPresent(target -> {
                var guidance = NavigationGuidance.evaluate(target, new MarkerObserver(
                        client.player.getX(),
                        client.player.getY(),
                        client.player.getZ(),
                        client.level.dimension().identifier().toString()),
                        client.player.getYRot());
                lines.add(guidance.primaryLine());
                if (!guidance.secondaryLine().isEmpty()) lines.add(guidance.secondaryLine());
            });
        }
        if (smartNavigator != null && !smartNavigator.snapshot().compactStatus().isEmpty()) {
            lines.add(smartNavigator.snapshot().compactStatus());
        }
        var chips = config.infoChips();
        if (chips.contains(CartographerConfig.InfoChip.COORDINATES)) {
            // Locale.ROOT with the comma flag groups thousands with commas in every locale, e.g. X
            // 1,234.
            lines.add(String.format(Locale.ROOT, "X %,d   Y %,d   Z %,d",
                    client.player.getBlockX(), client.player.getBlockY(), client.player.getBlockZ()));
        }
        List<String> details = new ArrayList<>(7);
        if (chips.contains(CartographerConfig.InfoChip.BIOME)) details.add(currentBiomeName(client));
        if (chips.contains(CartographerConfig.InfoChip.ELEVATION)) details.add("ELEV " + String.format(
                Locale.ROOT, "%,d", client.player.getBlockY()));
        if (chips.contains(CartographerConfig.InfoChip.DIRECTION)) {
            details.add(directionReadout(client.player.getYRot()));
        }
        if (chips.contains(CartographerConfig.InfoChip.GAME_TIME)) {
            details.add(gameTime(client.level.getDefaultClockTime()));
        }
        if (chips.contains(CartographerConfig.InfoChip.DAY_COUNT)) {
            // Days count from 1: clock time 0 to 23999 is day 1 and 24000 is day 2, while floorDiv
            // sends a negative time such as -1 to day 0.
            long day = Math.floorDiv(client.level.getDefaultClockTime(), 24000L) + 1L;
            details.add("DAY " + String.format(Locale.ROOT, "%,d", day));
        }
        if (chips.contains(CartographerConfig.InfoChip.FPS)) {
            details.add(client.getFps() + " FPS");
        }
        if (chips.contains(CartographerConfig.InfoChip.LIGHT_LEVEL)) details.add("LIGHT "
                + client.level.getMaxLocalRawBrightness(client.player.blockPosition()));
        // Details are joined two per row, so five details give rows of two, two and one.
        for (int index = 0; index < details.size(); index += 2) {
            lines.add(String.join("  \u2022  ", details.subList(index, Math.min(index + 2, details.size()))));
        }
        return lines;
    }

    /**
     * Turns the biome key path into title case words, e.g. dark_forest becomes Dark Forest; a
     * biome with no key reads Unknown.
     */
    private static String currentBiomeName(Minecraft client) {
        Holder<Biome> biome = client.level.getBiome(client.player.blockPosition());
        String path = biome.unwrapKey()
                .map(key -> key.identifier().getPath())
                .orElse("unknown");
        String[] words = path.split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (!result.isEmpty()) result.append(' ');
            // An empty segment from a doubled underscore adds only the separating space.
            if (!word.isEmpty()) result.append(Character.toUpperCase(word.charAt(0)))
                    .append(word.substring(1));
        }
        return result.toString();
    }

    /**
     * Maps yaw to one of eight points in 45 degree steps starting at south for yaw 0: yaw 90 gives
     * W, yaw -90 gives E through floorMod, and 22 rounds to S while 23 rounds to SW.
     */
    private static String directionName(float yaw) {
        String[] directions = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
        int index = Math.floorMod(Math.round(yaw / 45.0F), 8);
        return directions[index];
    }

    private static String directionReadout(float yaw) {
        // Adding 180 turns yaw into a bearing with north at 0, so yaw 0 reads 180 degrees and yaw
        // 180 wraps from 360 to 0.
        int degrees = Math.floorMod(Math.round(yaw + 180.0F), 360);
        return directionName(yaw) + ' ' + degrees + '\u00B0';
    }

    private static String gameTime(long dayTime) {
        // Tick 0 shows as 06:00 on the in-game clock.
        long minute = Math.floorMod(dayTime + 6000L, 24000L) * 60L / 1000L;
        return String.format(Locale.ROOT, "%02d:%02d", minute / 60L, minute % 60L);
    }

    /**
     * Returns the block's top-left as a two-element array, x then y; offsets always move the block
     * inward from the anchored edges.
     */
    private static int[] anchoredOrigin(
            GuiGraphicsExtractor graphics,
            CartographerConfig.HudAnchor anchor,
            int offsetX,
            int offsetY,
            int width,
            int height) {
        int x = switch (anchor) {
            case TOP_LEFT, BOTTOM_LEFT -> offsetX;
            // Right anchors measure the offset from the right edge, e.g. GUI width 480, block
            // width 150 and offset 10 give x 320.
            case TOP_RIGHT, BOTTOM_RIGHT -> graphics.guiWidth() - width - offsetX;
        };
        int y = switch (anchor) {
            case TOP_LEFT, TOP_RIGHT -> offsetY;
            case BOTTOM_LEFT, BOTTOM_RIGHT -> graphics.guiHeight() - height - offsetY;
        };
        return new int[] {x, y};
    }





    /**
     * Scales the colour's existing alpha by opacity clamped to 0 through 1, e.g. alpha 255 at 0.5
     * becomes 128 after rounding, and keeps the RGB bytes.
     */
    private static int withAlpha(int argb, float opacity) {
        int alpha = Math.round((argb >>> 24) * Math.max(0.0F, Math.min(1.0F, opacity)));
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Releases the map and frame textures this HUD created.
     */
    @Override
    public void close() {
        shapedMapTexture.close();
        frameTexture.close();
    }
}
