/*
 * Holds all client minimap preferences as an immutable record whose compact constructor repairs
 * every input: null components fall back to defaults, the zoom is clamped, and the info chip set
 * is copied into an unmodifiable EnumSet. The shorter constructors and each withX copy method
 * route through that canonical constructor, so every instance passes the same normalization,
 * whether defaulted, built directly or edited. Nested enums supply shapes, sizes, anchors, chips,
 * themes and quality presets. Nested records group HUD placement, update rates, navigation toggles
 * and fair-play toggles, and HudSettings and UpdateRates clamp their own numbers.
 */
package com.sytaza.cartographer.client.config;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/** Client-local minimap preferences. */
public record CartographerConfig(
    boolean minimapEnabled,
    MinimapShape shape,
    MapOrientation orientation,
    MinimapSize sizePreset,
    double zoomLevel,
    VisualTheme theme,
    HudSettings hud,
    Set<InfoChip> infoChips,
    UpdateRates updateRates,
    NavigationSettings navigation,
    QualityPreset qualityPreset,
    FairPlaySettings fairPlay
) {
    /**
     * Zoom bounds applied by the compact constructor. The default of 1.0 is also used whenever a
     * non-finite zoom is passed.
     */
    public static final double MIN_ZOOM_LEVEL = 0.25;
    public static final double MAX_ZOOM_LEVEL = 8.0;
    public static final double DEFAULT_ZOOM_LEVEL = 1.0;

    /**
     * Runs on every construction path, so a record built with null components still comes out
     * complete. The minimapEnabled boolean needs no repair.
     */
    public CartographerConfig {
        shape = Objects.requireNonNullElse(shape, MinimapShape.CIRCLE);
        orientation = Objects.requireNonNullElse(orientation, MapOrientation.HEADING_UP);
        sizePreset = Objects.requireNonNullElse(sizePreset, MinimapSize.SMALL);
        // Non-finite values become 1.0, and finite values are clamped: NaN gives 1.0, 12.0 gives
        // 8.0 and 0.1 gives 0.25.
        zoomLevel = clampFinite(zoomLevel, MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL, DEFAULT_ZOOM_LEVEL);
        theme = Objects.requireNonNullElse(theme, VisualTheme.EXPEDITION);
        hud = Objects.requireNonNullElseGet(hud, HudSettings::defaults);
        // Replaces the caller's set with a new unmodifiable EnumSet, so later changes to the
        // passed set do not reach this record.
        infoChips = immutableInfoChips(infoChips);
        updateRates = Objects.requireNonNullElseGet(updateRates, UpdateRates::defaults);
        navigation = Objects.requireNonNullElseGet(navigation, NavigationSettings::defaults);
        qualityPreset = Objects.requireNonNullElse(qualityPreset, QualityPreset.BALANCED);
        fairPlay = Objects.requireNonNullElseGet(fairPlay, FairPlaySettings::defaults);
    }

    /** Constructor that uses the default theme and navigation settings. */
    public CartographerConfig(
        boolean minimapEnabled,
        MinimapShape shape,
        MapOrientation orientation,
        MinimapSize sizePreset,
        double zoomLevel,
        HudSettings hud,
        Set<InfoChip> infoChips,
        UpdateRates updateRates,
        QualityPreset qualityPreset,
        FairPlaySettings fairPlay
    ) {
        // Fills in the EXPEDITION theme and default navigation settings, then defers to the
        // canonical constructor for the remaining normalization.
        this(
            minimapEnabled,
            shape,
            orientation,
            sizePreset,
            zoomLevel,
            VisualTheme.EXPEDITION,
            hud,
            infoChips,
            updateRates,
            NavigationSettings.defaults(),
            qualityPreset,
            fairPlay
        );
    }

    /** Constructor that uses the default navigation settings. */
    public CartographerConfig(
        boolean minimapEnabled,
        MinimapShape shape,
        MapOrientation orientation,
        MinimapSize sizePreset,
        double zoomLevel,
        VisualTheme theme,
        HudSettings hud,
        Set<InfoChip> infoChips,
        UpdateRates updateRates,
        QualityPreset qualityPreset,
        FairPlaySettings fairPlay
    ) {
        // Same as the previous constructor but keeps the given theme; only navigation comes from
        // defaults.
        this(
            minimapEnabled,
            shape,
            orientation,
            sizePreset,
            zoomLevel,
            theme,
            hud,
            infoChips,
            updateRates,
            NavigationSettings.defaults(),
            qualityPreset,
            fairPlay
        );
    }

    /** Returns the default configuration. */
    public static CartographerConfig defaults() {
        // The object components here equal the fallbacks the compact constructor uses for nulls,
        // and the minimap starts enabled.
        return new CartographerConfig(
            true,
            MinimapShape.CIRCLE,
            MapOrientation.HEADING_UP,
            MinimapSize.SMALL,
            DEFAULT_ZOOM_LEVEL,
            VisualTheme.EXPEDITION,
            HudSettings.defaults(),
            EnumSet.of(InfoChip.COORDINATES, InfoChip.BIOME, InfoChip.DIRECTION),
            UpdateRates.defaults(),
            NavigationSettings.defaults(),
            QualityPreset.BALANCED,
            FairPlaySettings.defaults()
        );
    }

    /** Returns a copy with the minimap enabled state replaced. */
    public CartographerConfig withMinimapEnabled(boolean enabled) {
        // Each withX method copies every other component unchanged and goes through the canonical
        // constructor. The new value is therefore normalized exactly as at construction.
        return new CartographerConfig(
            enabled,
            shape,
            orientation,
            sizePreset,
            zoomLevel,
            theme,
            hud,
            infoChips,
            updateRates,
            navigation,
            qualityPreset,
            fairPlay
        );
    }

    /** Returns a copy with the minimap boundary shape replaced. */
    public CartographerConfig withShape(MinimapShape value) {
        return new CartographerConfig(
            minimapEnabled,
            value,
            orientation,
            sizePreset,
            zoomLevel,
            theme,
            hud,
            infoChips,
            updateRates,
            navigation,
            qualityPreset,
            fairPlay
        );
    }

    /** Returns a copy with the map orientation replaced. */
    public CartographerConfig withOrientation(MapOrientation value) {
        return new CartographerConfig(
            minimapEnabled,
            shape,
            value,
            sizePreset,
            zoomLevel,
            theme,
            hud,
            infoChips,
            updateRates,
            navigation,
            qualityPreset,
            fairPlay
        );
    }

    /** Returns a copy with the minimap size preset replaced. */
    public CartographerConfig withSizePreset(MinimapSize value) {
        return new CartographerConfig(
            minimapEnabled,
            shape,
            orientation,
            value,
            zoomLevel,
            theme,
            hud,
            infoChips,
            updateRates,
            navigation,
            qualityPreset,
            fairPlay
        );
    }

    /** Returns a copy with the map zoom replaced. */
    public CartographerConfig withZoomLevel(double value) {
        // The value is clamped again, so withZoomLevel(0.125) stores 0.25 and
        // withZoomLevel(Double.NaN) stores 1.0.
        return new CartographerConfig(
            minimapEnabled,
            shape,
            orientation,
            sizePreset,
            value,
            theme,
            hud,
            infoChips,
            updateRates,
            navigation,
            qualityPreset,
            fairPlay
        );
    }

    /** Returns a copy with the active visual theme replaced. */
    public CartographerConfig withTheme(VisualTheme value) {
        return new CartographerConfig(
            minimapEnabled,
            shape,
            orientation,
            sizePreset,
            zoomLevel,
            value,
            hud,
            infoChips,
            updateRates,
            navigation,
            qualityPreset,
            fairPlay
        );
    }

    /** Returns a copy with the HUD settings replaced. */
    public CartographerConfig withHud(HudSettings value) {
        return new CartographerConfig(
            minimapEnabled,
            shape,
            orientation,
            sizePreset,
            zoomLevel,
            theme,
            value,
            infoChips,
            updateRates,
            navigation,
            qualityPreset,
            fairPlay
        );
    }

    /** Returns a copy with enabled HUD information chips replaced. */
    public CartographerConfig withInfoChips(Set<InfoChip> value) {
        // The passed set is copied with null elements dropped. Passing null restores the three
        // default chips.
        return new CartographerConfig(
            minimapEnabled,
            shape,
            orientation,
            sizePreset,
            zoomLevel,
            theme,
            hud,
            value,
            updateRates,
            navigation,
            qualityPreset,
            fairPlay
        );
    }

    /** Returns a copy with the update rates replaced. */
    public CartographerConfig withUpdateRates(UpdateRates value) {
        return new CartographerConfig(
            minimapEnabled,
            shape,
            orientation,
            sizePreset,
            zoomLevel,
            theme,
            hud,
            infoChips,
            value,
            navigation,
            qualityPreset,
            fairPlay
        );
    }

    /** Returns a copy with navigation-aid preferences replaced. */
    public CartographerConfig withNavigation(NavigationSettings value) {
        return new CartographerConfig(
            minimapEnabled,
            shape,
            orientation,
            sizePreset,
            zoomLevel,
            theme,
            hud,
            infoChips,
            updateRates,
            value,
            qualityPreset,
            fairPlay
        );
    }

    /** Returns a copy with the quality preset replaced. */
    public CartographerConfig withQualityPreset(QualityPreset value) {
        // A null preset falls back to BALANCED in the canonical constructor.
        return new CartographerConfig(
            minimapEnabled,
            shape,
            orientation,
            sizePreset,
            zoomLevel,
            theme,
            hud,
            infoChips,
            updateRates,
            navigation,
            value,
            fairPlay
        );
    }

    /** Returns a copy with fair-play feature preferences replaced. */
    public CartographerConfig withFairPlay(FairPlaySettings value) {
        return new CartographerConfig(
            minimapEnabled,
            shape,
            orientation,
            sizePreset,
            zoomLevel,
            theme,
            hud,
            infoChips,
            updateRates,
            navigation,
            qualityPreset,
            value
        );
    }

    /**
     * A null set yields coordinates, biome and direction, while an empty set stays empty, so an
     * empty selection is kept as no chips rather than the defaults. Null elements are skipped, and
     * duplicates collapse in the EnumSet.
     */
    private static Set<InfoChip> immutableInfoChips(Set<InfoChip> chips) {
        if (chips == null) {
            return Collections.unmodifiableSet(
                EnumSet.of(InfoChip.COORDINATES, InfoChip.BIOME, InfoChip.DIRECTION)
            );
        }
        EnumSet<InfoChip> copy = EnumSet.noneOf(InfoChip.class);
        for (InfoChip chip : chips) if (chip != null) copy.add(chip);
        return Collections.unmodifiableSet(copy);
    }

    /**
     * Rejects NaN and both infinities before clamping, because Math.clamp would return NaN for NaN
     * input and max for positive infinity. For example, (Infinity, 0.5, 3.0, 1.0) returns 1.0, not
     * 3.0.
     */
    private static double clampFinite(double value, double minimum, double maximum, double fallback) {
        if (!Double.isFinite(value)) return fallback;
        return Math.clamp(value, minimum, maximum);
    }

    /**
     * Integer clamp shared by the compact constructors of HudSettings and UpdateRates.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.clamp(value, minimum, maximum);
    }

    /** Minimap boundary shapes. */
    public enum MinimapShape {
        CIRCLE,
        ROUNDED_SQUARE,
        SQUARE;

        /** Returns the next shape in the in-game cycling order. */
        public MinimapShape next() {
            MinimapShape[] values = values();
            // Wraps with modulo, cycling CIRCLE to ROUNDED_SQUARE to SQUARE and back to CIRCLE.
            // Reordering the constants changes the cycle.
            return values[(ordinal() + 1) % values.length];
        }
    }

    /** Map orientation: player heading up or north up. */
    public enum MapOrientation { HEADING_UP, NORTH_UP }

    /** Minimap size presets with their display scales. */
    public enum MinimapSize {
        /**
         * Each size carries a display scale read through displayScale(). SMALL has the smallest
         * scale and LARGE the largest.
         */
        SMALL(0.595F),
        MEDIUM(0.7225F),
        LARGE(0.85F);

        private final float displayScale;

        MinimapSize(float displayScale) {
            this.displayScale = displayScale;
        }

        public float displayScale() {
            return displayScale;
        }

        /** Returns the next size in the in-game cycling order. */
        public MinimapSize next() {
            MinimapSize[] values = values();
            // Cycles SMALL to MEDIUM to LARGE, then wraps back to SMALL.
            return values[(ordinal() + 1) % values.length];
        }
    }

    /** Movable HUD anchors. */
    public enum HudAnchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /** User-selectable information badges. */
    public enum InfoChip {
        /**
         * Declaration order fixes EnumSet iteration order, so code that walks the chip set sees
         * chips in this order.
         */
        COORDINATES,
        BIOME,
        ELEVATION,
        DIRECTION,
        GAME_TIME,
        DAY_COUNT,
        FPS,
        LIGHT_LEVEL
    }

    /** Built-in color palettes. */
    public enum VisualTheme {
        /**
         * Each theme lists eight ARGB colors in constructor order: outer, primary, dimmed primary,
         * panel, text, muted, accent and danger. The getters below return them unchanged.
         */
        EXPEDITION(0xFF080B0E, 0xFFD6B56B, 0xFF9B7839, 0xFF242A2F,
            0xFFF2E7CB, 0xFF9FA7A6, 0xFF64D4CB, 0xFFFF695F),
        MIDNIGHT(0xFF050812, 0xFF7AA2FF, 0xFF3E5D9E, 0xFF111A2A,
            0xFFF1F5FF, 0xFFAAB5CF, 0xFF65E6FF, 0xFFFF7185),
        VERDANT(0xFF07100D, 0xFF83C98B, 0xFF467451, 0xFF17251E,
            0xFFF1F4D7, 0xFFABB9A5, 0xFFE2B86B, 0xFFFF756B),
        HIGH_CONTRAST(0xFF000000, 0xFFFFFF00, 0xFFFFA800, 0xFF101010,
            0xFFFFFFFF, 0xFFD0D0D0, 0xFF00FFFF, 0xFFFF3B30);

        private final int outerArgb;
        private final int primaryArgb;
        private final int primaryDimArgb;
        private final int panelArgb;
        private final int textArgb;
        private final int mutedArgb;
        private final int accentArgb;
        private final int dangerArgb;

        VisualTheme(
            int outerArgb,
            int primaryArgb,
            int primaryDimArgb,
            int panelArgb,
            int textArgb,
            int mutedArgb,
            int accentArgb,
            int dangerArgb
        ) {
            this.outerArgb = outerArgb;
            this.primaryArgb = primaryArgb;
            this.primaryDimArgb = primaryDimArgb;
            this.panelArgb = panelArgb;
            this.textArgb = textArgb;
            this.mutedArgb = mutedArgb;
            this.accentArgb = accentArgb;
            this.dangerArgb = dangerArgb;
        }

        public int outerArgb() { return outerArgb; }

        public int primaryArgb() { return primaryArgb; }

        public int primaryDimArgb() { return primaryDimArgb; }

        public int panelArgb() { return panelArgb; }

        public int textArgb() { return textArgb; }

        public int mutedArgb() { return mutedArgb; }

        public int accentArgb() { return accentArgb; }

        public int dangerArgb() { return dangerArgb; }
    }

    public static final record HudSettings(
        HudAnchor anchor,
        int offsetX,
        int offsetY,
        double scale,
        double opacity
    ) {
        public static final int MIN_OFFSET = -8192;
        public static final int MAX_OFFSET = 8192;
        public static final double MIN_SCALE = 0.5;
        public static final double MAX_SCALE = 3.0;

        /**
         * A null anchor becomes TOP_RIGHT, and offsets are clamped to -8192..8192. Scale is
         * clamped to 0.5..3.0, with 1.0 for non-finite input, and opacity to 0.0..1.0, with 0.95
         * for non-finite input. For example, a scale of 5.0 becomes 3.0.
         */
        public HudSettings {
            anchor = Objects.requireNonNullElse(anchor, HudAnchor.TOP_RIGHT);
            offsetX = CartographerConfig.clamp(offsetX, MIN_OFFSET, MAX_OFFSET);
            offsetY = CartographerConfig.clamp(offsetY, MIN_OFFSET, MAX_OFFSET);
            scale = clampFinite(scale, MIN_SCALE, MAX_SCALE, 1.0);
            opacity = clampFinite(opacity, 0.0, 1.0, 0.95);
        }

        public static HudSettings defaults() {
            // Top-right anchor with an offset of 12 on each axis, full scale and 0.95 opacity.
            return new HudSettings(HudAnchor.TOP_RIGHT, 12, 12, 1.0, 0.95);
        }
    }

    public static final record UpdateRates(
        int mapUpdatesPerSecond,
        int radarUpdatesPerSecond
    ) {
        public static final int MIN_MAP_UPDATES_PER_SECOND = 1;
        public static final int MAX_MAP_UPDATES_PER_SECOND = 60;
        public static final int MIN_RADAR_UPDATES_PER_SECOND = 1;
        public static final int MAX_RADAR_UPDATES_PER_SECOND = 20;

        /**
         * Both rates are clamped: map updates to 1..60 and radar updates to 1..20. So 0 map
         * updates becomes 1, and 30 radar updates becomes 20.
         */
        public UpdateRates {
            mapUpdatesPerSecond = CartographerConfig.clamp(
                mapUpdatesPerSecond,
                MIN_MAP_UPDATES_PER_SECOND,
                MAX_MAP_UPDATES_PER_SECOND
            );
            radarUpdatesPerSecond = CartographerConfig.clamp(
                radarUpdatesPerSecond,
                MIN_RADAR_UPDATES_PER_SECOND,
                MAX_RADAR_UPDATES_PER_SECOND
            );
        }

        public static UpdateRates defaults() {
            // Ten map updates and five radar updates per second, both inside their ranges.
            return new UpdateRates(10, 5);
        }
    }

    public static final record NavigationSettings(
        boolean smartRoutesEnabled,
        boolean breadcrumbsEnabled,
        boolean radarLabelsEnabled
    ) {
        /**
         * All three navigation aids start enabled. As plain booleans, these components need no
         * normalization.
         */
        public static NavigationSettings defaults() {
            return new NavigationSettings(true, true, true);
        }
    }

    /** Controls how many map rows are processed per tick. */
    public enum QualityPreset { PERFORMANCE, BALANCED, HIGH, ULTRA }

    /** Fair-play feature toggles. */
    public static final record FairPlaySettings(
        boolean caveMappingEnabled,
        boolean entityRadarEnabled,
        boolean playerRadarEnabled,
        boolean droppedItemRadarEnabled,
        boolean waypointSharingEnabled
    ) {
        /**
         * Cave mapping, entity radar and waypoint sharing start on, while player radar and
         * dropped-item radar start off.
         */
        public static FairPlaySettings defaults() {
            return new FairPlaySettings(true, true, false, false, true);
        }
    }
}
