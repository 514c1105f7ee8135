/*
 * Scans a maps root without following links and sorts every regular file into one of three groups:
 * active terrain tiles, auxiliary files (temporary files, renamed corrupt files and style
 * markers), and other files. Audit, repair, disk-quota enforcement and stale-auxiliary cleanup
 * each start from one such scan. Before any file is probed, deleted or quarantined, its size,
 * modification time and file key are compared with the scan, and a file that changed is recorded
 * as a failure instead. Deletions record the owned directories above each removed file, and empty
 * ones are pruned deepest-first afterwards. Each pass polls a cancellation supplier and collects
 * per-file failures into a bounded list of short text entries.
 */
package com.sytaza.cartographer.client.map.cache;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Maintenance for the client terrain cache below a Cartographer maps root. */
public final class TerrainCacheMaintenance {
    /**
     * Lower bound for enforceDiskLimit, 1 << 20 = 1,048,576 bytes.
     */
    public static final long MINIMUM_DISK_LIMIT_BYTES = 1L << 20;
    /**
     * Upper bound for enforceDiskLimit, 64 << 30 = 68,719,476,736 bytes.
     */
    public static final long MAXIMUM_DISK_LIMIT_BYTES = 64L << 30;
    /**
     * Largest accepted per-scan entry bound; a scan that passes its bound stops with an
     * IOException instead of finishing partially.
     */
    public static final int MAXIMUM_VISITED_FILES = 1_000_000;
    /**
     * A 30-day age that callers can pass to deleteStaleAuxiliaryFiles.
     */
    public static final Duration DEFAULT_STALE_AUXILIARY_AGE = Duration.ofDays(30);

    /**
     * FailureCollector keeps at most one less than this in detail lines, so that a trailing
     * summary line still fits within 32 entries.
     */
    private static final int MAXIMUM_FAILURE_DETAILS = 32;
    /**
     * Tiles live at dimension/tiles-v1/r.X.Z/t.X.Z.ctile.
     */
    private static final String TILE_DIRECTORY = "tiles-v1";
    /**
     * Style markers live at dimension/style-v1/tiles/r.X.Z/t.X.Z.cfp.
     */
    private static final String STYLE_DIRECTORY = "style-v1";
    private static final String STYLE_TILES_DIRECTORY = "tiles";
    /**
     * Accepts any optionally signed digit run; isOwnedRegionDirectory adds the canonical-spelling
     * check where it matters.
     */
    private static final Pattern REGION_DIRECTORY = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)");
    private static final Pattern TILE_FILE = Pattern.compile("t\\.(-?\\d+)\\.(-?\\d+)\\.ctile");
    private static final Pattern STYLE_MARKER_FILE = Pattern.compile("t\\.(-?\\d+)\\.(-?\\d+)\\.cfp");
    /**
     * Matches a tile name followed by a corrupt-N or corrupt-N-M suffix; the coordinates are later
     * checked against the enclosing region directory.
     */
    private static final Pattern CORRUPT_FILE = Pattern.compile("t\\.(-?\\d+)\\.(-?\\d+)\\.ctile\\.corrupt-\\d+(?:-\\d+)?");
    /**
     * Tile temporary files carry no coordinates, so any one inside a canonical region directory
     * counts as auxiliary.
     */
    private static final Pattern TEMPORARY_FILE = Pattern.compile("\\.cartographer-tile-\\d+\\.tmp");
    private static final Pattern STYLE_TEMPORARY_FILE = Pattern.compile("\\.cartographer-style-\\d+\\.tmp");
    /**
     * Corrupt style files are either a renamed per-tile marker or a renamed legacy-baseline.cfp.
     */
    private static final Pattern STYLE_CORRUPT_FILE = Pattern.compile(
            "(?:t\\.-?\\d+\\.-?\\d+\\.cfp|legacy-baseline\\.cfp)\\.corrupt-\\d+(?:-\\d+)?");

    /**
     * Absolute and lexically normalized but not link-resolved; checkedDescendant compares against
     * this form, while realRoot from each scan is used for resolved paths.
     */
    private final Path mapsRoot;
    private final Clock clock;
    /**
     * Bounds the entries counted by a scan, and twice this value bounds the directories examined
     * by pruning.
     */
    private final int maximumVisitedEntries;

    /**
     * Uses the system UTC clock and the largest entry bound.
     */
    public TerrainCacheMaintenance(Path mapsRoot) {
        this(mapsRoot, Clock.systemUTC(), MAXIMUM_VISITED_FILES);
    }

    /**
     * The clock only affects the age cutoff in deleteStaleAuxiliaryFiles.
     */
    TerrainCacheMaintenance(Path mapsRoot, Clock clock) {
        this(mapsRoot, clock, MAXIMUM_VISITED_FILES);
    }

    /**
     * Rejects bounds outside 1 through MAXIMUM_VISITED_FILES; the maps root does not need to exist
     * yet.
     */
    TerrainCacheMaintenance(Path mapsRoot, Clock clock, int maximumVisitedEntries) {
        this.mapsRoot = Objects.requireNonNull(mapsRoot, "mapsRoot").toAbsolutePath().normalize();
        this.clock = Objects.requireNonNull(clock, "clock");
        if (maximumVisitedEntries < 1 || maximumVisitedEntries > MAXIMUM_VISITED_FILES) {
            throw new IllegalArgumentException("maximumVisitedEntries is outside the supported range");
        }
        this.maximumVisitedEntries = maximumVisitedEntries;
    }

    public Path mapsRoot() {
        return mapsRoot;
    }

    /**
     * Audit that is never cancelled.
     */
    public AuditReport audit() throws IOException {
        return audit(() -> false);
    }

    public AuditReport audit(BooleanSupplier cancelled) throws IOException {
        // Only scans: the deletion and quarantine fields are zero and failures are empty. A
        // missing root gives an all-zero report.
        return scan(Objects.requireNonNull(cancelled, "cancelled")).report(0L, 0L, 0L, 0L, List.of());
    }

    public RepairReport repair() throws IOException {
        return repair(() -> false);
    }

    /**
     * Classifies each active tile by its header and fully loads the current-format ones. Only
     * tiles that are invalid by header or by load are quarantined. Per-tile IOExceptions are
     * collected and the loop goes on, while cancellation or a path outside the root ends the whole
     * call without a report.
     */
    public RepairReport repair(BooleanSupplier cancelled) throws IOException {
        Objects.requireNonNull(cancelled, "cancelled");
        // Every later step works from this single scan; tiles created afterwards are not examined.
        Scan before = scan(cancelled);
        long valid = 0L;
        long futureVersions = 0L;
        long legacyVersions = 0L;
        long invalid = 0L;
        long quarantined = 0L;
        FailureCollector failures = new FailureCollector();
        // A missing root means nothing to repair, so all counters stay zero.
        if (before.realRoot == null) {
            return new RepairReport(before.report(0L, 0L, 0L, 0L, List.of()),
                    valid, futureVersions, legacyVersions, invalid, quarantined, List.of());
        }

        for (CacheFile candidate : before.activeTiles) {
            checkCancelled(cancelled);
            // Re-derives the dimension directory and key that the store needs from the path
            // recorded by the scan.
            Optional<TileLocation> location = tileLocation(candidate.path);
            if (location.isEmpty()) {
                continue;
            }
            TileLocation tile = location.orElseThrow();
            TerrainTileStore store = new TerrainTileStore(tile.dimensionDirectory());
            try {
                // Throws if the file was replaced, resized or touched since the scan, so the tile
                // is recorded as a failure and not probed.
                revalidateRegularFile(candidate, before.realRoot, "tile selected for repair");
                Optional<TerrainTileStore.HeaderProbe> optionalHeader = store.probeHeader(tile.key());
                // An empty probe leaves the tile out of every counter.
                if (optionalHeader.isEmpty()) {
                    continue;
                }
                TerrainTileStore.HeaderProbe header = optionalHeader.orElseThrow();
                switch (header.kind()) {
                    case FUTURE -> futureVersions++;
                    case LEGACY -> legacyVersions++;
                    // The tile is counted as invalid even when the quarantine does not happen.
                    case INVALID -> {
                        invalid++;
                        if (quarantineIfUnchanged(store, tile.key(), candidate, before.realRoot)) {
                            quarantined++;
                        }
                    }
                    // Only a successful full load counts as valid; an empty load result counts in
                    // no category.
                    case CURRENT -> {
                        try {
                            if (store.load(tile.key()).isPresent()) {
                                valid++;
                            }
                        } catch (TerrainTileStore.UnsupportedTileVersionException changedVersion) {
                            if (changedVersion.version() > 1) {
                                futureVersions++;
                            } else {
                                legacyVersions++;
                            }
                        } catch (TerrainTileStore.TileFormatException corrupt) {
                            invalid++;
                            if (quarantineIfUnchanged(store, tile.key(), candidate, before.realRoot)) {
                                quarantined++;
                            }
                        }
                    }
                }
            } catch (IOException failure) {
                failures.add(candidate.path, failure);
            }
        }

        // The embedded audit describes the cache before repair, not after quarantine.
        return new RepairReport(before.report(0L, 0L, 0L, 0L, List.of()),
                valid, futureVersions, legacyVersions, invalid, quarantined, failures.details());
    }

    /**
     * Quota enforcement with no protected dimensions and no cancellation.
     */
    public CleanupReport enforceDiskLimit(long maximumBytes) throws IOException {
        return enforceDiskLimit(maximumBytes, Set.of(), () -> false);
    }

    /**
     * Deletes current-format tiles, oldest first, until the estimated cache size is at or below
     * maximumBytes. Tiles under protected dimension directories and tiles in any other format are
     * never deleted. The returned remaining size comes from a second scan.
     */
    public CleanupReport enforceDiskLimit(long maximumBytes, Set<Path> protectedDimensionDirectories, BooleanSupplier cancelled)
            throws IOException {
        // Both limits are inclusive, so exactly 1 MiB or exactly 64 GiB is accepted.
        if (maximumBytes < MINIMUM_DISK_LIMIT_BYTES || maximumBytes > MAXIMUM_DISK_LIMIT_BYTES) {
            throw new IllegalArgumentException("maximumBytes must be between "
                    + MINIMUM_DISK_LIMIT_BYTES + " and " + MAXIMUM_DISK_LIMIT_BYTES);
        }
        Objects.requireNonNull(protectedDimensionDirectories, "protectedDimensionDirectories");
        Objects.requireNonNull(cancelled, "cancelled");
        Scan before = scan(cancelled);
        Set<Path> protectedDirectories = new HashSet<>();
        // Each protected path must lie lexically under mapsRoot, and if it exists it must be an
        // ordinary directory that resolves inside the root; otherwise IllegalArgumentException is
        // thrown before anything is deleted.
        for (Path supplied : protectedDimensionDirectories) {
            Path protectedPath = checkedDescendant(supplied, "protected dimension directory");
            validateExistingProtectedPath(protectedPath, before.realRoot);
            protectedDirectories.add(protectedPath);
        }

        long deletedTiles = 0L;
        long deletedBytes = 0L;
        long preservedFuture = 0L;
        long preservedLegacy = 0L;
        long preservedInvalid = 0L;
        // Starts from the size of every scanned regular file, including auxiliary and other files,
        // so deleting all eligible tiles can still leave the estimate above the limit.
        long estimatedRemainingBytes = before.totalBytes;
        FailureCollector failures = new FailureCollector();
        List<CacheFile> candidates = new ArrayList<>();
        // Only owned directories of files deleted by this call are eligible for empty-directory pruning.
        Set<Path> pruneCandidates = new HashSet<>();
        // With no root there are no candidates; the later scan reports 0 bytes, so the limit
        // counts as satisfied.
        if (before.realRoot != null) {
            for (CacheFile file : before.activeTiles) {
                checkCancelled(cancelled);
                Optional<TileLocation> location = tileLocation(file.path);
                // Protection is checked on the tile's dimension directory, so a protected parent
                // directory covers every dimension below it.
                if (location.isEmpty() || isProtected(location.orElseThrow().dimensionDirectory(), protectedDirectories)) {
                    continue;
                }
                TileLocation tile = location.orElseThrow();
                try {
                    revalidateRegularFile(file, before.realRoot, "tile selected for quota inspection");
                    Optional<TerrainTileStore.HeaderProbe> optionalHeader = new TerrainTileStore(tile.dimensionDirectory())
                            .probeHeader(tile.key());
                    if (optionalHeader.isEmpty()) {
                        continue;
                    }
                    // Only current-format tiles become deletion candidates; the other kinds are
                    // counted as preserved.
                    switch (optionalHeader.orElseThrow().kind()) {
                        case CURRENT -> candidates.add(file);
                        case FUTURE -> preservedFuture++;
                        case LEGACY -> preservedLegacy++;
                        case INVALID -> preservedInvalid++;
                    }
                } catch (IOException unreadable) {
                    // Unreadable tiles are preserved rather than deleted in response to an I/O fault.
                    preservedInvalid++;
                    failures.add(file.path, unreadable);
                }
            }
        }
        // Sorts oldest modification first, with ties broken by path string so the order is
        // repeatable. Example: a tile modified at time 3 is deleted before one modified at time 5.
        candidates.sort(Comparator.comparing(CacheFile::lastModified)
                .thenComparing(file -> file.path.toString()));
        for (CacheFile candidate : candidates) {
            // Checked before each deletion. Example: 5 MiB total with a 4 MiB limit stops after
            // the oldest 1.5 MiB tile, because 3.5 MiB is at or below the limit.
            if (estimatedRemainingBytes <= maximumBytes) {
                break;
            }
            checkCancelled(cancelled);
            Optional<TileLocation> location = tileLocation(candidate.path);
            // Does not normally trigger, because every active tile already passed tileLocation
            // during the scan.
            if (location.isEmpty()) {
                continue;
            }
            TileLocation tile = location.orElseThrow();
            try {
                revalidateRegularFile(candidate, before.realRoot, "tile selected for deletion");
                // Re-check the header and file identity right before deletion so a replaced tile is not deleted.
                Optional<TerrainTileStore.HeaderProbe> latest = new TerrainTileStore(tile.dimensionDirectory())
                        .probeHeader(tile.key());
                // A tile whose header is now non-current or missing is kept and reported instead
                // of deleted.
                if (latest.isEmpty() || latest.orElseThrow().kind() != TerrainTileStore.HeaderKind.CURRENT) {
                    failures.add(candidate.path, new IOException("tile changed format during quota enforcement"));
                    continue;
                }
                // A second identity check closes the gap opened by reading the header.
                revalidateRegularFile(candidate, before.realRoot, "tile selected for deletion");
                // If the file has already vanished, nothing is counted and no marker or directory
                // is touched.
                if (Files.deleteIfExists(candidate.path)) {
                    deletedTiles++;
                    deletedBytes = addExactBytes(deletedBytes, candidate.bytes);
                    // Clamped at zero so the estimate cannot go negative.
                    estimatedRemainingBytes = Math.max(0L, estimatedRemainingBytes - candidate.bytes);
                    addOwnedPruneDirectories(candidate.path, pruneCandidates);
                    // Only a style marker discovered by this scan can be removed with the
                    // active tile. A marker created by a concurrent writer may belong to a
                    // replacement tile and is retained.
                    Path marker = new TerrainTileStyleIndex(tile.dimensionDirectory()).markerFile(tile.key());
                    // Linear search over the auxiliary files recorded by the scan, done once per
                    // deleted tile.
                    Optional<CacheFile> markerCandidate = before.auxiliaryFiles.stream()
                            .filter(file -> file.path.equals(marker))
                            .findFirst();
                    if (markerCandidate.isPresent()) {
                        CacheFile style = markerCandidate.orElseThrow();
                        // If the marker changed, the resulting IOException is recorded under the
                        // tile's path, although the tile itself is already gone.
                        revalidateRegularFile(style, before.realRoot, "style marker associated with deleted tile");
                        if (Files.deleteIfExists(style.path)) {
                            // Marker bytes count toward deletedBytes and the estimate but not
                            // toward deletedTiles.
                            deletedBytes = addExactBytes(deletedBytes, style.bytes);
                            estimatedRemainingBytes = Math.max(0L, estimatedRemainingBytes - style.bytes);
                            addOwnedPruneDirectories(style.path, pruneCandidates);
                        }
                    }
                }
            } catch (IOException failure) {
                failures.add(candidate.path, failure);
            }
        }
        // Pruning failures join the same failure list; directories that were refilled or already
        // removed are left out silently.
        pruneOwnedDirectories(pruneCandidates, before.realRoot, cancelled, failures);

        // limitSatisfied and remainingBytes come from this new scan, so concurrent writes or
        // leftover non-tile files are reflected rather than the estimate.
        Scan after = scan(cancelled);
        return new CleanupReport(before.report(0L, 0L, 0L, 0L, List.of()),
                maximumBytes,
                after.totalBytes,
                deletedTiles,
                deletedBytes,
                preservedFuture,
                preservedLegacy,
                preservedInvalid,
                after.totalBytes <= maximumBytes,
                failures.details());
    }

    /**
     * Stale cleanup that is never cancelled.
     */
    public AuxiliaryCleanupReport deleteStaleAuxiliaryFiles(Duration age) throws IOException {
        return deleteStaleAuxiliaryFiles(age, () -> false);
    }

    /**
     * Deletes auxiliary files not modified after now minus age. A style marker is kept while its
     * tile still exists. Directories left empty by these deletions are pruned. No second scan is
     * made, so the report only has the before picture plus the deletion counts.
     */
    public AuxiliaryCleanupReport deleteStaleAuxiliaryFiles(Duration age, BooleanSupplier cancelled) throws IOException {
        Objects.requireNonNull(age, "age");
        Objects.requireNonNull(cancelled, "cancelled");
        // A zero age is allowed and makes every auxiliary file that is not future-dated eligible.
        if (age.isNegative()) {
            throw new IllegalArgumentException("age must not be negative");
        }
        Scan before = scan(cancelled);
        // Example: at day 40 with a 30-day age the cutoff is day 10.
        FileTime cutoff = FileTime.from(clock.instant().minus(age));
        long deletedFiles = 0L;
        long deletedBytes = 0L;
        FailureCollector failures = new FailureCollector();
        // Only owned directories of auxiliary files deleted by this call are pruning candidates.
        Set<Path> pruneCandidates = new HashSet<>();
        if (before.realRoot != null) {
            for (CacheFile candidate : before.auxiliaryFiles) {
                checkCancelled(cancelled);
                // Only files strictly newer than the cutoff are kept; a file modified exactly at
                // the cutoff is deleted.
                if (candidate.lastModified.compareTo(cutoff) > 0) {
                    continue;
                }
                try {
                    revalidateRegularFile(candidate, before.realRoot, "stale auxiliary file selected for deletion");
                    Optional<StyleMarkerLocation> marker = styleMarkerLocation(candidate.path);
                    if (marker.isPresent()) {
                        StyleMarkerLocation style = marker.orElseThrow();
                        Path tile = new TerrainTileStore(style.dimensionDirectory()).tileFile(style.key());
                        // Checked without following links, so even a link at the tile path keeps
                        // the marker.
                        if (Files.exists(tile, LinkOption.NOFOLLOW_LINKS)) {
                            continue;
                        }
                    } else if (auxiliaryRegionDirectory(candidate.path).isEmpty()
                            && styleAuxiliaryDirectory(candidate.path).isEmpty()) {
                        continue;
                    }
                    // Checked again because the tile-existence check above left time for the file
                    // to change.
                    revalidateRegularFile(candidate, before.realRoot, "stale auxiliary file selected for deletion");
                    if (Files.deleteIfExists(candidate.path)) {
                        deletedFiles++;
                        deletedBytes = addExactBytes(deletedBytes, candidate.bytes);
                        addOwnedPruneDirectories(candidate.path, pruneCandidates);
                    }
                } catch (IOException failure) {
                    failures.add(candidate.path, failure);
                }
            }
        }
        pruneOwnedDirectories(pruneCandidates, before.realRoot, cancelled, failures);
        return new AuxiliaryCleanupReport(before.report(0L, 0L, 0L, 0L, List.of()),
                deletedFiles, deletedBytes, failures.details());
    }

    /**
     * Walks the tree depth-first with an explicit stack. Links and special files are never
     * entered, and each directory is revalidated before and after it is opened. Every child is
     * counted against the entry bound, and regular files are recorded with size, time and file key
     * for later revalidation. Returns a scan with a null realRoot when the maps root does not
     * exist.
     */
    private Scan scan(BooleanSupplier cancelled) throws IOException {
        checkCancelled(cancelled);
        BasicFileAttributes rootAttributes;
        try {
            // Read without following links, so a maps root that is itself a symbolic link fails
            // the ordinary-directory check.
            rootAttributes = readAttributes(mapsRoot);
        } catch (NoSuchFileException missing) {
            // A missing root is not an error; callers treat a null realRoot as an empty cache.
            return new Scan(null);
        }
        if (!isOrdinaryDirectory(rootAttributes)) {
            throw new IOException("Cartographer maps root is not an ordinary directory: " + mapsRoot);
        }
        // Resolves any links above the root; every real path found during traversal must start
        // with this.
        Path realRoot = mapsRoot.toRealPath();
        Scan result = new Scan(realRoot);
        // The root counts as the first visited entry.
        result.visit(maximumVisitedEntries);
        ArrayDeque<DirectoryNode> pending = new ArrayDeque<>();
        pending.push(new DirectoryNode(mapsRoot, rootAttributes.fileKey(), realRoot));
        // Real-path identity prevents cycles while symbolic links, junctions, and other reparse
        // points remain outside the traversal and leave their targets untouched.
        Set<Path> visitedRealDirectories = new HashSet<>();
        while (!pending.isEmpty()) {
            checkCancelled(cancelled);
            DirectoryNode directory = pending.pop();
            // Confirms the directory is still ordinary, resolves to the same real path and has the
            // same file key as when it was pushed, so a swapped directory aborts the scan.
            revalidateDirectory(directory, realRoot, "cache directory selected for traversal");
            // Skips a directory whose real path was already listed, such as one reached twice by
            // hard-linked names.
            if (!visitedRealDirectories.add(directory.realPath)) {
                continue;
            }
            try (DirectoryStream<Path> children = Files.newDirectoryStream(directory.path)) {
                // Repeats the check after opening, so the open stream belongs to the directory
                // that was verified.
                revalidateDirectory(directory, realRoot, "cache directory opened for traversal");
                try {
                    for (Path child : children) {
                        checkCancelled(cancelled);
                        // Every child counts, including links and special entries that are skipped
                        // afterwards.
                        result.visit(maximumVisitedEntries);
                        Path checked = checkedDescendant(child, "cache entry");
                        BasicFileAttributes attributes;
                        try {
                            attributes = readAttributes(checked);
                        } catch (NoSuchFileException disappeared) {
                            continue;
                        }
                        // Links and special entries are neither followed nor counted as files or
                        // bytes.
                        if (attributes.isSymbolicLink() || attributes.isOther()) {
                            continue;
                        }
                        if (attributes.isDirectory()) {
                            // A directory resolving outside realRoot aborts the whole scan with an
                            // IOException.
                            Path real = checkedRealDescendant(checked, realRoot, "cache directory");
                            pending.push(new DirectoryNode(checked, attributes.fileKey(), real));
                        } else if (attributes.isRegularFile()) {
                            // Only the containment check matters here; the resolved path is not
                            // stored.
                            checkedRealDescendant(checked, realRoot, "cache file");
                            result.addFile(new CacheFile(checked, attributes.size(),
                                    attributes.lastModifiedTime(), attributes.fileKey()));
                        }
                    }
                } catch (DirectoryIteratorException iterationFailure) {
                    throw iterationFailure.getCause();
                }
            }
        }
        return result;
    }

    /**
     * Accepts only dimension/tiles-v1/r.X.Z/t.X.Z.ctile, where the region name must equal the one
     * computed from the parsed key. The path must also be exactly the one the store builds for
     * that key, so any other spelling of the same numbers is rejected.
     */
    private Optional<TileLocation> tileLocation(Path file) {
        Path normalized = checkedDescendant(file, "tile");
        Path name = normalized.getFileName();
        // A file name is null only for a root path.
        if (name == null) {
            return Optional.empty();
        }
        Matcher matcher = TILE_FILE.matcher(name.toString());
        if (!matcher.matches()) {
            return Optional.empty();
        }
        Path regionDirectory = normalized.getParent();
        Path tileDirectory = regionDirectory == null ? null : regionDirectory.getParent();
        Path dimensionDirectory = tileDirectory == null ? null : tileDirectory.getParent();
        if (tileDirectory == null || dimensionDirectory == null || regionDirectory.getFileName() == null
                || tileDirectory.getFileName() == null || !TILE_DIRECTORY.equals(tileDirectory.getFileName().toString())) {
            return Optional.empty();
        }
        try {
            // Coordinates too long for an int, such as t.99999999999.0.ctile, throw
            // NumberFormatException and are not treated as tiles.
            TerrainTileKey key = new TerrainTileKey(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
            String expectedRegion = "r." + key.regionX() + "." + key.regionZ();
            if (!expectedRegion.equals(regionDirectory.getFileName().toString())) {
                return Optional.empty();
            }
            TerrainTileStore store = new TerrainTileStore(dimensionDirectory);
            if (!store.tileFile(key).equals(normalized)) {
                return Optional.empty();
            }
            return Optional.of(new TileLocation(dimensionDirectory, key));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Returns the region directory for a tile temporary or corrupt file sitting directly in a
     * canonical region directory under tiles-v1. A corrupt file's coordinates must also map to
     * that region; temporary files need no key check.
     */
    private Optional<Path> auxiliaryRegionDirectory(Path file) {
        Path normalized = checkedDescendant(file, "auxiliary file");
        Path name = normalized.getFileName();
        Path region = normalized.getParent();
        if (name == null || region == null || !isOwnedRegionDirectory(region)) {
            return Optional.empty();
        }
        if (TEMPORARY_FILE.matcher(name.toString()).matches()) {
            return Optional.of(region);
        }
        Matcher corrupt = CORRUPT_FILE.matcher(name.toString());
        if (!corrupt.matches()) {
            return Optional.empty();
        }
        try {
            TerrainTileKey key = new TerrainTileKey(Integer.parseInt(corrupt.group(1)), Integer.parseInt(corrupt.group(2)));
            String expectedRegion = "r." + key.regionX() + "." + key.regionZ();
            return expectedRegion.equals(region.getFileName().toString()) ? Optional.of(region) : Optional.empty();
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Accepts only dimension/style-v1/tiles/r.X.Z/t.X.Z.cfp whose region matches the key and whose
     * path equals the one the style index builds for that key.
     */
    private Optional<StyleMarkerLocation> styleMarkerLocation(Path file) {
        Path normalized = checkedDescendant(file, "style marker");
        Path name = normalized.getFileName();
        if (name == null) {
            return Optional.empty();
        }
        Matcher matcher = STYLE_MARKER_FILE.matcher(name.toString());
        if (!matcher.matches()) {
            return Optional.empty();
        }
        Path regionDirectory = normalized.getParent();
        Path tilesDirectory = regionDirectory == null ? null : regionDirectory.getParent();
        Path styleDirectory = tilesDirectory == null ? null : tilesDirectory.getParent();
        Path dimensionDirectory = styleDirectory == null ? null : styleDirectory.getParent();
        // Each ancestor is derived from the previous one, so a non-null dimension directory means
        // every shorter ancestor is non-null too.
        if (dimensionDirectory == null || regionDirectory.getFileName() == null
                || tilesDirectory.getFileName() == null || styleDirectory.getFileName() == null
                || !STYLE_TILES_DIRECTORY.equals(tilesDirectory.getFileName().toString())
                || !STYLE_DIRECTORY.equals(styleDirectory.getFileName().toString())) {
            return Optional.empty();
        }
        try {
            TerrainTileKey key = new TerrainTileKey(
                    Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
            String expectedRegion = "r." + key.regionX() + "." + key.regionZ();
            if (!expectedRegion.equals(regionDirectory.getFileName().toString())) {
                return Optional.empty();
            }
            Path expected = new TerrainTileStyleIndex(dimensionDirectory).markerFile(key);
            return expected.equals(normalized)
                    ? Optional.of(new StyleMarkerLocation(dimensionDirectory, key))
                    : Optional.empty();
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Returns the containing directory for a style temporary or corrupt file directly inside
     * style-v1, style-v1/tiles, or a region directory under style-v1/tiles.
     */
    private Optional<Path> styleAuxiliaryDirectory(Path file) {
        Path normalized = checkedDescendant(file, "style auxiliary file");
        Path name = normalized.getFileName();
        Path parent = normalized.getParent();
        if (name == null || parent == null) {
            return Optional.empty();
        }
        String filename = name.toString();
        if (!STYLE_TEMPORARY_FILE.matcher(filename).matches()
                && !STYLE_CORRUPT_FILE.matcher(filename).matches()) {
            return Optional.empty();
        }
        return isOwnedStyleDirectory(parent) ? Optional.of(parent) : Optional.empty();
    }

    /**
     * Recognizes style-v1, style-v1/tiles and style-v1/tiles/r.X.Z. Region names here only need to
     * match the pattern, without the canonical-spelling check.
     */
    private static boolean isOwnedStyleDirectory(Path directory) {
        Path name = directory.getFileName();
        if (name == null) {
            return false;
        }
        if (STYLE_DIRECTORY.equals(name.toString())) {
            return true;
        }
        if (STYLE_TILES_DIRECTORY.equals(name.toString())) {
            Path parent = directory.getParent();
            return parent != null && parent.getFileName() != null
                    && STYLE_DIRECTORY.equals(parent.getFileName().toString());
        }
        Path tiles = directory.getParent();
        Path style = tiles == null ? null : tiles.getParent();
        return REGION_DIRECTORY.matcher(name.toString()).matches()
                && tiles != null && tiles.getFileName() != null
                && STYLE_TILES_DIRECTORY.equals(tiles.getFileName().toString())
                && style != null && style.getFileName() != null
                && STYLE_DIRECTORY.equals(style.getFileName().toString());
    }

    /**
     * True only for a directory directly under tiles-v1 whose name is the canonical spelling of
     * two parsable ints. Example: r.-0.5 parses to 0 and 5, rebuilds as r.0.5 and is rejected.
     */
    private static boolean isOwnedRegionDirectory(Path region) {
        Path tileDirectory = region.getParent();
        if (tileDirectory == null || region.getFileName() == null || tileDirectory.getFileName() == null
                || !TILE_DIRECTORY.equals(tileDirectory.getFileName().toString())) {
            return false;
        }
        Matcher matcher = REGION_DIRECTORY.matcher(region.getFileName().toString());
        if (!matcher.matches()) {
            return false;
        }
        try {
            int regionX = Integer.parseInt(matcher.group(1));
            int regionZ = Integer.parseInt(matcher.group(2));
            // Only canonical spellings count, excluding forms such as -0 or leading zeros.
            return ("r." + regionX + "." + regionZ).equals(region.getFileName().toString());
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Chooses the directory owning a deleted file: its parent for a tile or style marker, or the
     * classifier's directory for auxiliary files. It then adds that directory, its parent, and the
     * grandparent when that is named style-v1. Example: deleting dim/tiles-v1/r.0.0/t.0.0.ctile
     * adds r.0.0 and tiles-v1; deleting a marker adds r.0.0, tiles and style-v1. The parent added
     * may be a directory that is not owned, which pruneOwnedDirectories filters out by name.
     */
    private void addOwnedPruneDirectories(Path deletedFile, Set<Path> pruneCandidates) {
        Optional<Path> region = tileLocation(deletedFile).map(location -> deletedFile.getParent());
        if (region.isEmpty()) {
            region = auxiliaryRegionDirectory(deletedFile);
        }
        if (region.isEmpty()) {
            region = styleMarkerLocation(deletedFile).map(location -> deletedFile.getParent());
        }
        if (region.isEmpty()) {
            region = styleAuxiliaryDirectory(deletedFile);
        }
        if (region.isPresent()) {
            Path regionPath = region.orElseThrow();
            pruneCandidates.add(regionPath);
            Path tileDirectory = regionPath.getParent();
            if (tileDirectory != null) {
                pruneCandidates.add(tileDirectory);
                Path styleDirectory = tileDirectory.getParent();
                if (styleDirectory != null && styleDirectory.getFileName() != null
                        && STYLE_DIRECTORY.equals(styleDirectory.getFileName().toString())) {
                    pruneCandidates.add(styleDirectory);
                }
            }
        }
    }

    /**
     * Removes each candidate directory that is still an ordinary, owned directory inside the root
     * and is empty at the moment of deletion. Deepest paths go first, so a region removed earlier
     * can make its tiles-v1 parent empty later in the same pass. Races with other writers are
     * ignored, while other I/O errors become failures.
     */
    private void pruneOwnedDirectories(Set<Path> directories, Path realRoot, BooleanSupplier cancelled,
            FailureCollector failures) throws IOException {
        // A null realRoot means the scan found no root, so there is nothing to prune.
        if (directories.isEmpty() || realRoot == null) {
            return;
        }
        List<Path> ordered = directories.stream()
                // Deepest directories first, so emptied children let their parents be pruned too.
                .sorted(Comparator.comparingInt(Path::getNameCount).reversed()
                        .thenComparing(Path::toString))
                .toList();
        long visited = 0L;
        for (Path directory : ordered) {
            checkCancelled(cancelled);
            visited++;
            // Guards the loop with twice the scan bound; exceeding it ends the whole operation
            // with an IOException.
            if (visited > maximumVisitedEntries * 2L) {
                throw new IOException("Cartographer owned-directory pruning exceeded its bound");
            }
            // Directories whose names do not fit the cache layout, such as a dimension directory,
            // are never removed.
            if (!isOwnedPrunableDirectory(directory)) {
                continue;
            }
            try {
                BasicFileAttributes attributes = revalidateOrdinaryDirectory(
                        directory, realRoot, "owned cache directory selected for pruning");
                boolean empty;
                try (DirectoryStream<Path> children = Files.newDirectoryStream(directory)) {
                    // The stream is only trusted after confirming the opened directory still has
                    // the same file key and real path.
                    revalidateDirectory(new DirectoryNode(directory, attributes.fileKey(),
                            checkedRealDescendant(directory, realRoot, "owned cache directory")),
                            realRoot, "owned cache directory opened for pruning");
                    // Empty means the listing has no first entry.
                    empty = !children.iterator().hasNext();
                }
                if (!empty) {
                    continue;
                }
                // Identity is checked once more just before removal, because the directory could
                // have been swapped after the emptiness check.
                revalidateDirectory(new DirectoryNode(directory, attributes.fileKey(),
                        checkedRealDescendant(directory, realRoot, "owned cache directory")), realRoot,
                        "owned cache directory selected for deletion");
                Files.deleteIfExists(directory); // A directory refilled in the meantime is left intact.
            } catch (NoSuchFileException | DirectoryNotEmptyException concurrentLifecycleEffect) {
                // Another maintenance operation or the game already changed this directory; the
                // requested file deletion remained successful and the directory stays unchanged.
            } catch (DirectoryIteratorException iterationFailure) {
                failures.add(directory, iterationFailure.getCause());
            } catch (IOException failure) {
                failures.add(directory, failure);
            }
        }
    }

    /**
     * Any directory named tiles-v1 qualifies by name alone; region and style directories need
     * their full parent chain.
     */
    private static boolean isOwnedPrunableDirectory(Path directory) {
        Path name = directory.getFileName();
        if (name == null) {
            return false;
        }
        if (TILE_DIRECTORY.equals(name.toString())) {
            return true;
        }
        return isOwnedRegionDirectory(directory) || isOwnedStyleDirectory(directory);
    }

    /**
     * Path.startsWith compares whole name elements, so protecting /maps/dim covers /maps/dim/x but
     * not /maps/dim2.
     */
    private static boolean isProtected(Path directory, Set<Path> protectedDirectories) {
        for (Path protectedDirectory : protectedDirectories) {
            if (directory.startsWith(protectedDirectory)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the store reports a quarantine result for the key, after confirming
     * the file still matches the scan.
     */
    private boolean quarantineIfUnchanged(TerrainTileStore store, TerrainTileKey key, CacheFile candidate, Path realRoot)
            throws IOException {
        revalidateRegularFile(candidate, realRoot, "invalid tile selected for quarantine");
        return store.quarantine(key).isPresent();
    }

    /**
     * The file must still be an ordinary regular file resolving inside realRoot with the scanned
     * size, modification time and file key. When the file system gives no file key, both sides are
     * null and only size and time are compared.
     */
    private BasicFileAttributes revalidateRegularFile(CacheFile candidate, Path realRoot, String description)
            throws IOException {
        Path checked = checkedDescendant(candidate.path, description);
        BasicFileAttributes attributes = readAttributes(checked);
        if (!attributes.isRegularFile() || attributes.isSymbolicLink() || attributes.isOther()) {
            throw new IOException(description + " is no longer an ordinary file: " + checked);
        }
        checkedRealDescendant(checked, realRoot, description);
        if (attributes.size() != candidate.bytes
                || !attributes.lastModifiedTime().equals(candidate.lastModified)
                || !Objects.equals(attributes.fileKey(), candidate.fileKey)) {
            throw new IOException(description + " changed during maintenance: " + checked);
        }
        return attributes;
    }

    /**
     * Rejects links, special entries and non-directories, then requires the resolved path to stay
     * inside realRoot.
     */
    private BasicFileAttributes revalidateOrdinaryDirectory(Path directory, Path realRoot, String description)
            throws IOException {
        Path checked = checkedDescendant(directory, description);
        BasicFileAttributes attributes = readAttributes(checked);
        if (!isOrdinaryDirectory(attributes)) {
            throw new IOException(description + " is a link, reparse point, or non-directory: " + checked);
        }
        checkedRealDescendant(checked, realRoot, description);
        return attributes;
    }

    /**
     * Adds a check that the real path and file key still match those recorded when the node was
     * created.
     */
    private void revalidateDirectory(DirectoryNode directory, Path realRoot, String description) throws IOException {
        BasicFileAttributes attributes = revalidateOrdinaryDirectory(directory.path, realRoot, description);
        Path currentReal = checkedRealDescendant(directory.path, realRoot, description);
        if (!currentReal.equals(directory.realPath) || !Objects.equals(attributes.fileKey(), directory.fileKey)) {
            throw new IOException(description + " changed during maintenance: " + directory.path);
        }
    }

    /**
     * A protected path that does not exist yet is accepted and still protects by prefix. An
     * existing one must be an ordinary directory inside the root, and any failure becomes
     * IllegalArgumentException.
     */
    private void validateExistingProtectedPath(Path path, Path realRoot) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (realRoot == null) {
            throw new IllegalArgumentException("protected dimension directory exists without maps root");
        }
        try {
            revalidateOrdinaryDirectory(path, realRoot, "protected dimension directory");
        } catch (IOException failure) {
            throw new IllegalArgumentException("protected dimension directory is unsafe", failure);
        }
    }

    /**
     * Purely lexical: relative paths resolve against the working directory before comparison, and
     * the IllegalArgumentException thrown here is not caught by the per-file IOException handlers.
     */
    private Path checkedDescendant(Path path, String description) {
        Path normalized = Objects.requireNonNull(path, description).toAbsolutePath().normalize();
        if (!normalized.startsWith(mapsRoot)) {
            throw new IllegalArgumentException(description + " escaped the Cartographer maps root");
        }
        return normalized;
    }

    /**
     * Resolves links, so a missing path throws NoSuchFileException and a path leading outside
     * realRoot throws IOException.
     */
    private Path checkedRealDescendant(Path path, Path realRoot, String description) throws IOException {
        Path normalized = checkedDescendant(path, description);
        Path real = normalized.toRealPath();
        if (!real.startsWith(realRoot)) {
            throw new IOException(description + " resolves outside the Cartographer maps root: " + normalized);
        }
        return real;
    }

    /**
     * Links are reported as links rather than as their targets.
     */
    private static BasicFileAttributes readAttributes(Path path) throws IOException {
        return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    }

    private static boolean isOrdinaryDirectory(BasicFileAttributes attributes) {
        return attributes.isDirectory() && !attributes.isSymbolicLink() && !attributes.isOther();
    }

    /**
     * Turns long overflow into an IOException so it goes through the callers' I/O error handling.
     */
    private static long addExactBytes(long current, long added) throws IOException {
        try {
            return Math.addExact(current, added);
        } catch (ArithmeticException overflow) {
            throw new IOException("Cartographer cache byte count exceeded the supported range", overflow);
        }
    }

    /**
     * CancellationException is unchecked, so it passes every per-file catch and ends the operation
     * without a report; deletions already made remain.
     */
    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) {
            throw new CancellationException("Cartographer cache maintenance cancelled");
        }
    }

    /**
     * File state captured by the scan and compared again before any action on the file.
     */
    private record CacheFile(Path path, long bytes, FileTime lastModified, Object fileKey) {
    }

    /**
     * Identity recorded for a directory when it was queued, checked again before and after it is
     * opened.
     */
    private record DirectoryNode(Path path, Object fileKey, Path realPath) {
    }

    private record TileLocation(Path dimensionDirectory, TerrainTileKey key) {
    }

    private record StyleMarkerLocation(Path dimensionDirectory, TerrainTileKey key) {
    }

    /**
     * Counts every failure but keeps details only for the first 31. Each detail is the path
     * relative to mapsRoot plus the exception class name, without the exception message. Example:
     * 40 failures yield 31 details followed by "9 additional failures omitted".
     */
    private final class FailureCollector {
        private final List<String> details = new ArrayList<>();
        private long total;

        private void add(Path path, Exception failure) {
            total++;
            if (details.size() < MAXIMUM_FAILURE_DETAILS - 1) {
                Path normalized = path.toAbsolutePath().normalize();
                String display = normalized.startsWith(mapsRoot)
                        ? mapsRoot.relativize(normalized).toString()
                        : normalized.toString();
                // Relativizing the root itself gives an empty string, which is shown as ".".
                if (display.isEmpty()) {
                    display = ".";
                }
                details.add(display + ": " + failure.getClass().getSimpleName());
            }
        }

        private List<String> details() {
            List<String> result = new ArrayList<>(details);
            long omitted = total - details.size();
            if (omitted > 0L) {
                result.add(omitted + " additional failure" + (omitted == 1L ? "" : "s") + " omitted");
            }
            return List.copyOf(result);
        }
    }

    /**
     * Holds the results of one traversal; realRoot is null when the maps root does not exist.
     */
    private final class Scan {
        private final Path realRoot;
        private final List<CacheFile> activeTiles = new ArrayList<>();
        private final List<CacheFile> auxiliaryFiles = new ArrayList<>();
        private long visitedEntries;
        private long totalFiles;
        private long totalBytes;
        private long activeTileBytes;
        private long auxiliaryBytes;
        private long otherFiles;
        private long otherBytes;

        private Scan(Path realRoot) {
            this.realRoot = realRoot;
        }

        /**
         * Called once for the root and once for every directory child, whatever its type.
         */
        private void visit(int maximum) throws IOException {
            visitedEntries++;
            if (visitedEntries > maximum) {
                throw new IOException("Cartographer cache contains more than " + maximum
                        + " entries; maintenance stopped safely");
            }
        }

        /**
         * Checks for a tile first, then the three auxiliary forms, and counts anything else as
         * other; each file lands in exactly one group, and every byte total is overflow-checked.
         */
        private void addFile(CacheFile file) throws IOException {
            totalFiles++;
            totalBytes = addExactBytes(totalBytes, file.bytes);
            if (tileLocation(file.path).isPresent()) {
                activeTiles.add(file);
                activeTileBytes = addExactBytes(activeTileBytes, file.bytes);
            } else if (auxiliaryRegionDirectory(file.path).isPresent()
                    || styleMarkerLocation(file.path).isPresent()
                    || styleAuxiliaryDirectory(file.path).isPresent()) {
                auxiliaryFiles.add(file);
                auxiliaryBytes = addExactBytes(auxiliaryBytes, file.bytes);
            } else {
                otherFiles++;
                otherBytes = addExactBytes(otherBytes, file.bytes);
            }
        }

        /**
         * Every caller in this class passes zeros and an empty list, so the deletion and
         * quarantine fields stay zero.
         */
        private AuditReport report(long deletedTiles, long deletedBytes, long quarantinedTiles,
                long deletedAuxiliaryFiles, List<String> failures) {
            return new AuditReport(
                    visitedEntries, totalFiles, totalBytes,
                    activeTiles.size(), activeTileBytes,
                    auxiliaryFiles.size(), auxiliaryBytes,
                    otherFiles, otherBytes,
                    deletedTiles, deletedBytes, quarantinedTiles, deletedAuxiliaryFiles,
                    List.copyOf(failures));
        }
    }

    public record AuditReport(
            long visitedEntries,
            long totalFiles,
            long totalBytes,
            long activeTiles,
            long activeTileBytes,
            long auxiliaryFiles,
            long auxiliaryBytes,
            long otherFiles,
            long otherBytes,
            long deletedTiles,
            long deletedBytes,
            long quarantinedTiles,
            long deletedAuxiliaryFiles,
            List<String> failures) {
        /**
         * List.copyOf makes the list immutable and throws NullPointerException for a null list or
         * null element.
         */
        public AuditReport {
            failures = List.copyOf(failures);
        }
    }

    public record RepairReport(
            AuditReport before,
            long validTiles,
            long preservedFutureVersionTiles,
            long preservedLegacyVersionTiles,
            long invalidTiles,
            long quarantinedTiles,
            List<String> failures) {
        public RepairReport {
            failures = List.copyOf(failures);
        }
    }

    public record CleanupReport(
            AuditReport before,
            long diskLimitBytes,
            long remainingBytes,
            long deletedTiles,
            long deletedBytes,
            long preservedFutureVersionTiles,
            long preservedLegacyVersionTiles,
            long preservedInvalidTiles,
            boolean limitSatisfied,
            List<String> failures) {
        public CleanupReport {
            failures = List.copyOf(failures);
        }

        /**
         * Sum of the three preserved counters, the tiles quota enforcement refused to delete
         * because they were not in the current format.
         */
        public long preservedNonCurrentTiles() {
            return preservedFutureVersionTiles + preservedLegacyVersionTiles + preservedInvalidTiles;
        }
    }

    public record AuxiliaryCleanupReport(
            AuditReport before,
            long deletedFiles,
            long deletedBytes,
            List<String> failures) {
        public AuxiliaryCleanupReport {
            failures = List.copyOf(failures);
        }
    }
}
