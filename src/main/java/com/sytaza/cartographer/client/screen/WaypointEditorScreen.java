/*
 * Provides the screen for creating a new waypoint or editing an existing one. Each text box and
 * toggle writes into a draft field. Every change rebuilds a WaypointEdit through draft() to decide
 * whether the input is valid and whether SAVE is enabled. Saving sends the edit to the repository
 * as a create, an update or a death-point promotion, depending on the original waypoint and the
 * promote toggle. On success it returns to the parent screen; on failure the screen stays open and
 * shows the error. Widgets built by init read their starting values from the draft fields, so
 * those fields carry the user's input.
 */
package com.sytaza.cartographer.client.screen;

import com.sytaza.cartographer.client.waypoint.Waypoint;
import com.sytaza.cartographer.client.waypoint.WaypointEdit;
import com.sytaza.cartographer.client.waypoint.WaypointRepository;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class WaypointEditorScreen extends Screen {
	private static final int COLOR_VOID = 0xFF080C0F;
	private static final int COLOR_SLATE = 0xFF151C21;
	private static final int COLOR_PANEL = 0xFF1C252B;
	private static final int COLOR_BRASS = 0xFFD6B56B;
	private static final int COLOR_BRASS_DIM = 0xFF806B40;
	private static final int COLOR_IVORY = 0xFFF2E7CB;
	private static final int COLOR_MUTED = 0xFF9FA7A6;
	private static final int COLOR_ERROR = 0xFFFF695F;
	/**
	 * Colours are 24-bit RGB without an alpha byte, which is why colorLabel can print them as six
	 * hex digits; array order is the order cycleColor steps through.
	 */
	private static final int[] PALETTE = {
			0x2EB8B8, 0xD6B56B, 0xD84A4A, 0x65B84A,
			0x4D83D1, 0xA66BD1, 0xF2E7CB, 0xF28C3C
	};
	/**
	 * Array order is the order cycleIcon steps through, wrapping from the last entry back to the
	 * first.
	 */
	private static final String[] ICONS =
			{"pin", "home", "star", "portal", "mine", "village", "warning", "death"};

	private final Screen parent;
	private final WaypointRepository repository;
	/**
	 * Null means the screen creates a new waypoint. Otherwise it is the waypoint being edited, and
	 * its death-point flag decides whether the promote button exists.
	 */
	private final Waypoint original;

	/**
	 * Draft values are kept as raw text, so unparseable coordinates are kept exactly as typed
	 * rather than being rejected on entry.
	 */
	private String nameText;
	private String groupText;
	private String descriptionText;
	private String xText;
	private String yText;
	private String zText;
	private String dimensionText;
	private int colorRgb;
	private String icon;
	private boolean visible;
	private boolean global;
	/**
	 * Starts false and changes only through the promote button, so a normal update is the default
	 * even for death points.
	 */
	private boolean promoteDeath;
	/**
	 * Holds either a validation message beginning with "CHECK " or a save error; a blank value
	 * hides the status line.
	 */
	private String status = "";
	/**
	 * Result of the last validateDraft or failed save; it drives saveButton.active and the status
	 * colour.
	 */
	private boolean valid;

	private EditBox nameBox;
	private EditBox groupBox;
	private EditBox descriptionBox;
	private EditBox xBox;
	private EditBox yBox;
	private EditBox zBox;
	private EditBox dimensionBox;
	private Button saveButton;
	private Button colorButton;
	private Button iconButton;
	private Button visibleButton;
	private Button scopeButton;
	private Button promoteButton;
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private boolean compactLayout;

	public WaypointEditorScreen(
			Screen parent, WaypointRepository repository, Waypoint original, WaypointEdit initial) {
		super(Component.literal(original == null ? "NEW WAYPOINT" : "EDIT WAYPOINT"));
		this.parent = parent;
		this.repository = Objects.requireNonNull(repository, "repository");
		this.original = original;
		WaypointEdit draft = Objects.requireNonNull(initial, "initial");
		this.nameText = draft.name();
		this.groupText = draft.group();
		this.descriptionText = draft.description();
		// Coordinates are turned into editable text here; for example, 64.0 becomes "64" and 12.5
		// becomes "12.500".
		this.xText = coordinateText(draft.x());
		this.yText = coordinateText(draft.y());
		this.zText = coordinateText(draft.z());
		this.dimensionText = draft.dimensionId();
		this.colorRgb = draft.colorRgb();
		this.icon = draft.icon();
		this.visible = draft.visible();
		this.global = draft.global();
	}

	public static WaypointEditorScreen create(
			Screen parent, WaypointRepository repository, WaypointEdit initial) {
		return new WaypointEditorScreen(parent, repository, null, initial);
	}

	public static WaypointEditorScreen edit(
			Screen parent, WaypointRepository repository, Waypoint waypoint) {
		Waypoint existing = Objects.requireNonNull(waypoint, "waypoint");
		return new WaypointEditorScreen(parent, repository, existing, WaypointEdit.from(existing));
	}

	@Override
	protected void init() {
		// Example: a 400x300 window gives panelWidth min(560, max(300, 368)) = 368. Because the
		// height is below 340 it uses the compact layout, so panelHeight = min(294, max(236, 296))
		// = 294 and panelY = max(4, 3) = 4.
		panelWidth = Math.min(560, Math.max(300, this.width - 32));
		compactLayout = this.height < 340;
		panelHeight = compactLayout
				? Math.min(294, Math.max(236, this.height - 4))
				: Math.min(334, Math.max(294, this.height - 32));
		panelX = (this.width - panelWidth) / 2;
		panelY = compactLayout
				? Math.max(4, (this.height - panelHeight) / 2)
				: Math.max(12, (this.height - panelHeight) / 2);
		int left = panelX + 18;
		int innerWidth = panelWidth - 36;
		// Two columns with a 10 px gap; with innerWidth 332 each column is 161 px.
		int halfWidth = (innerWidth - 10) / 2;
		int nameY = panelY + (compactLayout ? 47 : 54);
		int groupY = panelY + (compactLayout ? 79 : 91);
		int coordinateY = panelY + (compactLayout ? 111 : 128);
		int dimensionY = panelY + (compactLayout ? 143 : 165);
		int controlY = panelY + (compactLayout ? 171 : 205);

		nameBox = editBox(left, nameY, innerWidth, nameText, Waypoint.MAX_NAME_LENGTH, value -> nameText = value);
		groupBox = editBox(left, groupY, halfWidth, groupText, Waypoint.MAX_GROUP_LENGTH, value -> groupText = value);
		descriptionBox = editBox(left + halfWidth + 10, groupY, halfWidth, descriptionText, Waypoint.MAX_DESCRIPTION_LENGTH,
				value -> descriptionText = value);

		// Three columns with two 10 px gaps; with innerWidth 332 each is 104 px.
		int coordinateWidth = (innerWidth - 20) / 3;
		xBox = editBox(left, coordinateY, coordinateWidth, xText, 32, value -> xText = value);
		yBox = editBox(left + coordinateWidth + 10, coordinateY, coordinateWidth, yText, 32, value -> yText = value);
		zBox = editBox(left + (coordinateWidth + 10) * 2, coordinateY, coordinateWidth, zText, 32,
				value -> zText = value);
		dimensionBox = editBox(left, dimensionY, innerWidth, dimensionText, Waypoint.MAX_DIMENSION_LENGTH, value -> dimensionText = value);

		// Four buttons with 6 px gaps; with innerWidth 332 each quarter is 78 px, and the scope
		// button takes the remainder, 332 - 252 = 80 px, which absorbs any rounding loss.
		int quarter = (innerWidth - 18) / 4;
		colorButton = addRenderableWidget(Button.builder(colorLabel(), button -> cycleColor())
				.bounds(left, controlY, quarter, 20).build());
		iconButton = addRenderableWidget(Button.builder(iconLabel(), button -> cycleIcon())
				.bounds(left + quarter + 6, controlY, quarter, 20).build());
		visibleButton = addRenderableWidget(Button.builder(visibilityLabel(), button -> {
			visible = !visible;
			button.setMessage(visibilityLabel());
		}).bounds(left + (quarter + 6) * 2, controlY, quarter, 20).build());
		scopeButton = addRenderableWidget(Button.builder(scopeLabel(), button -> {
			global = !global;
			button.setMessage(scopeLabel());
		}).bounds(left + (quarter + 6) * 3, controlY, innerWidth - (quarter + 6) * 3, 20).build());

		int footerY = panelY + panelHeight - (compactLayout ? 21 : 38);
		// The promote toggle appears only when editing a death point, one row below the controls;
		// otherwise promoteButton stays null.
		if (original != null && original.isDeathPoint()) {
			promoteButton = addRenderableWidget(Button.builder(promoteLabel(), button -> {
				promoteDeath = !promoteDeath;
				button.setMessage(promoteLabel());
			}).bounds(left, controlY + (compactLayout ? 22 : 27), innerWidth, 20).build());
		}
		int buttonWidth = Math.min(140, (innerWidth - 10) / 2);
		int footerButtonHeight = compactLayout ? 20 : 22;
		saveButton = addRenderableWidget(Button.builder(Component.literal("SAVE"), button -> saveWaypoint())
				.bounds(panelX + panelWidth / 2 - buttonWidth - 5, footerY, buttonWidth, footerButtonHeight)
				.build());
		addRenderableWidget(Button.builder(Component.literal("CANCEL"), button -> onClose())
				.bounds(panelX + panelWidth / 2 + 5, footerY, buttonWidth, footerButtonHeight).build());

		// Runs after saveButton exists so the button's initial active state matches the starting
		// draft.
		validateDraft();
		setInitialFocus(nameBox);
	}

	private EditBox editBox(int x, int y, int boxWidth, String value, int maxLength, Consumer<String> responder) {
		EditBox box = new EditBox(font, x, y, boxWidth, 20, Component.empty());
		box.setMaxLength(maxLength);
		// The value is set before the responder is attached, so filling the box does not write
		// back to the field or trigger validation.
		box.setValue(value);
		box.setResponder(next -> {
			// Every keystroke first updates the draft field and then revalidates, so SAVE tracks
			// the current text.
			responder.accept(next);
			validateDraft();
		});
		return addRenderableWidget(box);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Backgrounds, header, labels and status are drawn first; super draws the widgets last so
		// they appear on top.
		graphics.fill(0, 0, this.width, this.height, COLOR_VOID);
		graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, COLOR_SLATE);
		graphics.outline(panelX, panelY, panelWidth, panelHeight, COLOR_BRASS_DIM);
		graphics.fill(panelX + 4, panelY + 4, panelX + panelWidth - 4, panelY + 35, COLOR_PANEL);
		graphics.horizontalLine(panelX + 5, panelX + panelWidth - 6, panelY + 35, COLOR_BRASS);
		graphics.text(font, "MAPLE WORKSHOP", panelX + 12, panelY + 14, COLOR_BRASS);
		graphics.centeredText(font, title, panelX + panelWidth / 2, panelY + 14, COLOR_IVORY);

		label(graphics, "NAME", nameBox);
		label(graphics, "GROUP / SET", groupBox);
		label(graphics, "DESCRIPTION / NOTE", descriptionBox);
		label(graphics, "X", xBox);
		label(graphics, "Y", yBox);
		label(graphics, "Z", zBox);
		label(graphics, "DIMENSION", dimensionBox);

		if (!status.isBlank()) {
			// In the compact layout the status sits in the header band; otherwise it goes just
			// above the footer buttons. It is red whenever valid is false, which includes save
			// errors.
			graphics.centeredText(font, trimToWidth(status, panelWidth - 24), panelX + panelWidth / 2,
					compactLayout ? panelY + 25 : panelY + panelHeight - 54, valid ? COLOR_MUTED : COLOR_ERROR);
		}
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	private void label(GuiGraphicsExtractor graphics, String text, EditBox box) {
		graphics.text(font, text, box.getX() + 1, box.getY() - 11, COLOR_MUTED);
	}

	private void cycleColor() {
		// If the current colour is not in the palette, current stays 0 and the next colour is
		// PALETTE[1]; from the last entry, (7 + 1) % 8 = 0 wraps to the first.
		int current = 0;
		for (int index = 0; index < PALETTE.length; index++) {
			if (PALETTE[index] == colorRgb) {
				current = index;
			}
		}
		colorRgb = PALETTE[(current + 1) % PALETTE.length];
		colorButton.setMessage(colorLabel());
		validateDraft();
	}

	private void cycleIcon() {
		// The same fallback as cycleColor applies: an icon not in the list leads to ICONS[1].
		int current = 0;
		for (int index = 0; index < ICONS.length; index++) {
			if (ICONS[index].equals(icon)) {
				current = index;
			}
		}
		icon = ICONS[(current + 1) % ICONS.length];
		iconButton.setMessage(iconLabel());
		validateDraft();
	}

	private Component colorLabel() {
		return Component.literal(String.format(Locale.ROOT, "COLOR #%06X", colorRgb));
	}

	private Component iconLabel() {
		return Component.literal("ICON " + icon.toUpperCase(Locale.ROOT));
	}

	private Component visibilityLabel() {
		return Component.literal(visible ? "VISIBLE" : "HIDDEN");
	}

	private Component scopeLabel() {
		return Component.literal(global ? "GLOBAL" : "LOCAL");
	}

	private Component promoteLabel() {
		return Component.literal(promoteDeath
				? "CONVERT TO NORMAL WAYPOINT: YES"
				: "CONVERT TO NORMAL WAYPOINT: NO");
	}

	/**
	 * Builds a fresh edit on every call. parseDouble throws NumberFormatException, a subclass of
	 * IllegalArgumentException, for text such as "" or "abc", so validateDraft treats bad
	 * coordinates the same as any IllegalArgumentException from the WaypointEdit constructor.
	 */
	private WaypointEdit draft() {
		return new WaypointEdit(
				nameText,
				groupText,
				descriptionText,
				colorRgb,
				icon,
				Double.parseDouble(xText.trim()),
				Double.parseDouble(yText.trim()),
				Double.parseDouble(zText.trim()),
				dimensionText,
				visible,
				global);
	}

	private void validateDraft() {
		try {
			draft();
			valid = true;
			// Only validation messages are cleared; save errors stay visible.
			if (status.startsWith("CHECK ")) {
				status = "";
			}
		} catch (IllegalArgumentException exception) {
			valid = false;
			status = "CHECK NAME, COORDINATES, DIMENSION, AND TEXT LENGTHS";
		}
		// saveButton is null until init creates it, so this guard is needed.
		if (saveButton != null) {
			saveButton.active = valid;
		}
	}

	public boolean saveWaypoint() {
		// Validates again, so a programmatic call cannot save a draft that the current field
		// values would reject.
		validateDraft();
		if (!valid) {
			return false;
		}
		try {
			WaypointEdit edit = draft();
			if (original == null) {
				repository.create(edit);
			} else if (original.isDeathPoint() && promoteDeath) {
				// An empty repository result makes orElseThrow throw, and the catch below reports
				// it as a save error instead of closing the screen.
				repository.promoteDeath(original.id(), edit).orElseThrow();
			} else {
				repository.update(original.id(), edit).orElseThrow();
			}
			// Reached only after the repository call succeeds without throwing.
			minecraft.gui.setScreen(parent);
			return true;
		} catch (IOException | RuntimeException exception) {
			status = "COULD NOT SAVE WAYPOINT: " + compactMessage(exception);
			// SAVE stays disabled until the next edit or toggle reruns validateDraft.
			valid = false;
			if (saveButton != null) {
				saveButton.active = false;
			}
			return false;
		}
	}

	private static String compactMessage(Exception exception) {
		String message = exception.getMessage();
		if (message == null || message.isBlank()) {
			return exception.getClass().getSimpleName();
		}
		// Example: a 100-character message becomes its first 87 characters plus "...", 90 in
		// total.
		return message.length() <= 90 ? message : message.substring(0, 87) + "...";
	}

	private String trimToWidth(String value, int maximumWidth) {
		if (font.width(value) <= maximumWidth) {
			return value;
		}
		String suffix = "...";
		int end = value.length();
		// Drops one character at a time until the prefix plus "..." fits; if nothing fits, the
		// result is just "...".
		while (end > 0 && font.width(value.substring(0, end) + suffix) > maximumWidth) {
			end--;
		}
		return value.substring(0, end) + suffix;
	}

	private static String coordinateText(double value) {
		// Whole numbers print without a decimal point; other values are rounded to three places,
		// so -3.14159 becomes "-3.142".
		if (value == Math.rint(value)) {
			return Long.toString((long) value);
		}
		return String.format(Locale.ROOT, "%.3f", value);
	}

	@Override
	public void onClose() {
		// Leaves without saving; the draft fields are discarded with the screen.
		minecraft.gui.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean isInGameUi() {
		return true;
	}

	public boolean hasValidationError() {
		// True after a rejected draft or a failed save, until a later validation succeeds.
		return !valid;
	}

	public WaypointEdit draftForTest() {
		// Same as draft(), so it throws IllegalArgumentException for input that validation would
		// reject.
		return draft();
	}
}
