/*
 * Builds a five-tab in-game editor for the Cartographer configuration. It edits an immutable draft
 * copy and writes it back only on Save. Each control's callback derives a new config from the
 * current draft through a with* call and passes it to setDraft, which also refreshes the footer's
 * Save and Reset state and status text. After a preset or reset, refreshWidgetsFromDraft pushes
 * the draft back into the widgets, and the refreshingWidgets flag keeps their callbacks from
 * feeding values back. SettingsTab lays out each tab, SettingSlider maps real ranges onto slider
 * positions, and closing by any route other than Save drops the draft.
 */
package com.sytaza.cartographer.client.screen.settings;

import com.sytaza.cartographer.CartographerMod;
import com.sytaza.cartographer.client.config.CartographerConfig;
import com.sytaza.cartographer.client.config.CartographerConfig.InfoChip;
import com.sytaza.cartographer.client.config.CartographerConfig.QualityPreset;
import com.sytaza.cartographer.client.config.CartographerConfigManager;
import com.sytaza.cartographer.client.config.CartographerPreset;
import com.sytaza.cartographer.client.input.CartographerKeyMappings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.tabs.MenuTabBar;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.layouts.CommonLayouts;
import net.minecraft.client.gui.layouts.FrameLayout;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The in-game Cartographer settings screen.
 *
 * <p>The screen contains exactly five tabs: Minimap, HUD and
 * Readout, Performance, Navigation, and Presets.</p>
 */
public final class CartographerSettingsScreen extends Screen {
	/**
	 * Returned by visibleTabCount; it agrees with the five tabs added in init and the five
	 * SettingsPage constants only because all three are kept in step by hand.
	 */
	public static final int VISIBLE_TAB_COUNT = 5;

	private static final int CONTROL_HEIGHT = 20;
	private static final int DEFAULT_CONTROL_WIDTH = 340;
	private static final int HEADER_HEIGHT = 24;
	private static final int FOOTER_HEIGHT = 48;
	/**
	 * ARGB red used for an offset field's text while its contents fail parseOffset; 0xFFE0E0E0 is
	 * the colour used for valid text.
	 */
	private static final int COLOR_INVALID = 0xFFFF5555;

	/**
	 * The only values the zoom cycle button offers; zoomLabel renders each one, for example 0.25
	 * as "0.25" and 2.0 as "2".
	 */
	private static final List<Double> ZOOM_LEVELS = List.of(0.25, 0.5, 1.0, 2.0, 4.0, 8.0);
	/**
	 * Holds every InfoChip constant. addInfoChipOption rejects chips outside it, and the refresh,
	 * reset and default checks look only at chips inside it.
	 */
	private static final Set<InfoChip> IMPLEMENTED_INFO_CHIPS = Set.of(InfoChip.values());

	private final Screen parent;
	private final CartographerConfigManager manager;

	/**
	 * The config the screen treats as saved. hasUnsavedChanges compares draft with it, and a
	 * successful save replaces it.
	 */
	private CartographerConfig original;
	/**
	 * The config being edited; it is replaced, never modified, through setDraft, resetDraft or a
	 * preset.
	 */
	private CartographerConfig draft;

	private HeaderAndFooterLayout chrome;
	private TabManager tabManager;
	private MenuTabBar tabBar;
	private SettingsTab minimapTab;
	private SettingsTab hudTab;
	private SettingsTab performanceTab;
	private SettingsTab navigationTab;
	private SettingsTab presetsTab;

	private CycleButton<Boolean> minimapEnabled;
	private CycleButton<CartographerConfig.MinimapShape> shape;
	private CycleButton<CartographerConfig.MapOrientation> orientation;
	private CycleButton<CartographerConfig.MinimapSize> size;
	private CycleButton<Double> zoom;
	private CycleButton<CartographerConfig.VisualTheme> theme;
	private CycleButton<Boolean> caveMappingEnabled;

	private CycleButton<CartographerConfig.HudAnchor> anchor;
	private SettingSlider hudScale;
	private SettingSlider hudOpacity;
	private EditBox offsetX;
	private EditBox offsetY;
	/**
	 * Filled by addInfoChipOption. refreshWidgetsFromDraft looks up a button for every chip in
	 * IMPLEMENTED_INFO_CHIPS, so each of those chips must have an entry here.
	 */
	private final EnumMap<InfoChip, CycleButton<Boolean>> infoChipButtons = new EnumMap<>(InfoChip.class);

	private CycleButton<QualityPreset> quality;
	private CycleButton<Boolean> entityRadarEnabled;
	private CycleButton<Boolean> playerRadarEnabled;
	private CycleButton<Boolean> droppedItemRadarEnabled;
	private SettingSlider radarUpdateRate;
	private CycleButton<Boolean> smartRoutesEnabled;
	private CycleButton<Boolean> breadcrumbsEnabled;
	private CycleButton<Boolean> radarLabelsEnabled;

	private Button resetButton;
	private Button cancelButton;
	private Button saveButton;
	private MultiLineTextWidget statusWidget;
	/**
	 * The last text given to statusWidget, kept so that statusMessage() can return it.
	 */
	private Component statusMessage = CommonComponents.EMPTY;

	/**
	 * Records whether each offset field holds parsable, in-range text; either flag being false
	 * disables Save, and while false the field's text may differ from the draft.
	 */
	private boolean offsetXValid = true;
	private boolean offsetYValid = true;
	/**
	 * True while refreshWidgetsFromDraft pushes draft values into the widgets; setDraft and the
	 * update helpers ignore callbacks while it is set, so a half-finished refresh can't rewrite
	 * the draft.
	 */
	private boolean refreshingWidgets;
	/**
	 * Set when updateAndSave throws; the footer keeps showing the save error until the next draft
	 * change, reset or successful save.
	 */
	private boolean saveFailed;

	public CartographerSettingsScreen(Screen parent) {
		// Uses the shared manager returned by CartographerConfigManager.get().
		this(parent, CartographerConfigManager.get());
	}

	public CartographerSettingsScreen(Screen parent, CartographerConfigManager manager) {
		super(Component.translatable("screen.studios307_cartographer.settings"));
		this.parent = parent;
		this.manager = Objects.requireNonNull(manager, "manager");
		// original and draft start as the same object, so hasUnsavedChanges is false until a
		// control changes something.
		this.original = manager.current();
		this.draft = original;
	}

	@Override
	protected void init() {
		// The header height is only a starting value; repositionElements later sets it to the tab
		// bar's bottom edge.
		chrome = new HeaderAndFooterLayout(this, HEADER_HEIGHT, FOOTER_HEIGHT);
		// The TabManager registers and removes each tab's widgets through these two callbacks when
		// the selected tab changes, so only the visible tab's controls are on screen.
		tabManager = new TabManager(this::addRenderableWidget, this::removeWidget);

		// The tabs must exist before the tab bar is built. Each builder reads draft for its
		// initial values, so a rebuilt screen shows the current draft rather than the saved
		// config.
		minimapTab = buildMinimapTab();
		hudTab = buildHudTab();
		performanceTab = buildPerformanceTab();
		navigationTab = buildNavigationTab();
		presetsTab = buildPresetsTab();
		// selectPage uses a page's ordinal as the index into this list, so the tab order here must
		// match the SettingsPage constant order.
		tabBar = MenuTabBar.builder(tabManager, this.width)
				.addTabs(minimapTab, hudTab, performanceTab, navigationTab, presetsTab)
				.build();
		addRenderableWidget(tabBar);

		buildFooter();

		// Adds the footer widgets created by buildFooter to the screen and puts them in tab-order
		// group 1, apart from the tab controls.
		chrome.visitWidgets(widget -> {
			widget.setTabOrderGroup(1);
			addRenderableWidget(widget);
		});
		// Opens on the Minimap tab, then syncs the widgets to draft and lays out the screen; the
		// refresh also sets the first Save, Reset and status state through updateFooterState.
		tabBar.selectTab(0, false);
		refreshWidgetsFromDraft();
		repositionElements();
	}

	private SettingsTab buildMinimapTab() {
		SettingsTab tab = new SettingsTab(SettingsPage.MINIMAP.title(),
				Component.translatable("screen.studios307_cartographer.settings.minimap.description"));
		// Each callback builds the next config from draft as it is at click time, not from the
		// value captured when the tab was built.
		minimapEnabled = tab.addControl(booleanOption(
				"option.studios307_cartographer.minimap_enabled",
				"option.studios307_cartographer.minimap_enabled.tooltip",
				draft.minimapEnabled(),
				value -> setDraft(draft.withMinimapEnabled(value))));
		shape = tab.addControl(enumOption(
				"option.studios307_cartographer.shape",
				"option.studios307_cartographer.shape.tooltip",
				draft.shape(),
				CartographerConfig.MinimapShape.values(),
				"value.studios307_cartographer.shape",
				value -> setDraft(draft.withShape(value))));
		theme = tab.addControl(enumOption(
				"option.studios307_cartographer.theme",
				"option.studios307_cartographer.theme.tooltip",
				draft.theme(),
				CartographerConfig.VisualTheme.values(),
				"value.studios307_cartographer.theme",
				value -> setDraft(draft.withTheme(value))));
		orientation = tab.addControl(enumOption(
				"option.studios307_cartographer.orientation",
				"option.studios307_cartographer.orientation.tooltip",
				draft.orientation(),
				CartographerConfig.MapOrientation.values(),
				"value.studios307_cartographer.orientation",
				value -> setDraft(draft.withOrientation(value))));
		size = tab.addControl(enumOption(
				"option.studios307_cartographer.size",
				"option.studios307_cartographer.size.tooltip",
				draft.sizePreset(),
				CartographerConfig.MinimapSize.values(),
				"value.studios307_cartographer.size",
				value -> setDraft(draft.withSizePreset(value))));
		// Built directly rather than through enumOption because zoom values are doubles taken from
		// ZOOM_LEVELS and labelled by zoomLabel.
		zoom = tab.addControl(CycleButton.builder(CartographerSettingsScreen::zoomLabel, draft.zoomLevel())
				.withValues(ZOOM_LEVELS)
				.withTooltip(value -> Tooltip.create(Component.translatable("option.studios307_cartographer.zoom.tooltip")))
				.create(0, 0, DEFAULT_CONTROL_WIDTH, CONTROL_HEIGHT,
						Component.translatable("option.studios307_cartographer.zoom"),
						(button, value) -> setDraft(draft.withZoomLevel(value))));
		// Cave mapping lives in FairPlaySettings, so the record is rebuilt with the new flag, and
		// the other four fields are copied from the draft.
		caveMappingEnabled = tab.addControl(booleanOption(
				"option.studios307_cartographer.cave_mapping",
				"option.studios307_cartographer.cave_mapping.tooltip",
				draft.fairPlay().caveMappingEnabled(),
				value -> {
					CartographerConfig.FairPlaySettings current = draft.fairPlay();
					setDraft(draft.withFairPlay(new CartographerConfig.FairPlaySettings(
							value, current.entityRadarEnabled(), current.playerRadarEnabled(),
							current.droppedItemRadarEnabled(), current.waypointSharingEnabled())));
				}));
		return tab;
	}

	private SettingsTab buildHudTab() {
		SettingsTab tab = new SettingsTab(SettingsPage.HUD_AND_READOUT.title(),
				Component.translatable("screen.studios307_cartographer.settings.hud.description"));
		// Each HUD control rebuilds the whole HudSettings record, copies the fields it leaves
		// unchanged from draft, and routes the result through updateHud.
		anchor = tab.addControl(enumOption(
				"option.studios307_cartographer.anchor",
				"option.studios307_cartographer.anchor.tooltip",
				draft.hud().anchor(),
				CartographerConfig.HudAnchor.values(),
				"value.studios307_cartographer.anchor",
				value -> updateHud(new CartographerConfig.HudSettings(
						value, draft.hud().offsetX(), draft.hud().offsetY(),
						draft.hud().scale(), draft.hud().opacity()))));
		// The range is the HudSettings scale bounds in 0.05 steps, and the label shows a
		// percentage; for example, 0.85 becomes "85%".
		hudScale = tab.addControl(new SettingSlider(
				Component.translatable("option.studios307_cartographer.hud_scale"),
				Component.translatable("option.studios307_cartographer.hud_scale.tooltip"),
				CartographerConfig.HudSettings.MIN_SCALE, CartographerConfig.HudSettings.MAX_SCALE, 0.05,
				draft.hud().scale(),
				value -> updateHud(new CartographerConfig.HudSettings(
						draft.hud().anchor(), draft.hud().offsetX(), draft.hud().offsetY(),
						value, draft.hud().opacity())),
				value -> Component.literal(Math.round(value * 100.0) + "%")));
		hudOpacity = tab.addControl(new SettingSlider(
				Component.translatable("option.studios307_cartographer.hud_opacity"),
				Component.translatable("option.studios307_cartographer.hud_opacity.tooltip"),
				0.0, 1.0, 0.05, draft.hud().opacity(),
				value -> updateHud(new CartographerConfig.HudSettings(
						draft.hud().anchor(), draft.hud().offsetX(), draft.hud().offsetY(),
						draft.hud().scale(), value)),
				value -> Component.literal(Math.round(value * 100.0) + "%")));
		// The responder is attached after numericField has set the initial text, so that first
		// setValue doesn't run updateOffset.
		offsetX = numericField("option.studios307_cartographer.offset_x", "option.studios307_cartographer.offset_x.tooltip",
				draft.hud().offsetX());
		offsetX.setResponder(value -> updateOffset(true, value));
		// Although it is wrapped with a label, the field is still resized with the other
		// full-width controls by SettingsTab.doLayout.
		tab.addLabeledControl(Component.translatable("option.studios307_cartographer.offset_x"), offsetX);
		offsetY = numericField("option.studios307_cartographer.offset_y", "option.studios307_cartographer.offset_y.tooltip",
				draft.hud().offsetY());
		offsetY.setResponder(value -> updateOffset(false, value));
		tab.addLabeledControl(Component.translatable("option.studios307_cartographer.offset_y"), offsetY);

		// Each chip gets an on/off toggle, and the suffix forms both its option and tooltip
		// translation keys.
		tab.addSection(Component.translatable("screen.studios307_cartographer.settings.readout.heading"));
		addInfoChipOption(tab, InfoChip.COORDINATES, "coordinates");
		addInfoChipOption(tab, InfoChip.BIOME, "biome");
		addInfoChipOption(tab, InfoChip.ELEVATION, "elevation");
		addInfoChipOption(tab, InfoChip.DIRECTION, "direction");
		addInfoChipOption(tab, InfoChip.GAME_TIME, "game_time");
		addInfoChipOption(tab, InfoChip.DAY_COUNT, "day_count");
		addInfoChipOption(tab, InfoChip.FPS, "fps");
		addInfoChipOption(tab, InfoChip.LIGHT_LEVEL, "light_level");
		return tab;
	}

	private SettingsTab buildPerformanceTab() {
		SettingsTab tab = new SettingsTab(SettingsPage.PERFORMANCE.title(),
				Component.translatable("screen.studios307_cartographer.settings.performance.description"));
		// Cycles through every QualityPreset value; each value's label key comes from the
		// "value.studios307_cartographer.quality" prefix.
		quality = tab.addControl(enumOption(
				"option.studios307_cartographer.charting_workload",
				"option.studios307_cartographer.charting_workload.tooltip",
				draft.qualityPreset(),
				CartographerConfig.QualityPreset.values(),
				"value.studios307_cartographer.quality",
				value -> setDraft(draft.withQualityPreset(value))));
		tab.addSection(Component.translatable("screen.studios307_cartographer.settings.radar.heading"));
		// Each radar toggle passes its new value plus the other two current flags to
		// updateRadarFairPlay, which keeps cave mapping and waypoint sharing as they are.
		entityRadarEnabled = tab.addControl(booleanOption(
				"option.studios307_cartographer.entity_radar",
				"option.studios307_cartographer.entity_radar.tooltip",
				draft.fairPlay().entityRadarEnabled(),
				value -> updateRadarFairPlay(value, draft.fairPlay().playerRadarEnabled(),
						draft.fairPlay().droppedItemRadarEnabled())));
		playerRadarEnabled = tab.addControl(booleanOption(
				"option.studios307_cartographer.player_radar",
				"option.studios307_cartographer.player_radar.tooltip",
				draft.fairPlay().playerRadarEnabled(),
				value -> updateRadarFairPlay(draft.fairPlay().entityRadarEnabled(), value,
						draft.fairPlay().droppedItemRadarEnabled())));
		droppedItemRadarEnabled = tab.addControl(booleanOption(
				"option.studios307_cartographer.dropped_item_radar",
				"option.studios307_cartographer.dropped_item_radar.tooltip",
				draft.fairPlay().droppedItemRadarEnabled(),
				value -> updateRadarFairPlay(draft.fairPlay().entityRadarEnabled(),
						draft.fairPlay().playerRadarEnabled(), value)));
		// A step of 1.0 snaps the slider to whole updates per second. The value is rounded again
		// to an int, and the map rate is copied unchanged into the new UpdateRates.
		radarUpdateRate = tab.addControl(new SettingSlider(
				Component.translatable("option.studios307_cartographer.radar_update_rate"),
				Component.translatable("option.studios307_cartographer.radar_update_rate.tooltip"),
				CartographerConfig.UpdateRates.MIN_RADAR_UPDATES_PER_SECOND,
				CartographerConfig.UpdateRates.MAX_RADAR_UPDATES_PER_SECOND, 1.0,
				draft.updateRates().radarUpdatesPerSecond(),
				value -> setDraft(draft.withUpdateRates(new CartographerConfig.UpdateRates(
						draft.updateRates().mapUpdatesPerSecond(), (int) Math.round(value)))),
				value -> Component.translatable("value.studios307_cartographer.updates_per_second",
						(int) Math.round(value))));
		return tab;
	}

	private SettingsTab buildPresetsTab() {
		SettingsTab tab = new SettingsTab(SettingsPage.PRESETS.title(),
				Component.translatable("screen.studios307_cartographer.settings.presets.description"));
		// Preset buttons hold no state; a click only runs applyPreset, so their order here is
		// purely display order.
		tab.addControl(presetButton(CartographerPreset.HIGH_VISIBILITY,
				"option.studios307_cartographer.preset.high_visibility",
				"option.studios307_cartographer.preset.high_visibility.tooltip"));
		tab.addControl(presetButton(CartographerPreset.STREAMING_PRIVACY,
				"option.studios307_cartographer.preset.streaming_privacy",
				"option.studios307_cartographer.preset.streaming_privacy.tooltip"));
		tab.addControl(presetButton(CartographerPreset.STRICT_FAIR_PLAY,
				"option.studios307_cartographer.preset.strict_fair_play",
				"option.studios307_cartographer.preset.strict_fair_play.tooltip"));
		tab.addControl(presetButton(CartographerPreset.LOW_IMPACT,
				"option.studios307_cartographer.preset.low_impact",
				"option.studios307_cartographer.preset.low_impact.tooltip"));
		return tab;
	}

	private SettingsTab buildNavigationTab() {
		SettingsTab tab = new SettingsTab(SettingsPage.NAVIGATION.title(),
				Component.translatable("screen.studios307_cartographer.settings.navigation.description"));
		// Each navigation toggle supplies its own new value and the draft's current values for the
		// other two.
		smartRoutesEnabled = tab.addControl(booleanOption(
				"option.studios307_cartographer.smart_routes",
				"option.studios307_cartographer.smart_routes.tooltip",
				draft.navigation().smartRoutesEnabled(),
				value -> updateNavigation(value, draft.navigation().breadcrumbsEnabled(),
						draft.navigation().radarLabelsEnabled())));
		breadcrumbsEnabled = tab.addControl(booleanOption(
				"option.studios307_cartographer.breadcrumbs",
				"option.studios307_cartographer.breadcrumbs.tooltip",
				draft.navigation().breadcrumbsEnabled(),
				value -> updateNavigation(draft.navigation().smartRoutesEnabled(), value,
						draft.navigation().radarLabelsEnabled())));
		radarLabelsEnabled = tab.addControl(booleanOption(
				"option.studios307_cartographer.radar_labels",
				"option.studios307_cartographer.radar_labels.tooltip",
				draft.navigation().radarLabelsEnabled(),
				value -> updateNavigation(draft.navigation().smartRoutesEnabled(),
						draft.navigation().breadcrumbsEnabled(), value)));
		return tab;
	}

	/**
	 * Replaces the whole NavigationSettings record in a new draft.
	 */
	private void updateNavigation(boolean routes, boolean breadcrumbs, boolean radarLabels) {
		setDraft(draft.withNavigation(new CartographerConfig.NavigationSettings(
				routes, breadcrumbs, radarLabels)));
	}

	/**
	 * Starts at the default control width; SettingsTab.doLayout narrows it on small screens.
	 */
	private Button presetButton(CartographerPreset preset, String nameKey, String tooltipKey) {
		return Button.builder(Component.translatable(nameKey), button -> applyPreset(preset))
				.width(DEFAULT_CONTROL_WIDTH)
				.tooltip(Tooltip.create(Component.translatable(tooltipKey)))
				.build();
	}

	private void applyPreset(CartographerPreset preset) {
		// The preset transforms the current draft, so settings it doesn't touch survive. The
		// widgets are then refreshed because the preset changed values without going through the
		// controls.
		setDraft(Objects.requireNonNull(preset, "preset").apply(draft));
		refreshWidgetsFromDraft();
	}

	/**
	 * Rebuilds FairPlaySettings from the three radar flags plus the draft's cave mapping and
	 * waypoint sharing values.
	 */
	private void updateRadarFairPlay(boolean entities, boolean players, boolean droppedItems) {
		CartographerConfig.FairPlaySettings current = draft.fairPlay();
		setDraft(draft.withFairPlay(new CartographerConfig.FairPlaySettings(
				current.caveMappingEnabled(), entities, players, droppedItems,
				current.waypointSharingEnabled())));
	}

	private void buildFooter() {
		// The footer is a vertical stack: centred status text of at most two lines above a row
		// holding Reset, Cancel and Save.
		LinearLayout footer = chrome.addToFooter(LinearLayout.vertical().spacing(3));
		statusWidget = new MultiLineTextWidget(CommonComponents.EMPTY, this.font)
				.setMaxWidth(Math.min(420, Math.max(160, this.width - 24)))
				.setMaxRows(2)
				.setCentered(true);
		footer.addChild(statusWidget, settings -> settings.alignHorizontallyCenter());

		LinearLayout buttons = LinearLayout.horizontal().spacing(8);
		resetButton = buttons.addChild(Button.builder(
						Component.translatable("screen.studios307_cartographer.settings.reset"),
						button -> resetDraft())
				.width(110)
				.tooltip(Tooltip.create(Component.translatable("screen.studios307_cartographer.settings.reset.tooltip")))
				.build());
		// Cancel leaves through onClose, which drops the draft.
		cancelButton = buttons.addChild(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
				.width(100)
				.build());
		saveButton = buttons.addChild(Button.builder(
						Component.translatable("screen.studios307_cartographer.settings.save"),
						button -> saveAndClose())
				.width(110)
				.build());
		footer.addChild(buttons, settings -> settings.alignHorizontallyCenter());
	}

	private CycleButton<Boolean> booleanOption(String nameKey, String tooltipKey, boolean initialValue,
			Consumer<Boolean> change) {
		// The same tooltip is shown for both on and off, and change receives the new boolean after
		// each click.
		return CycleButton.onOffBuilder(initialValue)
				.withTooltip(value -> Tooltip.create(Component.translatable(tooltipKey)))
				.create(0, 0, DEFAULT_CONTROL_WIDTH, CONTROL_HEIGHT,
						Component.translatable(nameKey),
						(button, value) -> change.accept(value));
	}

	private <E extends Enum<E>> CycleButton<E> enumOption(String nameKey, String tooltipKey, E initialValue,
			E[] values, String valuePrefix, Consumer<E> change) {
		// Value labels are translation keys made from valuePrefix, a dot and the constant's name
		// in lower case; Locale.ROOT keeps the lower-casing independent of the player's locale.
		return CycleButton.<E>builder(value -> Component.translatable(
						valuePrefix + "." + value.name().toLowerCase(Locale.ROOT)), initialValue)
				.withValues(Arrays.asList(values))
				.withTooltip(value -> Tooltip.create(Component.translatable(tooltipKey)))
				.create(0, 0, DEFAULT_CONTROL_WIDTH, CONTROL_HEIGHT,
						Component.translatable(nameKey),
						(button, value) -> change.accept(value));
	}

	private EditBox numericField(String nameKey, String tooltipKey, int initialValue) {
		EditBox field = new EditBox(font, 0, 0, DEFAULT_CONTROL_WIDTH, CONTROL_HEIGHT,
				Component.translatable(nameKey));
		// The six-character limit includes any minus sign; parseOffset does the actual range
		// check.
		field.setMaxLength(6);
		field.setValue(Integer.toString(initialValue));
		field.setHint(Component.translatable(nameKey));
		field.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
		return field;
	}

	private void addInfoChipOption(SettingsTab tab, InfoChip chip, String suffix) {
		// Only chips in IMPLEMENTED_INFO_CHIPS may get a toggle, so the refresh and reset logic
		// covers every toggle the tab shows.
		if (!IMPLEMENTED_INFO_CHIPS.contains(chip)) {
			throw new IllegalArgumentException("Info chip is not implemented: " + chip);
		}
		// The toggle starts on if the draft's chip set contains this chip.
		CycleButton<Boolean> button = booleanOption(
				"option.studios307_cartographer.info." + suffix,
				"option.studios307_cartographer.info." + suffix + ".tooltip",
				draft.infoChips().contains(chip),
				value -> updateInfoChip(chip, value));
		infoChipButtons.put(chip, button);
		tab.addControl(button);
	}

	private void updateInfoChip(InfoChip chip, boolean enabled) {
		if (refreshingWidgets) {
			return;
		}
		// Copies the chip set into a fresh EnumSet, toggles one chip and stores the new set, so
		// the set read from draft is left unmodified.
		EnumSet<InfoChip> chips = EnumSet.noneOf(InfoChip.class);
		chips.addAll(draft.infoChips());
		if (enabled) {
			chips.add(chip);
		} else {
			chips.remove(chip);
		}
		setDraft(draft.withInfoChips(chips));
	}

	private void updateHud(CartographerConfig.HudSettings settings) {
		// Ignored during a refresh, like the other callbacks.
		if (!refreshingWidgets) {
			setDraft(draft.withHud(settings));
		}
	}

	private void updateOffset(boolean horizontal, String text) {
		if (refreshingWidgets) {
			return;
		}
		// For example, " 12 " parses to 12 if it is within the bounds, while "", "-" or "1e3" give
		// null.
		Integer parsed = parseOffset(text);
		if (horizontal) {
			// Invalid text turns the field red and leaves draft holding the last valid offset for
			// that axis.
			offsetXValid = parsed != null;
			offsetX.setTextColor(offsetXValid ? 0xFFE0E0E0 : COLOR_INVALID);
		} else {
			offsetYValid = parsed != null;
			offsetY.setTextColor(offsetYValid ? 0xFFE0E0E0 : COLOR_INVALID);
		}
		// setDraft refreshes the footer itself, so only the invalid branch calls updateFooterState
		// directly.
		if (parsed != null) {
			CartographerConfig.HudSettings current = draft.hud();
			setDraft(draft.withHud(horizontal
					? new CartographerConfig.HudSettings(current.anchor(), parsed, current.offsetY(),
							current.scale(), current.opacity())
					: new CartographerConfig.HudSettings(current.anchor(), current.offsetX(), parsed,
							current.scale(), current.opacity())));
		} else {
			updateFooterState();
		}
	}

	/**
	 * Returns null for text that isn't an int after trimming, or that lies outside HudSettings
	 * MIN_OFFSET..MAX_OFFSET inclusive; callers treat null as invalid.
	 */
	private static Integer parseOffset(String text) {
		try {
			int value = Integer.parseInt(text.trim());
			return value < CartographerConfig.HudSettings.MIN_OFFSET
					|| value > CartographerConfig.HudSettings.MAX_OFFSET ? null : value;
		} catch (NumberFormatException exception) {
			return null;
		}
	}

	/**
	 * The single entry point for control edits. It rejects null, clears any earlier save error and
	 * updates the footer, and does nothing during a refresh.
	 */
	private void setDraft(CartographerConfig value) {
		if (!refreshingWidgets) {
			this.draft = Objects.requireNonNull(value, "value");
			this.saveFailed = false;
			updateFooterState();
		}
	}

	/**
	 * Resets only the settings this screen shows; the draft keeps its map update rate, its
	 * waypoint sharing flag and any chips outside IMPLEMENTED_INFO_CHIPS.
	 */
	private void resetDraft() {
		CartographerConfig defaults = CartographerConfig.defaults();
		// Starts from the draft's chips, removes every chip the screen shows, then adds back those
		// the defaults enable.
		EnumSet<InfoChip> chips = EnumSet.noneOf(InfoChip.class);
		chips.addAll(draft.infoChips());
		chips.removeAll(IMPLEMENTED_INFO_CHIPS);
		for (InfoChip chip : IMPLEMENTED_INFO_CHIPS) {
			if (defaults.infoChips().contains(chip)) {
				chips.add(chip);
			}
		}
		// Assigns draft directly instead of calling setDraft; the save error is cleared here, and
		// refreshWidgetsFromDraft updates the widgets and the footer.
		draft = draft
				.withMinimapEnabled(defaults.minimapEnabled())
				.withShape(defaults.shape())
				.withOrientation(defaults.orientation())
				.withSizePreset(defaults.sizePreset())
				.withZoomLevel(defaults.zoomLevel())
				.withTheme(defaults.theme())
				.withHud(defaults.hud())
				.withInfoChips(chips)
				.withQualityPreset(defaults.qualityPreset())
				.withUpdateRates(new CartographerConfig.UpdateRates(
						draft.updateRates().mapUpdatesPerSecond(),
						defaults.updateRates().radarUpdatesPerSecond()))
				.withNavigation(defaults.navigation())
				.withFairPlay(new CartographerConfig.FairPlaySettings(
						defaults.fairPlay().caveMappingEnabled(),
						defaults.fairPlay().entityRadarEnabled(),
						defaults.fairPlay().playerRadarEnabled(),
						defaults.fairPlay().droppedItemRadarEnabled(),
						draft.fairPlay().waypointSharingEnabled()));
		this.saveFailed = false;
		refreshWidgetsFromDraft();
	}

	private void refreshWidgetsFromDraft() {
		// The flag is cleared in finally, so a throw partway through can't leave every callback
		// disabled.
		refreshingWidgets = true;
		try {
			minimapEnabled.setValue(draft.minimapEnabled());
			shape.setValue(draft.shape());
			orientation.setValue(draft.orientation());
			size.setValue(draft.sizePreset());
			zoom.setValue(draft.zoomLevel());
			theme.setValue(draft.theme());
			caveMappingEnabled.setValue(draft.fairPlay().caveMappingEnabled());
			anchor.setValue(draft.hud().anchor());
			hudScale.setSettingValue(draft.hud().scale());
			hudOpacity.setSettingValue(draft.hud().opacity());
			// Setting field text can run the responders, which return early while the flag is set;
			// both fields are then marked valid because the draft holds their offsets.
			offsetX.setValue(Integer.toString(draft.hud().offsetX()));
			offsetY.setValue(Integer.toString(draft.hud().offsetY()));
			offsetXValid = true;
			offsetYValid = true;
			offsetX.setTextColor(0xFFE0E0E0);
			offsetY.setTextColor(0xFFE0E0E0);
			// Relies on addInfoChipOption having registered a button for every shown chip; a
			// missing one makes get return null here.
			for (InfoChip chip : IMPLEMENTED_INFO_CHIPS) {
				infoChipButtons.get(chip).setValue(draft.infoChips().contains(chip));
			}
			quality.setValue(draft.qualityPreset());
			entityRadarEnabled.setValue(draft.fairPlay().entityRadarEnabled());
			playerRadarEnabled.setValue(draft.fairPlay().playerRadarEnabled());
			droppedItemRadarEnabled.setValue(draft.fairPlay().droppedItemRadarEnabled());
			radarUpdateRate.setSettingValue(draft.updateRates().radarUpdatesPerSecond());
			smartRoutesEnabled.setValue(draft.navigation().smartRoutesEnabled());
			breadcrumbsEnabled.setValue(draft.navigation().breadcrumbsEnabled());
			radarLabelsEnabled.setValue(draft.navigation().radarLabelsEnabled());
		} finally {
			refreshingWidgets = false;
		}
		// Runs after the flag is cleared, so Save, Reset and the status reflect the refreshed
		// draft.
		updateFooterState();
	}

	private void updateFooterState() {
		// Save is active only when both offsets are valid, and Reset only when the draft differs
		// from the defaults. The status shows the first that applies: save failure, invalid
		// offset, unsaved changes, or nothing.
		boolean valid = hasValidInputs();
		// The null checks let this run before buildFooter has created the buttons and the status
		// widget.
		if (saveButton != null) {
			saveButton.active = valid;
		}
		if (resetButton != null) {
			resetButton.active = !exposedSettingsAreDefaults();
		}
		if (saveFailed) {
			statusMessage = Component.translatable("screen.studios307_cartographer.settings.save_failed")
					.withStyle(ChatFormatting.RED);
		} else if (!valid) {
			statusMessage = Component.translatable("screen.studios307_cartographer.settings.invalid_offset")
					.withStyle(ChatFormatting.RED);
		} else if (hasUnsavedChanges()) {
			statusMessage = Component.translatable("screen.studios307_cartographer.settings.unsaved")
					.withStyle(ChatFormatting.YELLOW);
		} else {
			statusMessage = CommonComponents.EMPTY;
		}
		if (statusWidget != null) {
			statusWidget.setMessage(statusMessage);
			if (chrome != null) {
				// The status can change between zero and two lines, so the layout is redone to fit
				// the footer.
				repositionElements();
			}
		}
	}

	private boolean exposedSettingsAreDefaults() {
		// Checks exactly the fields resetDraft overwrites, so Reset is disabled only when pressing
		// it would change none of them.
		CartographerConfig defaults = CartographerConfig.defaults();
		if (draft.minimapEnabled() != defaults.minimapEnabled()
				|| draft.shape() != defaults.shape()
				|| draft.orientation() != defaults.orientation()
				|| draft.sizePreset() != defaults.sizePreset()
				|| Double.compare(draft.zoomLevel(), defaults.zoomLevel()) != 0
				|| draft.theme() != defaults.theme()
				|| draft.fairPlay().caveMappingEnabled() != defaults.fairPlay().caveMappingEnabled()
				|| !draft.hud().equals(defaults.hud())
				|| draft.qualityPreset() != defaults.qualityPreset()
				|| draft.updateRates().radarUpdatesPerSecond()
						!= defaults.updateRates().radarUpdatesPerSecond()
				|| !draft.navigation().equals(defaults.navigation())
				|| draft.fairPlay().entityRadarEnabled() != defaults.fairPlay().entityRadarEnabled()
				|| draft.fairPlay().playerRadarEnabled() != defaults.fairPlay().playerRadarEnabled()
				|| draft.fairPlay().droppedItemRadarEnabled()
						!= defaults.fairPlay().droppedItemRadarEnabled()) {
			return false;
		}
		for (InfoChip chip : IMPLEMENTED_INFO_CHIPS) {
			if (draft.infoChips().contains(chip) != defaults.infoChips().contains(chip)) {
				return false;
			}
		}
		return true;
	}

	private void saveAndClose() {
		// Does nothing while an offset is invalid, which matches the disabled Save button.
		if (!hasValidInputs()) {
			return;
		}
		try {
			// The update function ignores the manager's current config, so any change made to it
			// outside this screen since the screen opened is overwritten by the draft.
			manager.updateAndSave(ignored -> draft);
			// Only after the save succeeds does draft become the new baseline; an IOException
			// skips this, keeps the screen open and shows the error.
			original = draft;
			saveFailed = false;
			returnToParent();
		} catch (IOException exception) {
			saveFailed = true;
			CartographerMod.LOGGER.error("Could not save Cartographer settings from the in-game editor.", exception);
			updateFooterState();
		}
	}

	private void returnToParent() {
		// Marks the open-settings key as released so its held state isn't carried into the parent
		// screen.
		CartographerKeyMappings.OPEN_SETTINGS.setDown(false);
		while (CartographerKeyMappings.OPEN_SETTINGS.consumeClick()) {
			// Drain queued clicks so the parent does not reopen this screen immediately.
		}
		minecraft.gui.setScreen(parent);
	}

	@Override
	public void onClose() {
		// Every close other than Save comes through here and discards the draft without asking.
		returnToParent();
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// The open-settings key closes the screen, without saving.
		if (CartographerKeyMappings.OPEN_SETTINGS.matches(event)) {
			onClose();
			return true;
		}
		// The tab bar sees the key before the default screen handling, so its shortcuts take
		// priority.
		if (tabBar != null && tabBar.keyPressed(event)) {
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	protected void repositionElements() {
		// May be called before init has built the layout; it returns until the tab bar, tab
		// manager and chrome all exist.
		if (tabBar == null || tabManager == null || chrome == null) {
			return;
		}
		tabBar.arrangeElements(this.width);
		int contentTop = tabBar.getRectangle().bottom();
		// The content area runs from the tab bar's bottom edge to the footer and is at least 24
		// pixels tall; for example, a screen 240 tall with a 48 footer and tabs ending at 24 gives
		// 168.
		int contentHeight = Math.max(24, this.height - chrome.getFooterHeight() - contentTop);
		tabManager.setTabArea(new ScreenRectangle(0, contentTop, this.width, contentHeight));
		// Keeps the chrome's header as tall as the tab bar so the chrome's layout agrees with the
		// tab area set above.
		chrome.setHeaderHeight(contentTop);
		// Each footer button gets a third of the width minus 32, kept between 64 and 110: a width
		// of 250 gives 72, 400 gives 110 and 180 gives 64.
		int footerButtonWidth = Math.min(110, Math.max(64, (this.width - 32) / 3));
		// Checking resetButton stands for all three buttons, because buildFooter creates them
		// together.
		if (resetButton != null) {
			resetButton.setWidth(footerButtonWidth);
			cancelButton.setWidth(footerButtonWidth);
			saveButton.setWidth(footerButtonWidth);
		}
		chrome.arrangeElements();
		if (statusWidget != null) {
			statusWidget.setMaxWidth(Math.min(420, Math.max(120, this.width - 24)));
		}
	}

	private static Component zoomLabel(double value) {
		// Whole values print without decimals, so 2.0 shows as "2". Others are formatted to two
		// places before trailing zeros and a bare dot are stripped, so 0.5 goes from "0.50" to
		// "0.5".
		String text = value == Math.rint(value)
				? Long.toString(Math.round(value))
				: String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
		return Component.translatable("value.studios307_cartographer.blocks_per_pixel", text);
	}

	public CartographerConfig draftConfig() {
		return draft;
	}

	public boolean hasUnsavedChanges() {
		// Uses CartographerConfig.equals against original, which changes only after a successful
		// save.
		return !draft.equals(original);
	}

	public boolean hasValidInputs() {
		// Only the two offset fields feed this check.
		return offsetXValid && offsetYValid;
	}

	public boolean isHorizontalOffsetValid() {
		return offsetXValid;
	}

	public boolean isVerticalOffsetValid() {
		return offsetYValid;
	}

	public Set<InfoChip> visibleInfoChips() {
		// Returns the shared constant set itself.
		return IMPLEMENTED_INFO_CHIPS;
	}

	public boolean isSaveButtonActive() {
		// False before init has built the footer.
		return saveButton != null && saveButton.active;
	}

	public boolean didSaveFail() {
		return saveFailed;
	}

	public Component statusMessage() {
		return statusMessage;
	}

	public SettingsPage selectedPage() {
		// Matches the current tab by identity and returns MINIMAP before init, for the minimap
		// tab, or when no tab matches.
		if (tabManager == null) {
			return SettingsPage.MINIMAP;
		}
		Tab current = tabManager.getCurrentTab();
		if (current == hudTab) {
			return SettingsPage.HUD_AND_READOUT;
		}
		if (current == performanceTab) {
			return SettingsPage.PERFORMANCE;
		}
		if (current == navigationTab) {
			return SettingsPage.NAVIGATION;
		}
		if (current == presetsTab) {
			return SettingsPage.PRESETS;
		}
		return SettingsPage.MINIMAP;
	}

	public void selectPage(SettingsPage page) {
		if (tabBar != null) {
			// Uses the page ordinal as the tab index and does nothing before init.
			tabBar.selectTab(Objects.requireNonNull(page, "page").ordinal(), false);
		}
	}

	public int visibleTabCount() {
		return VISIBLE_TAB_COUNT;
	}

	/**
	 * Constant order matters because selectPage uses the ordinal as the tab index; each constant
	 * carries the translation key of its tab title.
	 */
	public enum SettingsPage {
		MINIMAP("screen.studios307_cartographer.settings.tab.minimap"),
		HUD_AND_READOUT("screen.studios307_cartographer.settings.tab.hud"),
		PERFORMANCE("screen.studios307_cartographer.settings.tab.performance"),
		NAVIGATION("screen.studios307_cartographer.settings.tab.navigation"),
		PRESETS("screen.studios307_cartographer.settings.tab.presets");

		private final String translationKey;

		SettingsPage(String translationKey) {
			this.translationKey = translationKey;
		}

		Component title() {
			return Component.translatable(translationKey);
		}
	}

	/**
	 * A scrollable vertical column that opens with a "current" section heading and the tab
	 * description, followed by controls and headings in the order added. It is built in init,
	 * after the screen has its minecraft, font and height, and doLayout resizes everything to one
	 * shared width.
	 */
	private final class SettingsTab implements Tab {
		private final Component title;
		private final LinearLayout contents = LinearLayout.vertical().spacing(5);
		private final ScrollableLayout scrollable;
		/**
		 * Widgets resized to the shared control width in doLayout; headings and descriptions are
		 * tracked separately because they take a maximum width instead.
		 */
		private final List<AbstractWidget> fullWidthControls = new ArrayList<>();
		private final List<StringWidget> headings = new ArrayList<>();
		private final List<MultiLineTextWidget> descriptions = new ArrayList<>();

		SettingsTab(Component title, Component description) {
			this.title = title;
			// The first height is the screen height minus 80, at least 32; doLayout replaces it
			// with one based on the tab area.
			this.scrollable = new ScrollableLayout(
					minecraft, contents, Math.max(32, height - 80), ScrollableLayout.ReserveStrategy.RIGHT);
			addSection(Component.translatable("screen.studios307_cartographer.settings.section.current"));
			MultiLineTextWidget descriptionWidget = new MultiLineTextWidget(description, font)
					.setMaxWidth(DEFAULT_CONTROL_WIDTH);
			descriptions.add(descriptionWidget);
			contents.addChild(descriptionWidget, settings -> settings.paddingBottom(4));
		}

		<T extends AbstractWidget> T addControl(T control) {
			// Returns the control itself so a builder can place it and keep it in a field in one
			// expression.
			fullWidthControls.add(control);
			contents.addChild(control);
			return control;
		}

		void addLabeledControl(Component label, AbstractWidget control) {
			fullWidthControls.add(control);
			// The label wraps the control in its own layout, but only the control itself is
			// resized.
			contents.addChild(CommonLayouts.labeledElement(font, control, label));
		}

		void addSection(Component text) {
			// Copies the text before styling it, so the caller's component keeps its own style.
			StringWidget heading = new StringWidget(text.copy().withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), font)
					.setMaxWidth(DEFAULT_CONTROL_WIDTH);
			headings.add(heading);
			contents.addChild(heading, settings -> settings.paddingTop(4).paddingBottom(1));
		}

		@Override
		public Component getTabTitle() {
			return title;
		}

		@Override
		public Component getTabExtraNarration() {
			return CommonComponents.EMPTY;
		}

		@Override
		public void visitChildren(Consumer<AbstractWidget> childrenConsumer) {
			// Hands over the scrollable's widgets, which the TabManager adds to and removes from
			// the screen when tabs switch.
			scrollable.visitWidgets(childrenConsumer);
		}

		@Override
		public void doLayout(ScreenRectangle area) {
			// The width is the area minus 24, at least 96 and at most 340: an area 300 wide gives
			// 276, and one 100 wide gives 96.
			int available = Math.max(96, area.width() - 24);
			int controlWidth = Math.min(DEFAULT_CONTROL_WIDTH, available);
			for (AbstractWidget control : fullWidthControls) {
				control.setWidth(controlWidth);
			}
			for (StringWidget heading : headings) {
				heading.setMaxWidth(controlWidth);
			}
			for (MultiLineTextWidget description : descriptions) {
				description.setMaxWidth(controlWidth);
			}
			// Contents are arranged after the widths change so the scrollable measures their new
			// sizes.
			contents.arrangeElements();
			scrollable.setMinWidth(controlWidth);
			// The height is the area's height minus 12, at least 24.
			scrollable.setMaxHeight(Math.max(24, area.height() - 12));
			scrollable.arrangeElements();
			// Centres the column horizontally and places it 15% of the way down the free vertical
			// space.
			FrameLayout.alignInRectangle(scrollable, area, 0.5F, 0.15F);
		}

		@Override
		public Layout getLayout() {
			return scrollable;
		}
	}

	/**
	 * Stores its position as 0..1 in value and maps it linearly onto minimum..maximum. applyValue
	 * snaps the position to step, and the label is the name followed by the formatter's output.
	 */
	private static final class SettingSlider extends AbstractSliderButton {
		private final Component name;
		private final double minimum;
		private final double maximum;
		private final double step;
		private final DoubleConsumer change;
		private final Function<Double, Component> formatter;
		/**
		 * Set only while setSettingValue runs, so no change reaches the callback during that
		 * update.
		 */
		private boolean suppressChange;

		SettingSlider(Component name, Component tooltip, double minimum, double maximum, double step,
				double initialValue, DoubleConsumer change, Function<Double, Component> formatter) {
			// The starting position is normalized before the fields are set; for example, 0.5 on a
			// range of 0..1 stays 0.5.
			super(0, 0, DEFAULT_CONTROL_WIDTH, CONTROL_HEIGHT, CommonComponents.EMPTY,
					normalize(initialValue, minimum, maximum));
			this.name = name;
			this.minimum = minimum;
			this.maximum = maximum;
			this.step = step;
			this.change = change;
			this.formatter = formatter;
			setTooltip(Tooltip.create(tooltip));
			// Runs after formatter is assigned, which the label needs.
			updateMessage();
		}

		/**
		 * Moves the slider to a config value without snapping it or reporting it; values outside
		 * the range clamp to the nearer end.
		 */
		void setSettingValue(double actualValue) {
			suppressChange = true;
			this.value = normalize(actualValue, minimum, maximum);
			updateMessage();
			suppressChange = false;
		}

		@Override
		protected void updateMessage() {
			setMessage(CommonComponents.optionNameValue(name, formatter.apply(actualValue())));
		}

		@Override
		protected void applyValue() {
			double actual = actualValue();
			if (step > 0.0) {
				// With range 0..1 and step 0.05, a drag to 0.437 gives round(8.74) = 9, so the
				// value is 0.45; value is then rewritten to match the snapped position.
				actual = minimum + Math.round((actual - minimum) / step) * step;
				actual = Mth.clamp(actual, minimum, maximum);
				this.value = normalize(actual, minimum, maximum);
			}
			// A zero or negative step skips snapping and passes the raw value through.
			if (!suppressChange) {
				change.accept(actual);
			}
		}

		private double actualValue() {
			// For example, a position of 0.5 on a range of 1..21 gives 11.
			return minimum + value * (maximum - minimum);
		}

		private static double normalize(double actual, double minimum, double maximum) {
			// The inverse of actualValue, clamped to 0..1; it needs maximum to be greater than
			// minimum.
			return Mth.clamp((actual - minimum) / (maximum - minimum), 0.0, 1.0);
		}
	}
}
