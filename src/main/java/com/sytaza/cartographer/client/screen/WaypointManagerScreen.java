/*
 * Shows a scrollable, filterable list of waypoints held by a WaypointRepository and lets the
 * player add, edit, hide, target, delete, restore and transfer them. Changes to the query, filter
 * or sort, and returns from child screens, go through refresh(). It rebuilds the immutable
 * filtered list, clamps the scroll offset, drops a selection that is no longer listed and updates
 * which selection buttons are active. The layout fields computed in init() are shared by drawing
 * and mouse handling, so clicks map to rows with the same geometry the rows are drawn with.
 * Selection is held as a UUID rather than a list index, so it follows the same waypoint when the
 * list is re-sorted.
 */
package com.sytaza.cartographer.client.screen;

import com.sytaza.cartographer.client.waypoint.Waypoint;
import com.sytaza.cartographer.client.waypoint.WaypointEdit;
import com.sytaza.cartographer.client.waypoint.WaypointRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Leaves the game running underneath and returns to its parent screen when closed.
 */
public final class WaypointManagerScreen extends Screen {
    private static final int COLOR_VOID = 0xFF080C0F;
    private static final int COLOR_SLATE = 0xFF151C21;
    private static final int COLOR_PANEL = 0xFF1C252B;
    private static final int COLOR_PANEL_ALT = 0xFF202B31;
    private static final int COLOR_BRASS = 0xFFD6B56B;
    private static final int COLOR_BRASS_DIM = 0xFF806B40;
    private static final int COLOR_IVORY = 0xFFF2E7CB;
    private static final int COLOR_MUTED = 0xFF9FA7A6;
    private static final int COLOR_TEAL = 0xFF64D4CB;
    private static final int COLOR_RED = 0xFFFF695F;

    /**
     * Fixed pixel height of one list row, used both to draw rows and to turn a click position into
     * a row number.
     */
    private static final int ROW_HEIGHT = 40;

    private final Screen parent;
    private final WaypointRepository repository;
    private final String currentDimension;
    private final Consumer<Waypoint> targetConsumer;

    private EditBox searchBox;
    private Button filterButton;
    private Button sortButton;
    private Button editButton;
    private Button visibilityButton;
    private Button targetButton;
    private Button deleteButton;

    /**
     * Starts empty so that drawing before the first refresh shows the empty-list message instead
     * of failing; each refresh replaces it with an immutable copy.
     */
    private List<Waypoint> filtered = List.of();
    /**
     * Null means nothing is selected, which disables EDIT, visibility, TARGET and DELETE.
     */
    private UUID selectedId;
    /**
     * Id armed by the first DELETE press; a second press deletes only while it still equals the
     * selected id.
     */
    private UUID pendingDeleteId;
    /**
     * Index in filtered of the first row shown, kept between 0 and filtered.size() minus
     * visibleRows.
     */
    private int scrollIndex;

    private Filter filter = Filter.CURRENT_DIMENSION;
    private Sort sort = Sort.DISTANCE;
    private String query = "";
    private String status = "";

    /**
     * Computed in init() and read by rendering, clicking and scrolling, so they must be set before
     * any of those run.
     */
    private int listX;
    private int listY;
    private int listWidth;
    private int listBottom;
    private int visibleRows;
    private boolean compactLayout;

    public WaypointManagerScreen(Screen parent, WaypointRepository repository, String currentDimension) {
        // The default consumer does nothing, so TARGET only updates the status line.
        this(parent, repository, currentDimension, ignored -> {
        });
    }

    public WaypointManagerScreen(
            Screen parent,
            WaypointRepository repository,
            String currentDimension,
            Consumer<Waypoint> targetConsumer
    ) {
        super(Component.literal("WAYPOINTS & DEATH POINTS"));
        this.parent = parent;
        this.repository = Objects.requireNonNull(repository, "repository");
        this.currentDimension = Objects.requireNonNull(currentDimension, "currentDimension");
        this.targetConsumer = Objects.requireNonNull(targetConsumer, "targetConsumer");
        // Flags a recovered corrupt file at construction; the CORRUPT prefix makes the status draw
        // in brass until a row click clears it.
        if (repository.loadReport().status() == WaypointRepository.LoadStatus.RECOVERED_CORRUPT) {
            this.status = "CORRUPT WAYPOINT FILE PRESERVED - OPEN BACKUPS TO RECOVER";
        }
    }

    @Override
    protected void init() {
        // The panel width stays between 340 and 760 pixels. A 500-pixel screen gives 472, so
        // listWidth is 448, which is under 640 and selects the compact layout; a 1000-pixel screen
        // gives 760 and a wide list of 736.
        int panelWidth = Math.min(760, Math.max(340, this.width - 28));
        this.listX = (this.width - panelWidth) / 2 + 12;
        this.listWidth = panelWidth - 24;
        this.compactLayout = this.listWidth < 640;
        // The compact layout puts filter and sort on their own row at y 73, so the list starts
        // lower.
        this.listY = compactLayout ? 104 : 83;
        // The bottom is kept at least one row below the top so that visibleRows is never zero. A
        // wide layout at height 300 gives listBottom 212 and (212 - 83) / 40 = 3 visible rows.
        this.listBottom = Math.max(listY + ROW_HEIGHT, this.height - (compactLayout ? 69 : 88));
        this.visibleRows = Math.max(1, (listBottom - listY) / ROW_HEIGHT);

        // In the wide layout the search box leaves 294 pixels, enough for a 6-pixel gap, two
        // 138-pixel buttons with a gap between them, and a 6-pixel margin.
        int searchWidth = compactLayout ? listWidth : Math.max(120, listWidth - 294);
        this.searchBox = new EditBox(this.font, listX, 47, searchWidth, 22, Component.literal("Search waypoints"));
        this.searchBox.setMaxLength(96);
        // Restores the previous query, so re-initialising the screen, for example on resize, keeps
        // the search text.
        this.searchBox.setValue(query);
        this.searchBox.setHint(Component.literal("Search name, group, note, coordinates, or dimension"));
        // Each edit jumps back to the first row, because the old offset may be past the end of the
        // new, shorter list.
        this.searchBox.setResponder(value -> {
            query = value;
            scrollIndex = 0;
            refresh();
        });
        this.addRenderableWidget(searchBox);

        int actionsX = compactLayout ? listX : searchBox.getRight() + 6;
        int actionY = compactLayout ? 73 : 47;
        // In the compact layout filter and sort share the list width equally, with a 6-pixel gap.
        int actionWidth = compactLayout ? (listWidth - 6) / 2 : 138;
        // Changing the view resets scrolling, while changing the sort below keeps the current
        // offset.
        this.filterButton = this.addRenderableWidget(Button.builder(filterLabel(), button -> {
            filter = filter.next();
            button.setMessage(filterLabel());
            scrollIndex = 0;
            refresh();
        }).bounds(actionsX, actionY, actionWidth, 22).build());
        this.sortButton = this.addRenderableWidget(Button.builder(sortLabel(), button -> {
            sort = sort.next();
            button.setMessage(sortLabel());
            refresh();
        }).bounds(actionsX + actionWidth + 6, actionY, actionWidth, 22).build());

        if (compactLayout) {
            buildCompactFooter();
        } else {
            buildWideFooter();
        }
        // Runs after the footer buttons exist, so their active state reflects the current
        // selection.
        refresh();
        this.setInitialFocus(searchBox);
    }

    private void buildCompactFooter() {
        int gap = 6;
        // Four buttons and three 6-pixel gaps per row. The last column takes the remaining width
        // to absorb rounding: a 448-pixel list gives 107-pixel buttons and a 109-pixel final
        // button.
        int buttonWidth = (listWidth - gap * 3) / 4;
        int firstY = this.height - 61;
        int secondY = this.height - 35;
        int secondX = listX + buttonWidth + gap;
        int thirdX = secondX + buttonWidth + gap;
        int fourthX = thirdX + buttonWidth + gap;

        this.addRenderableWidget(Button.builder(Component.literal("ADD"), button -> addCurrent())
                .bounds(listX, firstY, buttonWidth, 22).build());
        this.editButton = this.addRenderableWidget(Button.builder(Component.literal("EDIT"), button -> editSelected())
                .bounds(secondX, firstY, buttonWidth, 22).build());
        this.visibilityButton = this.addRenderableWidget(Button.builder(Component.literal("VISIBLE"), button -> toggleSelected())
                .bounds(thirdX, firstY, buttonWidth, 22).build());
        this.targetButton = this.addRenderableWidget(Button.builder(Component.literal("TARGET"), button -> targetSelected())
                .bounds(fourthX, firstY, listX + listWidth - fourthX, 22).build());
        this.deleteButton = this.addRenderableWidget(Button.builder(Component.literal("DELETE"), button -> deleteSelected())
                .bounds(listX, secondY, buttonWidth, 22).build());
        // Backups and transfer use translated labels with tooltips, unlike the literal labels of
        // the other buttons.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.studios307_cartographer.waypoint_backups.button"), button -> openBackups())
                .bounds(secondX, secondY, buttonWidth, 22)
                .tooltip(Tooltip.create(Component.translatable("screen.studios307_cartographer.waypoint_backups.button.tooltip")))
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.studios307_cartographer.waypoint_transfer.button"), button -> openTransfer())
                .bounds(thirdX, secondY, buttonWidth, 22)
                .tooltip(Tooltip.create(Component.translatable("screen.studios307_cartographer.waypoint_transfer.button.tooltip")))
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("DONE"), button -> onClose())
                .bounds(fourthX, secondY, listX + listWidth - fourthX, 22).build());
    }

    private void buildWideFooter() {
        int gap = 6;
        // Six buttons in one row with five gaps; DONE takes whatever width integer division left
        // over.
        int buttonWidth = (listWidth - gap * 5) / 6;
        int footerY = this.height - 35;
        int x = listX;
        this.addRenderableWidget(Button.builder(Component.literal("ADD CURRENT"), button -> addCurrent())
                .bounds(x, footerY, buttonWidth, 22).build());
        x += buttonWidth + gap;
        this.editButton = this.addRenderableWidget(Button.builder(Component.literal("EDIT"), button -> editSelected())
                .bounds(x, footerY, buttonWidth, 22).build());
        x += buttonWidth + gap;
        this.visibilityButton = this.addRenderableWidget(Button.builder(Component.literal("SHOW / HIDE"), button -> toggleSelected())
                .bounds(x, footerY, buttonWidth, 22).build());
        x += buttonWidth + gap;
        this.targetButton = this.addRenderableWidget(Button.builder(Component.literal("TARGET"), button -> targetSelected())
                .bounds(x, footerY, buttonWidth, 22).build());
        x += buttonWidth + gap;
        this.deleteButton = this.addRenderableWidget(Button.builder(Component.literal("DELETE"), button -> deleteSelected())
                .bounds(x, footerY, buttonWidth, 22).build());
        x += buttonWidth + gap;
        this.addRenderableWidget(Button.builder(Component.literal("DONE"), button -> onClose())
                .bounds(x, footerY, listX + listWidth - x, 22).build());

        // A second row above the footer holds backups and transfer as two halves, the right half
        // taking the odd pixel.
        int utilityY = this.height - 61;
        int utilityWidth = (listWidth - gap) / 2;
        this.addRenderableWidget(Button.builder(Component.translatable("screen.studios307_cartographer.waypoint_backups.button"), button -> openBackups())
                .bounds(listX, utilityY, utilityWidth, 22)
                .tooltip(Tooltip.create(Component.translatable("screen.studios307_cartographer.waypoint_backups.button.tooltip")))
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.studios307_cartographer.waypoint_transfer.button"), button -> openTransfer())
                .bounds(listX + utilityWidth + gap, utilityY, listWidth - utilityWidth - gap, 22)
                .tooltip(Tooltip.create(Component.translatable("screen.studios307_cartographer.waypoint_transfer.button.tooltip")))
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draws layers back to front: the full background, an inset frame with a brass outline,
        // then the header bar and its rule.
        graphics.fill(0, 0, this.width, this.height, COLOR_VOID);
        graphics.fill(5, 5, this.width - 5, this.height - 5, COLOR_SLATE);
        graphics.outline(5, 5, this.width - 10, this.height - 10, COLOR_BRASS_DIM);
        graphics.fill(8, 8, this.width - 8, 35, COLOR_PANEL);
        graphics.horizontalLine(9, this.width - 10, 35, COLOR_BRASS);
        graphics.text(this.font, "ATLAS FORGE", 16, 17, COLOR_BRASS);
        graphics.centeredText(this.font, this.title, this.width / 2, 17, COLOR_IVORY);
        // The count is right-aligned by measuring the same string that is drawn, keeping 16 pixels
        // from the edge.
        graphics.text(this.font, filtered.size() + " CHART MARKERS", this.width - this.font.width(filtered.size() + " CHART MARKERS") - 16, 17, COLOR_MUTED);

        graphics.fill(listX, listY, listX + listWidth, listBottom, COLOR_PANEL);
        graphics.outline(listX, listY, listWidth, listBottom - listY, COLOR_BRASS_DIM);
        // Only the rows in the scroll window are drawn; end stops early when fewer rows remain
        // than fit.
        int end = Math.min(filtered.size(), scrollIndex + visibleRows);
        for (int index = scrollIndex; index < end; index++) {
            int row = index - scrollIndex;
            int y = listY + row * ROW_HEIGHT;
            drawRow(graphics, filtered.get(index), index, y, mouseX, mouseY);
        }
        if (filtered.isEmpty()) {
            graphics.centeredText(this.font, "NO WAYPOINTS MATCH THIS VIEW", listX + listWidth / 2, listY + 24, COLOR_MUTED);
        }

        if (!status.isBlank()) {
            // The colour follows the message prefix: COULD NOT draws red, CORRUPT draws brass, and
            // any other message draws teal.
            int statusColor = status.startsWith("COULD NOT")
                    ? COLOR_RED
                    : status.startsWith("CORRUPT") ? COLOR_BRASS : COLOR_TEAL;
            // Trimmed to the screen width minus 32, but never narrower than 120 pixels.
            graphics.centeredText(this.font, trim(status, Math.max(120, this.width - 32)), this.width / 2, 37, statusColor);
        }
        // Called last so the widgets are drawn over the panel and rows.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawRow(GuiGraphicsExtractor graphics, Waypoint waypoint, int absoluteIndex, int y, int mouseX, int mouseY) {
        boolean selected = waypoint.id().equals(selectedId);
        boolean hovered = mouseX >= listX && mouseX < listX + listWidth
                && mouseY >= y && mouseY < y + ROW_HEIGHT;
        // Precedence is selected, then hovered, then stripes. Stripes use the absolute index, so a
        // waypoint keeps its shade while the list scrolls.
        int background = selected ? 0xFF2B3A40 : hovered ? COLOR_PANEL_ALT : (absoluteIndex & 1) == 0 ? COLOR_PANEL : COLOR_SLATE;
        graphics.fill(listX + 1, y + 1, listX + listWidth - 1, y + ROW_HEIGHT - 1, background);
        if (selected) {
            graphics.outline(listX + 1, y + 1, listWidth - 2, ROW_HEIGHT - 2, COLOR_BRASS);
        }

        // Forces full alpha onto the stored RGB value so the marker is always opaque.
        int color = 0xFF000000 | waypoint.colorRgb();
        int iconX = listX + 18;
        int iconY = y + 20;
        // Two overlapping fills form a plus-shaped marker; its frame is ivory for visible
        // waypoints and muted for hidden ones.
        graphics.fill(iconX - 5, iconY - 1, iconX + 6, iconY + 2, color);
        graphics.fill(iconX - 2, iconY - 5, iconX + 3, iconY + 6, color);
        graphics.outline(iconX - 6, iconY - 6, 12, 12, waypoint.visible() ? COLOR_IVORY : COLOR_MUTED);

        String name = waypoint.name() + (waypoint.isDeathPoint() ? "  [DEATH]" : "");
        // Name and group lines are trimmed to a third of the list width, at least 70 pixels.
        graphics.text(this.font, trim(name, Math.max(70, listWidth / 3)), listX + 38, y + 7, waypoint.visible() ? COLOR_IVORY : COLOR_MUTED);
        graphics.text(this.font, trim(waypoint.group() + "  •  " + waypoint.icon().toUpperCase(Locale.ROOT), Math.max(70, listWidth / 3)), listX + 38, y + 22, COLOR_MUTED);

        // Coordinates are rounded to whole numbers, and Locale.ROOT keeps the output the same
        // whatever the system locale.
        String coordinate = String.format(Locale.ROOT, "X %.0f  Y %.0f  Z %.0f",
                waypoint.x(), waypoint.y(), waypoint.z());
        // The right column starts at half the list width, but at least 190 pixels in.
        int coordinateX = listX + Math.max(190, listWidth / 2);
        graphics.text(this.font, coordinate, coordinateX, y + 7, COLOR_TEAL);
        String detail = compactDimension(waypoint.dimensionId()) + "  •  " + distance(waypoint)
                + (waypoint.global() ? "  •  GLOBAL" : "  •  LOCAL");
        // Trimmed to the space left before the list edge minus 12 pixels, with a floor of 80.
        graphics.text(this.font, trim(detail, Math.max(80, listX + listWidth - coordinateX - 12)), coordinateX, y + 22, COLOR_MUTED);
    }

    private void refresh() {
        // Works on a copy so that removing and sorting do not touch the list the repository
        // returns.
        List<Waypoint> values = new ArrayList<>(repository.list());
        // The search is a case-insensitive substring match against searchText; a blank query skips
        // it.
        String normalized = query.trim().toLowerCase(Locale.ROOT);
        values.removeIf(value -> !filter.accepts(value, currentDimension));
        if (!normalized.isEmpty()) {
            values.removeIf(value -> !searchText(value).contains(normalized));
        }
        values.sort(comparator());
        filtered = List.copyOf(values);

        // With 5 matches and 3 visible rows the offset may be at most 2; with fewer matches than
        // rows it is forced to 0.
        int maximumScroll = Math.max(0, filtered.size() - visibleRows);
        scrollIndex = Math.clamp(scrollIndex, 0, maximumScroll);
        // A selection hidden by the new filter or query is cleared so the action buttons cannot
        // act on an unlisted waypoint.
        if (selectedId != null && filtered.stream().noneMatch(value -> value.id().equals(selectedId))) {
            selectedId = null;
        }
        updateSelectionButtons();
    }

    private Comparator<Waypoint> comparator() {
        // DISTANCE puts waypoints in other dimensions last, because their distance is infinite,
        // and breaks ties by name. NAME and RECENT break ties by id string so that equal keys
        // still sort in a fixed order. RECENT reverses only the timestamp, placing newer waypoints
        // first.
        return switch (sort) {
            case DISTANCE -> Comparator.comparingDouble(this::distanceSquared)
                    .thenComparing(Waypoint::name, String.CASE_INSENSITIVE_ORDER);
            case NAME -> Comparator.comparing(Waypoint::name, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(value -> value.id().toString());
            case RECENT -> Comparator.comparingLong(Waypoint::updatedAtEpochMillis)
                    .reversed()
                    .thenComparing(value -> value.id().toString());
        };
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only left clicks inside the list rectangle select rows; other clicks go to the widgets.
        if (event.button() == 0 && event.x() >= listX && event.x() < listX + listWidth
                && event.y() >= listY && event.y() < listBottom) {
            // A click 85 pixels below listY gives row 2, so the waypoint at scrollIndex + 2 is
            // selected if the list is that long.
            int row = (int) ((event.y() - listY) / ROW_HEIGHT);
            int index = scrollIndex + row;
            if (index >= 0 && index < filtered.size()) {
                selectedId = filtered.get(index).id();
                // Selecting any row disarms a pending delete and clears the status message.
                pendingDeleteId = null;
                status = "";
                updateSelectionButtons();
                // A double click selects first and then opens the editor for that same waypoint.
                if (doubleClick) {
                    editSelected();
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (mouseX >= listX && mouseX < listX + listWidth
                && mouseY >= listY && mouseY < listBottom && verticalAmount != 0.0) {
            int maximumScroll = Math.max(0, filtered.size() - visibleRows);
            // Moves one row per event; positive amounts scroll toward the top.
            scrollIndex = Math.clamp(scrollIndex + (verticalAmount > 0.0 ? -1 : 1), 0, maximumScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void addCurrent() {
        // Nothing can be captured without a player and a level, so the button does nothing then.
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        // The draft is named after the player's rounded X and Z and uses the live level's
        // dimension rather than the dimension passed to this screen.
        WaypointEdit edit = new WaypointEdit(
                "Waypoint " + Math.round(minecraft.player.getX()) + ", " + Math.round(minecraft.player.getZ()),
                Waypoint.DEFAULT_GROUP,
                Waypoint.DEFAULT_DESCRIPTION,
                WaypointRepository.DEFAULT_WAYPOINT_COLOR,
                WaypointRepository.DEFAULT_WAYPOINT_ICON,
                minecraft.player.getX(),
                minecraft.player.getY(),
                minecraft.player.getZ(),
                minecraft.level.dimension().identifier().toString(),
                true,
                false
        );
        // Nothing is saved here; the editor receives this screen as parent, and added() refreshes
        // the list when it returns.
        minecraft.gui.setScreen(WaypointEditorScreen.create(this, repository, edit));
    }

    private void editSelected() {
        // The waypoint is looked up again in the repository, so an id that no longer exists opens
        // nothing.
        selected().ifPresent(value -> minecraft.gui.setScreen(WaypointEditorScreen.edit(this, repository, value)));
    }

    private void toggleSelected() {
        try {
            if (selectedId != null) {
                repository.toggleVisibility(selectedId);
            }
            status = "VISIBILITY SAVED";
            // Refreshing after the save moves the waypoint in or out of the HIDDEN view and
            // updates its colours; on failure the list is left as it was.
            refresh();
        } catch (IOException exception) {
            status = "COULD NOT SAVE VISIBILITY";
        }
    }

    private void targetSelected() {
        selected().ifPresent(value -> {
            // The consumer receives the repository's current copy of the waypoint, not the one
            // cached in filtered.
            targetConsumer.accept(value);
            status = "TARGET SET: " + value.name();
        });
    }

    private void deleteSelected() {
        if (selectedId == null) {
            return;
        }
        // The first press only arms the selected id and asks for confirmation; a second press on
        // the same id deletes it.
        if (!selectedId.equals(pendingDeleteId)) {
            pendingDeleteId = selectedId;
            status = "PRESS DELETE AGAIN TO CONFIRM";
            return;
        }
        try {
            repository.delete(selectedId);
            // After a delete the selection and pending id are cleared. If the delete fails both
            // are kept, so the next DELETE press tries again without a new confirmation.
            status = "WAYPOINT DELETED — RECOVERABLE FROM ROLLING BACKUP";
            selectedId = null;
            pendingDeleteId = null;
            refresh();
        } catch (IOException exception) {
            status = "COULD NOT DELETE WAYPOINT";
        }
    }

    private void openBackups() {
        // The backup screen reports back through this callback: the list is always reloaded, and
        // only a non-blank message replaces the status.
        minecraft.gui.setScreen(new WaypointBackupScreen(this, repository, message -> {
            refresh();
            if (message != null && !message.isBlank()) {
                status = message;
            }
        }));
    }

    private void openTransfer() {
        // The transfer screen uses the same callback contract as the backup screen.
        minecraft.gui.setScreen(new WaypointTransferScreen(this, repository, message -> {
            refresh();
            if (message != null && !message.isBlank()) {
                status = message;
            }
        }));
    }

    private Optional<Waypoint> selected() {
        // Reads from the repository instead of filtered, so the result reflects the stored
        // waypoint.
        return selectedId == null ? Optional.empty() : repository.find(selectedId);
    }

    /**
     * The null checks let refresh run before init has built the footer buttons.
     */
    private void updateSelectionButtons() {
        boolean selected = selectedId != null;
        if (editButton != null) {
            editButton.active = selected;
        }
        if (visibilityButton != null) {
            visibilityButton.active = selected;
        }
        if (targetButton != null) {
            targetButton.active = selected;
        }
        if (deleteButton != null) {
            deleteButton.active = selected;
        }
    }

    private double distanceSquared(Waypoint waypoint) {
        // Only horizontal X and Z distance counts. Without a player, or in another dimension, the
        // distance is infinite, which sorts those waypoints last.
        if (minecraft.player == null || !waypoint.dimensionId().equals(currentDimension)) {
            return Double.POSITIVE_INFINITY;
        }
        double dx = waypoint.x() - minecraft.player.getX();
        double dz = waypoint.z() - minecraft.player.getZ();
        return dx * dx + dz * dz;
    }

    private String distance(Waypoint waypoint) {
        double squared = distanceSquared(waypoint);
        if (!Double.isFinite(squared)) {
            return "OTHER DIMENSION";
        }
        double blocks = Math.sqrt(squared);
        // Below 1000 blocks the text is whole metres, for example 850 m; from 1000 on it is
        // kilometres to one decimal, so 1234 blocks shows as 1.2 km.
        return blocks < 1000.0
                ? String.format(Locale.ROOT, "%.0f m", blocks)
                : String.format(Locale.ROOT, "%.1f km", blocks / 1000.0);
    }

    /**
     * Drops characters from the end until the text plus "..." fits; if nothing fits, only "..." is
     * returned. Each step measures the whole prefix again.
     */
    private String trim(String value, int maximumWidth) {
        if (this.font.width(value) <= maximumWidth) {
            return value;
        }
        String suffix = "...";
        int end = value.length();
        while (end > 0 && this.font.width(value.substring(0, end) + suffix) > maximumWidth) {
            end--;
        }
        return value.substring(0, end) + suffix;
    }

    private Component filterLabel() {
        return Component.literal("VIEW: " + filter.label);
    }

    private Component sortLabel() {
        return Component.literal("SORT: " + sort.label);
    }

    /**
     * Joins the searchable fields with spaces in lower case. Coordinates use Java's double format,
     * so an X of 100 appears as 100.0 and the query "100" matches it.
     */
    private static String searchText(Waypoint waypoint) {
        return (waypoint.name() + " "
                + waypoint.group() + " "
                + waypoint.description() + " "
                + waypoint.dimensionId() + " "
                + waypoint.icon() + " "
                + waypoint.x() + " "
                + waypoint.y() + " "
                + waypoint.z()).toLowerCase(Locale.ROOT);
    }

    /**
     * Drops the namespace before the colon and turns underscores into spaces, so
     * minecraft:the_nether becomes THE NETHER.
     */
    private static String compactDimension(String dimension) {
        int separator = dimension.indexOf(':');
        String path = separator >= 0 ? dimension.substring(separator + 1) : dimension;
        return path.replace('_', ' ').toUpperCase(Locale.ROOT);
    }

    @Override
    public void added() {
        super.added();
        // Reloads when the screen is shown again, so changes made in the editor appear on return.
        refresh();
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /**
     * Number of rows in the current view, after filter and search are applied.
     */
    public int filteredCount() {
        return filtered.size();
    }

    public UUID selectedId() {
        return selectedId;
    }

    /**
     * Views cycled by the filter button; each one is a single predicate and the views do not
     * combine.
     */
    private enum Filter {
        CURRENT_DIMENSION("CURRENT DIMENSION"),
        ALL("ALL DIMENSIONS"),
        DEATHS("DEATH HISTORY"),
        HIDDEN("HIDDEN");

        private final String label;

        Filter(String label) {
            this.label = label;
        }

        boolean accepts(Waypoint waypoint, String currentDimension) {
            return switch (this) {
                // Compares the exact dimension id given at construction.
                case CURRENT_DIMENSION -> waypoint.dimensionId().equals(currentDimension);
                case ALL -> true;
                case DEATHS -> waypoint.isDeathPoint();
                case HIDDEN -> !waypoint.visible();
            };
        }

        Filter next() {
            // Wraps around, so HIDDEN is followed by CURRENT_DIMENSION.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    private enum Sort {
        DISTANCE("DISTANCE"),
        NAME("NAME"),
        RECENT("RECENT");

        private final String label;

        Sort(String label) {
            this.label = label;
        }

        Sort next() {
            // Cycles from DISTANCE to NAME to RECENT and back to DISTANCE.
            return values()[(ordinal() + 1) % values().length];
        }
    }
}
