/*
 * Builds an in-game screen that writes every waypoint to a timestamped JSON file in a fixed folder
 * under the game directory, and merges such a file back into a live repository. The path box and
 * the latest, preview and policy buttons all feed shared fields. preview holds the last dry run
 * from the transfer service, previewContext holds a fingerprint of the file and repository taken
 * around that dry run, and pendingImport marks an armed confirmation. Import needs a preview that
 * can apply, a matching fingerprint, and then two clicks. Editing the path or changing the policy
 * clears or reruns the preview. A successful import closes the screen and passes its status text
 * to the caller's callback.
 */
package com.sytaza.cartographer.client.screen;

import com.sytaza.cartographer.client.waypoint.WaypointRepository;
import com.sytaza.cartographer.client.waypoint.WaypointTransferService;
import com.sytaza.cartographer.client.waypoint.WaypointTransferService.MergePolicy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Client-side user interface for exporting and merging Cartographer JSON transfer files.
 */
public final class WaypointTransferScreen extends Screen {
    /**
     * Colors are ARGB values with a full 0xFF alpha byte. They are used for the backdrop, panels,
     * borders and status text.
     */
    private static final int COLOR_VOID = 0xFF080C0F;
    private static final int COLOR_SLATE = 0xFF151C21;
    private static final int COLOR_PANEL = 0xFF1C252B;
    private static final int COLOR_BRASS = 0xFFD6B56B;
    private static final int COLOR_BRASS_DIM = 0xFF806B40;
    private static final int COLOR_IVORY = 0xFFF2E7CB;
    private static final int COLOR_MUTED = 0xFF9FA7A6;
    private static final int COLOR_TEAL = 0xFF64D4CB;
    private static final int COLOR_RED = 0xFFFF695F;

    /**
     * Folder name resolved under the mod's directory in init. Both export and the Latest button
     * use it.
     */
    private static final String TRANSFER_DIRECTORY = "waypoint-transfers";
    /**
     * Second-resolution stamp with Locale.ROOT, so the digits don't change with the player's
     * locale. Two exports in the same second are kept apart by nextExportPath.
     */
    private static final DateTimeFormatter EXPORT_TIMESTAMP = DateTimeFormatter.ofPattern(
            "yyyyMMdd-HHmmss",
            Locale.ROOT
    );

    private final Screen parent;
    private final WaypointRepository repository;
    private final Consumer<String> returnCallback;
    private final WaypointTransferService transferService = new WaypointTransferService();

    /**
     * Set in init, so it is null until the screen is first laid out; latestExport checks for that.
     */
    private Path transferDirectory;
    /**
     * Kept across init calls, so a resize keeps the typed path. init only fills in a default when
     * it is blank.
     */
    private String pathText = "";
    private MergePolicy policy = MergePolicy.SKIP_EXISTING_UUID;
    /**
     * Last dry-run result. Null means there is nothing to show and import is disabled.
     */
    private WaypointTransferService.ImportPreview preview;
    /**
     * Fingerprint of source file, repository and policy that matched before and after the dry run.
     * It is null when something changed or no preview exists, which keeps the import button
     * inactive.
     */
    private PreviewContext previewContext;
    /**
     * True after the first import click; the second click performs the import. It is cleared
     * whenever the preview or policy changes.
     */
    private boolean pendingImport;
    private String status = "";
    private boolean statusError;
    /**
     * Non-blank only after a successful import; onClose passes it to returnCallback.
     */
    private String returnStatus = "";

    private EditBox pathBox;
    private Button policyButton;
    private Button importButton;
    private int panelX;
    private int panelWidth;
    private int previewY;
    /**
     * Layout values set in init and read during rendering. previewBottom bounds which preview
     * lines are drawn.
     */
    private int previewBottom;

    /**
     * Creates the transfer screen.
     *
     * @param parent    screen that should receive control when the user backs out
     * @param repository live repository used for preview and eventual import
     * @param returnCallback callback that receives a status message after
     *                       a successful import when the screen closes
     */
    public WaypointTransferScreen(
            Screen parent,
            WaypointRepository repository,
            Consumer<String> returnCallback
    ) {
        super(Component.translatable("screen.studios307_cartographer.waypoint_transfer"));
        this.parent = parent;
        this.repository = Objects.requireNonNull(repository, "repository");
        this.returnCallback = Objects.requireNonNull(returnCallback, "returnCallback");
    }

    @Override
    protected void init() {
        // Panel width is clamped between 220 and 700 pixels with a 12-pixel margin on each side.
        // For example, width 300 gives min(700, 276) = 276, while width 200 gives 176, which is
        // raised to 220 so the panel overflows rather than shrinking further.
        panelWidth = Math.max(220, Math.min(700, width - 24));
        panelX = (width - panelWidth) / 2;
        int innerX = panelX + 12;
        int innerWidth = panelWidth - 24;

        transferDirectory = minecraft.gameDirectory.toPath()
                .resolve("307-studios-cartographer")
                .resolve(TRANSFER_DIRECTORY)
                .toAbsolutePath()
                .normalize();
        // Only a blank path gets a default: the newest export if one exists, otherwise
        // waypoints-import.json in the transfer folder.
        if (pathText.isBlank()) {
            pathText = latestExport().orElseGet(() -> transferDirectory.resolve("waypoints-import.json"))
                    .toString();
        }

        addRenderableWidget(Button.builder(
                Component.translatable("screen.studios307_cartographer.waypoint_transfer.export_all"),
                button -> exportAll()
        ).bounds(innerX, 43, innerWidth, 22)
                .tooltip(Tooltip.create(Component.translatable(
                        "screen.studios307_cartographer.waypoint_transfer.export_all.tooltip",
                        transferDirectory.toString()
                )))
                .build());

        pathBox = new EditBox(
                font,
                innerX,
                81,
                innerWidth,
                20,
                Component.translatable("screen.studios307_cartographer.waypoint_transfer.import_path")
        );
        pathBox.setMaxLength(4096);
        pathBox.setValue(pathText);
        pathBox.setHint(Component.translatable(
                "screen.studios307_cartographer.waypoint_transfer.import_path.hint"
        ));
        // Any edit invalidates the preview, its fingerprint and any armed confirmation, so an
        // import always uses the file that was last previewed.
        pathBox.setResponder(value -> {
            pathText = value;
            clearPreview();
            status = "";
            statusError = false;
        });
        addRenderableWidget(pathBox);

        int gap = 6;
        // Three buttons share the row with two 6-pixel gaps, and the third takes whatever width
        // remains, so rounding slack goes to it. With innerWidth 253, (253 - 12) / 3 = 80, and the
        // policy button gets 253 - 172 = 81.
        int actionWidth = (innerWidth - gap * 2) / 3;
        addRenderableWidget(Button.builder(
                Component.translatable("screen.studios307_cartographer.waypoint_transfer.latest"),
                button -> chooseLatest()
        ).bounds(innerX, 108, actionWidth, 22)
                .tooltip(Tooltip.create(Component.translatable(
                        "screen.studios307_cartographer.waypoint_transfer.latest.tooltip"
                )))
                .build());
        addRenderableWidget(Button.builder(
                Component.translatable("screen.studios307_cartographer.waypoint_transfer.preview"),
                button -> previewImport()
        ).bounds(innerX + actionWidth + gap, 108, actionWidth, 22)
                .tooltip(Tooltip.create(Component.translatable(
                        "screen.studios307_cartographer.waypoint_transfer.preview.tooltip"
                )))
                .build());
        policyButton = addRenderableWidget(Button.builder(
                policyButtonLabel(),
                button -> cyclePolicy()
        ).bounds(
                innerX + (actionWidth + gap) * 2,
                108,
                innerX + innerWidth - (innerX + (actionWidth + gap) * 2),
                22
        ).tooltip(Tooltip.create(Component.translatable(
                "screen.studios307_cartographer.waypoint_transfer.policy.tooltip"
        ))).build());

        int footerGap = 8;
        // Two footer buttons split the row around an 8-pixel gap. As with the policy button, Back
        // takes the remaining width.
        int footerWidth = (innerWidth - footerGap) / 2;
        int footerY = height - 31;
        importButton = addRenderableWidget(Button.builder(
                importButtonLabel(),
                button -> importWaypoints()
        ).bounds(innerX, footerY, footerWidth, 22)
                .tooltip(Tooltip.create(Component.translatable(
                        "screen.studios307_cartographer.waypoint_transfer.import.tooltip"
                )))
                .build());
        addRenderableWidget(Button.builder(
                Component.translatable("screen.studios307_cartographer.waypoint_transfer.back"),
                button -> onClose()
        ).bounds(innerX + footerWidth + footerGap, footerY,
                innerX + innerWidth - (innerX + footerWidth + footerGap), 22).build());

        previewY = 137;
        // The preview box starts below the action row and ends 55 pixels above the bottom, but is
        // at least 38 pixels tall. For example, height 200 gives max(175, 145) = 175.
        previewBottom = Math.max(previewY + 38, height - 55);
        // Syncs the import button once all widgets exist, since updates run earlier return before
        // importButton is created.
        updateImportButton();
        setInitialFocus(pathBox);
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        // Background, border and header strip are drawn first, then the preview panel and status,
        // and super runs last so widgets paint on top.
        graphics.fill(0, 0, width, height, COLOR_VOID);
        graphics.fill(5, 5, width - 5, height - 5, COLOR_SLATE);
        graphics.outline(5, 5, width - 10, height - 10, COLOR_BRASS_DIM);
        graphics.fill(8, 8, width - 8, 35, COLOR_PANEL);
        graphics.horizontalLine(9, width - 10, 35, COLOR_BRASS);

        graphics.text(
                font,
                Component.translatable("screen.studios307_cartographer.brand"),
                16,
                17,
                COLOR_BRASS
        );
        graphics.centeredText(font, title, width / 2, 17, COLOR_IVORY);
        graphics.text(
                font,
                Component.translatable("screen.studios307_cartographer.waypoint_transfer.import_path"),
                panelX + 13,
                70,
                COLOR_MUTED
        );

        graphics.fill(panelX + 12, previewY, panelX + panelWidth - 12, previewBottom, COLOR_PANEL);
        graphics.outline(panelX + 12, previewY, panelWidth - 24, previewBottom - previewY, COLOR_BRASS_DIM);
        drawPreview(graphics);

        // Status colour is red for errors, brass while an import waits for confirmation, and teal
        // otherwise.
        if (!status.isBlank()) {
            graphics.centeredText(
                    font,
                    trim(status, Math.max(120, width - 32)),
                    width / 2,
                    height - 44,
                    statusError ? COLOR_RED : pendingImport ? COLOR_BRASS : COLOR_TEAL
            );
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws up to four 13-pixel rows inside the preview box: source and policy, entry counts,
     * predicted actions, then one detail row. The detail row shows the first error if there is
     * one, else the first conflict, else a clean notice, so errors take precedence.
     */
    private void drawPreview(GuiGraphicsExtractor graphics) {
        int x = panelX + 20;
        int available = panelWidth - 40;
        int y = previewY + 8;
        if (preview == null) {
            graphics.text(
                    font,
                    trim(Component.translatable(
                            "screen.studios307_cartographer.waypoint_transfer.no_preview"
                    ).getString(), available),
                    x,
                    y,
                    COLOR_MUTED
            );
            return;
        }

        line(graphics, Component.translatable(
                "screen.studios307_cartographer.waypoint_transfer.preview.source",
                preview.applicationName(),
                preview.applicationVersion(),
                policyName()
        ).getString(), x, y, available, COLOR_BRASS);
        y += 13;

        line(graphics, Component.translatable(
                "screen.studios307_cartographer.waypoint_transfer.preview.counts",
                preview.validEntries(),
                preview.totalEntries(),
                preview.userEntries(),
                preview.deathEntries(),
                preview.invalidEntries()
        ).getString(), x, y, available, preview.invalidEntries() == 0 ? COLOR_IVORY : COLOR_RED);
        y += 13;

        line(graphics, Component.translatable(
                "screen.studios307_cartographer.waypoint_transfer.preview.actions",
                preview.additions(),
                preview.replacements(),
                preview.skipped(),
                preview.duplicated(),
                preview.conflictCount(),
                preview.predictedDeathPrunes(),
                preview.predictedFinalCount()
        ).getString(), x, y, available, preview.canApply() ? COLOR_TEAL : COLOR_MUTED);
        y += 13;

        // Stops when the detail row would not fit above previewBottom; 9 pixels is the text height
        // that line also uses.
        if (y + 9 > previewBottom) {
            return;
        }
        if (!preview.errors().isEmpty()) {
            WaypointTransferService.ImportIssue issue = preview.errors().getFirst();
            // Document-level issues show a translated label. Entry issues show a one-based index,
            // so entryIndex 0 reads as entry 1.
            String location = issue.isDocumentIssue()
                    ? Component.translatable(
                            "screen.studios307_cartographer.waypoint_transfer.preview.document"
                    ).getString()
                    : Integer.toString(issue.entryIndex() + 1);
            line(graphics, Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.preview.error",
                    preview.errors().size(),
                    location,
                    issue.message()
            ).getString(), x, y, available, COLOR_RED);
            return;
        }
        if (!preview.conflicts().isEmpty()) {
            WaypointTransferService.ImportConflict conflict = preview.conflicts().getFirst();
            line(graphics, Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.preview.conflict",
                    preview.conflictCount(),
                    conflict.incomingName(),
                    conflict.existingName(),
                    policyName()
            ).getString(), x, y, available, COLOR_BRASS);
            return;
        }
        line(graphics, Component.translatable(
                "screen.studios307_cartographer.waypoint_transfer.preview.clean"
        ).getString(), x, y, available, COLOR_TEAL);
    }

    /**
     * Draws a trimmed row only if its 9-pixel height ends at or above previewBottom. Rows that
     * would overflow the box are dropped silently.
     */
    private void line(
            GuiGraphicsExtractor graphics,
            String value,
            int x,
            int y,
            int maximumWidth,
            int color
    ) {
        if (y + 9 <= previewBottom) {
            graphics.text(font, trim(value, maximumWidth), x, y, color);
        }
    }

    /**
     * Creates the transfer folder if needed, writes every waypoint to a fresh file, and puts that
     * file's path into the path box so it can be previewed right away. Status is assigned after
     * the path change, so clearing done by the path box's responder does not blank the success
     * message. Both I/O and runtime failures become a red one-line status.
     */
    private void exportAll() {
        try {
            Files.createDirectories(transferDirectory);
            Path target = nextExportPath();
            WaypointTransferService.ExportReport report = transferService.exportAll(target, repository);
            pathBox.setValue(report.target().toString());
            status = Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.export_success",
                    report.waypointCount(),
                    report.target().toString()
            ).getString();
            statusError = false;
        } catch (IOException | RuntimeException exception) {
            status = Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.export_failed",
                    conciseFailure(exception)
            ).getString();
            statusError = true;
        }
    }

    /**
     * Adds -2, -3 and so on until an unused name is found. If waypoints-<stamp>.json exists, the
     * result is waypoints-<stamp>-2.json, and if that exists too, -3.
     */
    private Path nextExportPath() {
        String stem = "waypoints-" + EXPORT_TIMESTAMP.format(LocalDateTime.now());
        Path target = transferDirectory.resolve(stem + ".json");
        int suffix = 2;
        while (Files.exists(target)) {
            target = transferDirectory.resolve(stem + "-" + suffix + ".json");
            suffix++;
        }
        return target;
    }

    /**
     * Shows the folder in a red status when there is no export. Otherwise it fills the path box,
     * which clears the old preview.
     */
    private void chooseLatest() {
        Optional<Path> latest = latestExport();
        if (latest.isEmpty()) {
            status = Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.no_exports",
                    transferDirectory.toString()
            ).getString();
            statusError = true;
            return;
        }
        pathBox.setValue(latest.orElseThrow().toString());
        status = Component.translatable(
                "screen.studios307_cartographer.waypoint_transfer.latest_selected",
                latest.orElseThrow().toString()
        ).getString();
        statusError = false;
    }

    /**
     * Returns the newest regular file ending in .json (case-insensitive) by modification time.
     * Ties fall back to the normalized path string, so the choice is deterministic. A missing
     * folder, or any failure while listing, gives empty.
     */
    private Optional<Path> latestExport() {
        if (transferDirectory == null || !Files.isDirectory(transferDirectory)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.list(transferDirectory)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .max(Comparator.<Path>comparingLong(WaypointTransferScreen::lastModifiedSafely)
                            .thenComparing(path -> path.toAbsolutePath().normalize().toString()));
        } catch (IOException | RuntimeException exception) {
            return Optional.empty();
        }
    }

    /**
     * Unreadable timestamps become Long.MIN_VALUE, so such files sort as oldest instead of
     * aborting the search.
     */
    private static long lastModifiedSafely(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException exception) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Runs a dry run and fingerprints the file, repository and policy before and after it. If the
     * two fingerprints differ, the file or waypoints changed meanwhile. The preview is then kept
     * for display, but previewContext stays null and import remains disabled.
     */
    private void previewImport() {
        clearPreview();
        Path source;
        try {
            source = resolvedPath();
        } catch (IllegalArgumentException exception) {
            status = Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.path_invalid"
            ).getString();
            statusError = true;
            return;
        }

        try {
            // capture throws if the file is missing or unreadable, which lands in the generic
            // failure branch below.
            PreviewContext before = PreviewContext.capture(source, repository, policy);
            preview = transferService.previewImport(source, repository, policy);
            PreviewContext after = PreviewContext.capture(source, repository, policy);
            previewContext = before.equals(after) ? after : null;
            if (previewContext == null) {
                status = Component.translatable(
                        "screen.studios307_cartographer.waypoint_transfer.preview_changed"
                ).getString();
                statusError = true;
                updateImportButton();
                return;
            }
            status = Component.translatable(
                    preview.canApply()
                            ? "screen.studios307_cartographer.waypoint_transfer.preview_ready"
                            : "screen.studios307_cartographer.waypoint_transfer.preview_blocked",
                    preview.validEntries(),
                    preview.conflictCount(),
                    preview.invalidEntries()
            ).getString();
            // A preview that cannot apply is also shown as an error, and updateImportButton below
            // keeps import disabled for it.
            statusError = !preview.canApply();
        } catch (WaypointTransferService.UnsupportedTransferVersionException exception) {
            status = Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.unsupported_version",
                    exception.version(),
                    exception.file().toString()
            ).getString();
            statusError = true;
        } catch (IOException | RuntimeException exception) {
            status = Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.preview_failed",
                    conciseFailure(exception)
            ).getString();
            statusError = true;
        }
        updateImportButton();
    }

    /**
     * Rotates skip, replace, duplicate, then back to skip. Counts depend on the policy, so an
     * existing preview is rerun and any confirmation given under the old policy is withdrawn.
     */
    private void cyclePolicy() {
        policy = switch (policy) {
            case SKIP_EXISTING_UUID -> MergePolicy.REPLACE_EXISTING;
            case REPLACE_EXISTING -> MergePolicy.DUPLICATE_WITH_NEW_ID;
            case DUPLICATE_WITH_NEW_ID -> MergePolicy.SKIP_EXISTING_UUID;
        };
        policyButton.setMessage(policyButtonLabel());
        pendingImport = false;
        if (preview != null) {
            previewImport();
        } else {
            updateImportButton();
        }
    }

    /**
     * Import needs a preview that can apply and an unchanged fingerprint. The first passing click
     * only arms confirmation and relabels the button; the second calls the service.
     */
    private void importWaypoints() {
        if (preview == null || !preview.canApply()) {
            return;
        }
        // If the file, repository or policy changed since the preview, the preview is refreshed.
        // The user must then confirm again from scratch, since previewImport clears pendingImport.
        if (!previewContextMatches()) {
            previewImport();
            status = Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.import_changed"
            ).getString();
            statusError = true;
            return;
        }
        if (!pendingImport) {
            pendingImport = true;
            status = Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.confirm",
                    preview.validEntries(),
                    policyName()
            ).getString();
            statusError = false;
            updateImportButton();
            return;
        }

        try {
            Path source = resolvedPath();
            WaypointTransferService.ImportResult result =
                    transferService.importFile(source, repository, policy);
            // The success count covers added, replaced and duplicated entries. Skipped and pruned
            // death entries are reported separately.
            int imported = result.additions() + result.replacements() + result.duplicated();
            returnStatus = Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.import_success",
                    imported,
                    result.skipped(),
                    result.prunedDeaths(),
                    result.source().toString()
            ).getString();
            // returnStatus is set before onClose so the callback receives it.
            onClose();
        } catch (WaypointTransferService.ImportValidationException exception) {
            preview = exception.preview();
            previewContext = null;
            pendingImport = false;
            status = Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.import_changed"
            ).getString();
            statusError = true;
            updateImportButton();
        } catch (IOException | RuntimeException exception) {
            pendingImport = false;
            status = Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.import_failed",
                    conciseFailure(exception)
            ).getString();
            statusError = true;
            updateImportButton();
        }
    }

    /**
     * Trims whitespace, strips one pair of surrounding double quotes, resolves a relative path
     * against the game directory, then normalizes. For example, a quoted exports/a.json becomes
     * <gameDir>/exports/a.json. A value that is empty after stripping is rejected.
     */
    private Path resolvedPath() {
        String value = pathText.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        if (value.isEmpty()) {
            throw new IllegalArgumentException("blank path");
        }
        try {
            Path parsed = Path.of(value);
            if (!parsed.isAbsolute()) {
                parsed = minecraft.gameDirectory.toPath().resolve(parsed);
            }
            return parsed.toAbsolutePath().normalize();
        } catch (InvalidPathException exception) {
            throw new IllegalArgumentException("invalid path", exception);
        }
    }

    /**
     * Resets all preview state together, so the import button can never stay active with a stale
     * fingerprint.
     */
    private void clearPreview() {
        preview = null;
        previewContext = null;
        pendingImport = false;
        updateImportButton();
    }

    /**
     * Recaptures the fingerprint with the current path and policy; a missing file or bad path
     * counts as a mismatch.
     */
    private boolean previewContextMatches() {
        if (previewContext == null) {
            return false;
        }
        try {
            return previewContext.equals(PreviewContext.capture(resolvedPath(), repository, policy));
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Returns when called before init has created the button. The button is active only when a
     * preview exists, can apply, and has a matching fingerprint.
     */
    private void updateImportButton() {
        if (importButton == null) {
            return;
        }
        importButton.active = preview != null && preview.canApply() && previewContext != null;
        importButton.setMessage(importButtonLabel());
    }

    private Component importButtonLabel() {
        return pendingImport
                ? Component.translatable(
                "screen.studios307_cartographer.waypoint_transfer.confirm_import"
        )
                : Component.translatable("screen.studios307_cartographer.waypoint_transfer.import");
    }

    private Component policyButtonLabel() {
        return switch (policy) {
            case SKIP_EXISTING_UUID -> Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.policy.skip.short"
            );
            case REPLACE_EXISTING -> Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.policy.replace.short"
            );
            case DUPLICATE_WITH_NEW_ID -> Component.translatable(
                    "screen.studios307_cartographer.waypoint_transfer.policy.duplicate.short"
            );
        };
    }

    /**
     * Full policy name used inside preview and status messages; policyButtonLabel gives the short
     * form for the button.
     */
    private String policyName() {
        return Component.translatable(switch (policy) {
            case SKIP_EXISTING_UUID -> "screen.studios307_cartographer.waypoint_transfer.policy.skip";
            case REPLACE_EXISTING -> "screen.studios307_cartographer.waypoint_transfer.policy.replace";
            case DUPLICATE_WITH_NEW_ID ->
                    "screen.studios307_cartographer.waypoint_transfer.policy.duplicate";
        }).getString();
    }

    /**
     * Drops characters from the end until the text plus "..." fits the pixel width. If nothing
     * fits, the result is "..." alone. Text that already fits is returned unchanged.
     */
    private String trim(String value, int maximumWidth) {
        if (font.width(value) <= maximumWidth) {
            return value;
        }
        String suffix = "...";
        int end = value.length();
        while (end > 0 && font.width(value.substring(0, end) + suffix) > maximumWidth) {
            end--;
        }
        return value.substring(0, end) + suffix;
    }

    /**
     * Falls back to the exception's simple class name when there is no message. Otherwise it
     * flattens line breaks and caps the text at 160 characters, so a 200-character message becomes
     * its first 157 characters plus "...".
     */
    private static String conciseFailure(Throwable failure) {
        String message = failure.getMessage();
        if (message == null || message.isBlank()) {
            return failure.getClass().getSimpleName();
        }
        String oneLine = message.replace('\n', ' ').replace('\r', ' ').trim();
        return oneLine.length() <= 160 ? oneLine : oneLine.substring(0, 157) + "...";
    }

    /**
     * Back and a finished import both come here. The callback fires only when returnStatus was set
     * by a successful import, then the parent screen is restored.
     */
    @Override
    public void onClose() {
        if (!returnStatus.isBlank()) {
            returnCallback.accept(returnStatus);
        }
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /**
     * Test-only view of the current preview.
     *
     * @return current preview, or {@code null}
     */
    public WaypointTransferService.ImportPreview previewForTest() {
        return preview;
    }

    /**
     * Test-only view of the path text that the import action will resolve.
     *
     * @return current path input
     */
    public String importPathForTest() {
        return pathText;
    }

    /**
     * Test-only view of the selected merge policy.
     *
     * @return currently selected merge policy
     */
    public MergePolicy mergePolicyForTest() {
        return policy;
    }

    /**
     * Snapshot compared by record equality: same normalized path, size, modification time,
     * repository list hash and policy. Any difference makes the preview stale.
     */
    private record PreviewContext(
            Path source,
            long fileSize,
            long modifiedAtEpochMillis,
            int repositoryHash,
            MergePolicy policy
    ) {
        private PreviewContext {
            // Normalizing here makes two captures of the same file equal even if their paths were
            // spelled differently.
            source = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
            Objects.requireNonNull(policy, "policy");
        }

        static PreviewContext capture(
                Path source,
                WaypointRepository repository,
                MergePolicy policy
        ) throws IOException {
            // Files.size and getLastModifiedTime throw IOException for a missing or unreadable
            // file, so capture fails rather than producing a fingerprint.
            Path file = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
            return new PreviewContext(
                    file,
                    Files.size(file),
                    Files.getLastModifiedTime(file).toMillis(),
                    repository.list().hashCode(),
                    policy
            );
        }
    }
}
