/*
 * Shows the waypoint repository's backup snapshots as a scrollable list in which a player can
 * inspect one and restore it. The constructor reads the repository's load report for a recovery
 * notice; init then lays out the list and three buttons and calls reloadBackups, which parses
 * every backup so each row carries either its waypoints or a short failure text. Clicking a row
 * selects its slot, and a restore needs two presses on the same slot: the first arms
 * pendingRestoreSlot and the second calls the repository. Drawing, clicks and scrolling all share
 * the list bounds computed in init and the scrollIndex, and closing passes the last restore
 * message to the callback before going back to the parent screen.
 */
package com.sytaza.cartographer.client.screen;

import com.sytaza.cartographer.client.waypoint.Waypoint;
import com.sytaza.cartographer.client.waypoint.WaypointRepository;
import com.sytaza.cartographer.client.waypoint.WaypointStore;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class WaypointBackupScreen extends Screen {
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
     * Height of every backup row in pixels. Row positions, click hit-testing and visibleRows are
     * all derived from it, and the text lines drawn at offsets 6, 20 and 34 must fit inside it.
     */
    private static final int ROW_HEIGHT = 48;

    private final Screen parent;
    private final WaypointRepository repository;
    private final Consumer<String> returnCallback;
    /**
     * Formats each snapshot's modification time in short style, using the default locale and the
     * system time zone.
     */
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
        .withLocale(Locale.getDefault())
        .withZone(ZoneId.systemDefault());

    /**
     * Replaced as a whole on each reload with an unmodifiable list and never changed in place.
     */
    private List<BackupEntry> backups = List.of();
    /**
     * Holds the slot number of the selected backup, or null. It is kept as a slot rather than a
     * list index so the selection can be matched again after a reload.
     */
    private Integer selectedSlot;
    /**
     * Slot armed by the first restore press. Any reload, row click or failed restore clears it, so
     * a confirmation never carries over.
     */
    private Integer pendingRestoreSlot;
    private int scrollIndex;
    private String status = "";
    private boolean statusError;
    /**
     * Set only by a successful restore and handed to returnCallback on close, so it stays empty
     * otherwise.
     */
    private String returnStatus = "";
    private String recoveryNotice = "";
    private Button restoreButton;
    /**
     * List bounds are computed in init and read by drawing, click handling and scroll handling.
     */
    private int listX;
    private int listY;
    private int listWidth;
    private int listBottom;
    private int visibleRows;

    public WaypointBackupScreen(Screen parent, WaypointRepository repository, Consumer<String> returnCallback) {
        super(Component.translatable("screen.studios307_cartographer.waypoint_backups"));
        this.parent = parent;
        this.repository = Objects.requireNonNull(repository, "repository");
        this.returnCallback = Objects.requireNonNull(returnCallback, "returnCallback");
        // Read once, before init runs, so that init can tell whether a notice line needs room
        // above the list.
        readRecoveryNotice();
    }

    @Override
    protected void init() {
        // The panel is the screen width minus 24, held between 220 and 620. For example, width 400
        // gives a 376 panel, listX (400-376)/2+12 = 24 and listWidth 352.
        int panelWidth = Math.max(220, Math.min(620, this.width - 24));
        listX = (this.width - panelWidth) / 2 + 12;
        listWidth = panelWidth - 24;
        // The extra 15 pixels leave room for the notice line drawn at y 42.
        listY = recoveryNotice.isBlank() ? 51 : 66;
        // The list is always at least one row tall, even on short screens. With height 300 and
        // listY 51, listBottom is 245 and (245-51)/48 gives 4 visible rows.
        listBottom = Math.max(listY + ROW_HEIGHT, this.height - 55);
        visibleRows = Math.max(1, (listBottom - listY) / ROW_HEIGHT);

        int gap = 6;
        // Fits three buttons separated by two 6-pixel gaps. With listWidth 352, each button is
        // (352-12)/3 = 113 wide.
        int buttonWidth = (listWidth - gap * 2) / 3;
        int buttonY = this.height - 31;
        this.addRenderableWidget(Button
            .builder(Component.translatable("screen.studios307_cartographer.waypoint_backups.refresh"),
                button -> reloadBackups(true))
            .bounds(listX, buttonY, buttonWidth, 22)
            .tooltip(Tooltip.create(Component.translatable(
                "screen.studios307_cartographer.waypoint_backups.refresh.tooltip")))
            .build());
        restoreButton = this.addRenderableWidget(Button
            .builder(Component.translatable("screen.studios307_cartographer.waypoint_backups.restore"),
                button -> restoreSelected())
            .bounds(listX + buttonWidth + gap, buttonY, buttonWidth, 22)
            .tooltip(Tooltip.create(Component.translatable(
                "screen.studios307_cartographer.waypoint_backups.restore.tooltip")))
            .build());
        // The back button takes the leftover width so the row ends exactly at the list's right
        // edge despite integer rounding. With 352 it starts 238 in and is 114 wide.
        this.addRenderableWidget(Button
            .builder(Component.translatable("screen.studios307_cartographer.waypoint_backups.back"),
                button -> onClose())
            .bounds(listX + (buttonWidth + gap) * 2, buttonY,
                listX + listWidth - (listX + (buttonWidth + gap) * 2), 22)
            .build());
        // Runs after restoreButton is assigned so updateRestoreButton can set its state. Passing
        // false keeps the status quiet unless the list turns out empty.
        reloadBackups(false);
    }

    private void readRecoveryNotice() {
        WaypointRepository.LoadReport report = repository.loadReport();
        // A corrupt file that was recovered takes precedence over a plain warning. The notice
        // names the preserved file, or a translated placeholder when no path is reported.
        if (report.status() == WaypointRepository.LoadStatus.RECOVERED_CORRUPT) {
            String fileName = report.recoveredFile()
                .map(path -> path.getFileName().toString())
                .orElse(Component.translatable(
                    "screen.studios307_cartographer.waypoint_backups.recovery_file_unknown").getString());
            recoveryNotice = Component.translatable(
                    "screen.studios307_cartographer.waypoint_backups.corrupt_preserved", fileName)
                .getString();
        } else if (report.warning() != null && !report.warning().isBlank()) {
            recoveryNotice = report.warning();
        }
    }

    private void reloadBackups(boolean userRequested) {
        // Kept so the same slot can be selected again if it is still present after the reload.
        Integer previousSelection = selectedSlot;
        pendingRestoreSlot = null;
        try {
            // A separate store built from the repository's identity and waypoint file only reads
            // backups for preview. Restores still go through the repository.
            WaypointStore previewStore = new WaypointStore(repository.identity(), repository.waypointFile());
            List<BackupEntry> loaded = new ArrayList<>();
            for (WaypointStore.BackupInfo info : repository.listBackups()) {
                // Catching per backup turns one unreadable snapshot into an invalid row instead of
                // failing the whole listing.
                try {
                    loaded.add(BackupEntry.valid(info, previewStore.readBackup(info.slot())));
                } catch (IOException | RuntimeException exception) {
                    loaded.add(BackupEntry.invalid(info, conciseFailure(exception)));
                }
            }
            backups = List.copyOf(loaded);
            selectedSlot = backups.stream()
                .filter(entry -> Objects.equals(entry.info().slot(), previousSelection))
                .findFirst()
                .map(entry -> entry.info().slot())
                .orElse(null);
            // Pulls the scroll position back when the list has shrunk. For example, 3 backups with
            // 4 visible rows clamps it to 0.
            scrollIndex = Math.clamp(scrollIndex, 0, Math.max(0, backups.size() - visibleRows));
            // An automatic reload leaves the current status alone unless there is nothing to show.
            if (userRequested) {
                status = Component.translatable(
                    "screen.studios307_cartographer.waypoint_backups.refreshed", backups.size()).getString();
                statusError = false;
            } else if (backups.isEmpty()) {
                status = Component.translatable("screen.studios307_cartographer.waypoint_backups.empty").getString();
                statusError = false;
            }
        } catch (IOException | RuntimeException exception) {
            // The listing itself failed, so both the list and the selection are dropped and the
            // error is shown in red.
            backups = List.of();
            selectedSlot = null;
            status = Component.translatable(
                "screen.studios307_cartographer.waypoint_backups.list_failed",
                conciseFailure(exception)).getString();
            statusError = true;
        }
        // Runs on both the success and failure paths so the button matches the current selection
        // and the cleared pending slot.
        updateRestoreButton();
    }

    private void restoreSelected() {
        BackupEntry selected = selected();
        // Does nothing without a valid selection; the button is also inactive in that case.
        if (selected == null || !selected.valid()) {
            return;
        }
        int slot = selected.info().slot();
        // The first press only arms the restore; a second press on the same slot performs it.
        if (!Objects.equals(pendingRestoreSlot, slot)) {
            pendingRestoreSlot = slot;
            status = Component.translatable(
                "screen.studios307_cartographer.waypoint_backups.confirm", slot).getString();
            statusError = false;
            updateRestoreButton();
            return;
        }
        try {
            // The repository returns the restored waypoints, and their count is used in the
            // message.
            List<Waypoint> restored = repository.restoreBackup(slot);
            returnStatus = Component.translatable(
                "screen.studios307_cartographer.waypoint_backups.restore_success", restored.size()).getString();
            status = returnStatus + "  "
                + Component.translatable("screen.studios307_cartographer.waypoint_backups.live_saved_as_backup")
                    .getString();
            statusError = false;
            // Cleared before the reload so that no row is selected afterwards and the restore
            // button goes inactive.
            selectedSlot = null;
            reloadBackupsAfterRestore();
        } catch (IOException | RuntimeException exception) {
            // Disarms the slot so that the next press only arms it again.
            pendingRestoreSlot = null;
            status = Component.translatable(
                "screen.studios307_cartographer.waypoint_backups.restore_failed",
                conciseFailure(exception)).getString();
            statusError = true;
            updateRestoreButton();
        }
    }

    /**
     * A plain reload can replace the status with the empty-list message, so the restore result is
     * saved and put back, unless the listing failed and its message must stay.
     */
    private void reloadBackupsAfterRestore() {
        String success = status;
        reloadBackups(false);
        if (!statusError) {
            status = success;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draws background layers first, then the rows, notice and status. super runs last so the
        // buttons appear on top.
        graphics.fill(0, 0, width, height, COLOR_VOID);
        graphics.fill(5, 5, width - 5, height - 5, COLOR_SLATE);
        graphics.outline(5, 5, width - 10, height - 10, COLOR_BRASS_DIM);

        graphics.fill(8, 8, width - 8, 35, COLOR_PANEL);
        graphics.horizontalLine(9, width - 10, 35, COLOR_BRASS);
        graphics.text(font, "ACME MAPWORKS", 16, 17, COLOR_BRASS);
        graphics.centeredText(font, title, width / 2, 17, COLOR_IVORY);
        if (!recoveryNotice.isBlank()) {
            // The notice is trimmed to the screen width minus 32, but the limit never drops below
            // 120 pixels.
            graphics.centeredText(font, trim(recoveryNotice, Math.max(120, width - 32)), width / 2, 42, COLOR_BRASS);
        }

        graphics.fill(listX, listY, listX + listWidth, listBottom, COLOR_PANEL);
        graphics.outline(listX, listY, listWidth, listBottom - listY, COLOR_BRASS_DIM);
        // Only rows in the scroll window are drawn, stopping early when the last page is only
        // partly filled.
        int end = Math.min(backups.size(), scrollIndex + visibleRows);
        for (int index = scrollIndex; index < end; index++) {
            int y = listY + (index - scrollIndex) * ROW_HEIGHT;
            drawBackup(graphics, backups.get(index), index, y, mouseX, mouseY);
        }

        if (backups.isEmpty()) {
            graphics.centeredText(font,
                Component.translatable("screen.studios307_cartographer.waypoint_backups.no_snapshots"),
                listX + listWidth / 2, listY + 20, COLOR_MUTED);
        }

        // Shown only when the list overflows. For example, scrollIndex 2 with 4 rows and 9 backups
        // shows "3-6 / 9" just above the list.
        if (backups.size() > visibleRows) {
            String page = (scrollIndex + 1) + "-" + Math.min(backups.size(), scrollIndex + visibleRows)
                + " / " + backups.size();
            graphics.text(font, page, listX + listWidth - font.width(page) - 5, listY - 11, COLOR_MUTED);
        }

        if (!status.isBlank()) {
            graphics.centeredText(font, trim(status, Math.max(120, width - 32)), width / 2, height - 45,
                statusError ? COLOR_RED : COLOR_TEAL);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawBackup(GuiGraphicsExtractor graphics, BackupEntry entry, int absoluteIndex, int y,
            int mouseX, int mouseY) {
        boolean selected = Objects.equals(selectedSlot, entry.info().slot());
        boolean hovered = mouseX >= listX && mouseX < listX + listWidth
            && mouseY >= y && mouseY < y + ROW_HEIGHT;
        // Selection wins over hover, and hover wins over the stripe. Stripes follow the absolute
        // index, so each entry keeps its shade while scrolling.
        int background = selected ? 0xFF2B3A40 : hovered ? COLOR_PANEL_ALT
            : (absoluteIndex & 1) == 0 ? COLOR_PANEL : COLOR_SLATE;
        graphics.fill(listX + 1, y + 1, listX + listWidth - 1, y + ROW_HEIGHT - 1, background);
        if (selected) {
            graphics.outline(listX + 1, y + 1, listWidth - 2, ROW_HEIGHT - 2, COLOR_BRASS);
        }

        String heading = Component.translatable(
                "screen.studios307_cartographer.waypoint_backups.snapshot",
                entry.info().slot(), timeFormatter.format(Instant.ofEpochMilli(
                    entry.info().modifiedAtEpochMillis()))).getString();
        // Leaves 86 pixels on the right for the validation label.
        graphics.text(font, trim(heading, listWidth - 86), listX + 9, y + 6, COLOR_IVORY);
        String validation = Component.translatable(entry.valid()
            ? "screen.studios307_cartographer.waypoint_backups.validated"
            : "screen.studios307_cartographer.waypoint_backups.invalid").getString();
        graphics.text(font, validation, listX + listWidth - font.width(validation) - 9, y + 6,
            entry.valid() ? COLOR_TEAL : COLOR_RED);

        if (entry.valid()) {
            String details = Component.translatable(
                    "screen.studios307_cartographer.waypoint_backups.details",
                    entry.waypoints().size(), entry.deathCount(), entry.dimensionCount(),
                    formatBytes(entry.info().sizeBytes())).getString();
            graphics.text(font, trim(details, listWidth - 18), listX + 9, y + 20, COLOR_MUTED);
            graphics.text(font, trim(entry.previewNames(), listWidth - 18), listX + 9, y + 34, COLOR_BRASS);
        } else {
            String problem = Component.translatable(
                "screen.studios307_cartographer.waypoint_backups.invalid_detail",
                entry.problem(), formatBytes(entry.info().sizeBytes())).getString();
            // An invalid row has one text line, placed lower than the valid row's first detail
            // line.
            graphics.text(font, trim(problem, listWidth - 18), listX + 9, y + 23, COLOR_RED);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only a left button click inside the list bounds can select a row.
        if (event.button() == 0 && event.x() >= listX && event.x() < listX + listWidth
                && event.y() >= listY && event.y() < listBottom) {
            // Turns the click's offset into a row below the current scroll position. Rows past the
            // end of the list or below the last drawn row are ignored.
            int index = scrollIndex + (int) ((event.y() - listY) / ROW_HEIGHT);
            // For example, with listY 51 and scrollIndex 2, a click at y 150 maps to 2 + 99/48 =
            // row 4.
            if (index >= 0 && index < Math.min(backups.size(), scrollIndex + visibleRows)) {
                BackupEntry entry = backups.get(index);
                selectedSlot = entry.info().slot();
                // A click disarms any pending confirmation, even on the slot that was already
                // armed.
                pendingRestoreSlot = null;
                status = entry.valid()
                    ? Component.translatable(
                        "screen.studios307_cartographer.waypoint_backups.preview_ready",
                        entry.waypoints().size()).getString()
                    : Component.translatable(
                        "screen.studios307_cartographer.waypoint_backups.preview_invalid",
                        entry.problem()).getString();
                statusError = !entry.valid();
                updateRestoreButton();
                return true;
            }
        }
        // Clicks outside the list fall through to super so the buttons still receive them.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (mouseX >= listX && mouseX < listX + listWidth && mouseY >= listY && mouseY < listBottom
                && verticalAmount != 0.0) {
            // A positive vertical amount moves one row toward the top. Each event moves exactly
            // one row whatever its size, clamped to the same bound as reloadBackups.
            scrollIndex = Math.clamp(scrollIndex + (verticalAmount > 0.0 ? -1 : 1), 0,
                Math.max(0, backups.size() - visibleRows));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void updateRestoreButton() {
        // Guards against calls made before init has created the button.
        if (restoreButton == null) {
            return;
        }
        BackupEntry selected = selected();
        restoreButton.active = selected != null && selected.valid();
        // The label reads as a confirmation only while the selected slot is the armed one.
        restoreButton.setMessage(Component.translatable(
            selectedSlot != null && Objects.equals(selectedSlot, pendingRestoreSlot)
                ? "screen.studios307_cartographer.waypoint_backups.confirm_button"
                : "screen.studios307_cartographer.waypoint_backups.restore"));
    }

    private BackupEntry selected() {
        if (selectedSlot == null) {
            return null;
        }
        // Looks the entry up by slot and returns null once that slot has disappeared after a
        // reload.
        return backups.stream()
            .filter(entry -> entry.info().slot() == selectedSlot)
            .findFirst()
            .orElse(null);
    }

    /**
     * Fitting text is returned unchanged.
     */
    private String trim(String value, int maximumWidth) {
        if (font.width(value) <= maximumWidth) {
            return value;
        }
        String suffix = "...";
        int end = value.length();
        // Drops one character at a time until the text plus "..." fits. If nothing fits, only
        // "..." is returned.
        while (end > 0 && font.width(value.substring(0, end) + suffix) > maximumWidth) {
            end--;
        }
        return value.substring(0, end) + suffix;
    }

    /**
     * A null or blank message falls back to the exception's simple class name.
     */
    private static String conciseFailure(Throwable failure) {
        String message = failure.getMessage();
        if (message == null || message.isBlank()) {
            return failure.getClass().getSimpleName();
        }
        String oneLine = message.replace('\n', ' ').replace('\r', ' ').trim();
        // Line breaks become spaces, and longer text is cut to 137 characters plus "...", which is
        // 140 in all.
        return oneLine.length() <= 140 ? oneLine : oneLine.substring(0, 137) + "...";
    }

    /**
     * Uses binary units with one decimal and Locale.ROOT so the separator is always a dot. For
     * example, 1536 gives "1.5 KB", 3145728 gives "3.0 MB", and values under 1024 stay exact.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        double kibibytes = bytes / 1024.0;
        if (kibibytes < 1024.0) {
            return String.format(Locale.ROOT, "%.1f KB", kibibytes);
        }
        return String.format(Locale.ROOT, "%.1f MB", kibibytes / 1024.0);
    }

    @Override
    public void onClose() {
        // The parent receives an empty string unless a restore succeeded while this screen was
        // open.
        returnCallback.accept(returnStatus);
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the backup list is open.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /**
     * Returns 0 after a failed listing, because that path empties the list.
     */
    public int backupCount() {
        return backups.size();
    }

    public Integer selectedSlot() {
        return selectedSlot;
    }

    /**
     * Pairs a backup's info with either its parsed waypoints or a problem text. An invalid entry
     * always has an empty waypoint list.
     */
    private record BackupEntry(
            WaypointStore.BackupInfo info,
            List<Waypoint> waypoints,
            String problem) {
        private BackupEntry {
            Objects.requireNonNull(info, "info");
            // List.copyOf keeps a row unaffected by later changes to the caller's list.
            waypoints = List.copyOf(Objects.requireNonNull(waypoints, "waypoints"));
            problem = Objects.requireNonNull(problem, "problem");
        }

        static BackupEntry valid(WaypointStore.BackupInfo info, List<Waypoint> waypoints) {
            return new BackupEntry(info, waypoints, "");
        }

        static BackupEntry invalid(WaypointStore.BackupInfo info, String problem) {
            return new BackupEntry(info, List.of(), problem);
        }

        /**
         * Validity depends only on the problem text being empty, so the valid factory passes "".
         */
        boolean valid() {
            return problem.isEmpty();
        }

        long deathCount() {
            return waypoints.stream().filter(Waypoint::isDeathPoint).count();
        }

        long dimensionCount() {
            // Counts distinct dimension ids across the snapshot's waypoints.
            return waypoints.stream().map(Waypoint::dimensionId).distinct().count();
        }

        String previewNames() {
            if (waypoints.isEmpty()) {
                return Component.translatable(
                    "screen.studios307_cartographer.waypoint_backups.preview_empty").getString();
            }
            // Joins the first three names with commas and counts the rest. For example, five
            // waypoints A to E give "A, B, C +2".
            String names = waypoints.stream().limit(3).map(Waypoint::name).reduce((left, right) -> left + ", " + right)
                .orElse("");
            if (waypoints.size() > 3) {
                names = names + " +" + (waypoints.size() - 3);
            }
            return Component.translatable(
                "screen.studios307_cartographer.waypoint_backups.preview_names", names).getString();
        }
    }
}
