/*
 * Keeps one world's waypoints in memory, keyed by UUID in insertion order, and writes the whole
 * collection through a WaypointStore on every change. Opening loads the stored document: a missing
 * one gives an empty collection, an invalid one is quarantined and replaced by an empty
 * collection, and an unsupported version is rethrown. Each mutating method builds a changed copy
 * of the map, saves it, and only then swaps it into the field, so a failed save leaves the
 * in-memory state as it was. Timestamps come from an injectable clock and are forced to move
 * forward. Public reads and writes synchronize on the repository instance.
 */
package com.sytaza.cartographer.client.waypoint;

import com.sytaza.cartographer.client.map.cache.MapWorldIdentity;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Waypoint repository for one world that saves every change to its store immediately.
 */
public final class WaypointRepository {
    public static final int DEFAULT_DEATH_HISTORY_LIMIT = 10;
    /**
     * Upper bound checked by validateDeathHistoryLimit; accepted limits are 1 to 100 inclusive.
     */
    public static final int MAX_DEATH_HISTORY_LIMIT = 100;
    public static final int DEFAULT_WAYPOINT_COLOR = 0x2EB8B8;
    public static final int DEFAULT_DEATH_COLOR = 0xD84A4A;
    public static final String DEFAULT_WAYPOINT_ICON = "pin";
    public static final String DEFAULT_DEATH_ICON = "death";
    public static final String DEATH_GROUP = "Deaths";

    /**
     * Most recently updated first; equal timestamps fall back to ascending UUID string so the
     * order is deterministic, e.g. updated 2000 lists before 1000.
     */
    private static final Comparator<Waypoint> DISPLAY_ORDER = Comparator
            .comparingLong(Waypoint::updatedAtEpochMillis).reversed()
            .thenComparing(value -> value.id().toString());
    /**
     * Newest death first, by creation time rather than last update, with the same UUID-string
     * tie-break.
     */
    private static final Comparator<Waypoint> DEATH_ORDER = Comparator
            .comparingLong(Waypoint::createdAtEpochMillis).reversed()
            .thenComparing(value -> value.id().toString());

    private final MapWorldIdentity identity;
    private final WaypointStore store;
    private final int deathHistoryLimit;
    private final Clock clock;
    private final Supplier<UUID> uuidSource;

    /**
     * Outcome of opening; replaced only inside open when pruning removed death points.
     */
    private LoadReport loadReport;
    /**
     * Current committed collection; it is replaced wholesale and never edited in place, since
     * every change works on a copy.
     */
    private LinkedHashMap<UUID, Waypoint> waypoints;

    /**
     * Uses the default history limit of 10.
     */
    public static WaypointRepository open(
            Path mapsRoot,
            MapWorldIdentity identity
    ) throws IOException {
        return open(mapsRoot, identity, DEFAULT_DEATH_HISTORY_LIMIT);
    }

    /**
     * Production wiring: the store is resolved for this world, with the UTC system clock and
     * random UUIDs.
     */
    public static WaypointRepository open(
            Path mapsRoot,
            MapWorldIdentity identity,
            int deathHistoryLimit
    ) throws IOException {
        return open(
                WaypointStore.forIdentity(mapsRoot, identity),
                identity,
                deathHistoryLimit,
                Clock.systemUTC(),
                UUID::randomUUID
        );
    }

    /**
     * The limit is validated before store.load, so a bad limit fails without touching the disk.
     */
    static WaypointRepository open(
            WaypointStore store,
            MapWorldIdentity identity,
            int deathHistoryLimit,
            Clock clock,
            Supplier<UUID> uuidSource
    ) throws IOException {
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(identity, "identity");
        validateDeathHistoryLimit(deathHistoryLimit);

        LinkedHashMap<UUID, Waypoint> loaded = new LinkedHashMap<>();
        LoadReport initialReport;
        try {
            Optional<List<Waypoint>> document = store.load();
            if (document.isEmpty()) {
                initialReport = new LoadReport(LoadStatus.MISSING, Optional.empty(), null);
            } else {
                // If the document repeats an id, the later entry replaces the earlier one but
                // keeps the first one's position in the map.
                for (Waypoint waypoint : document.orElseThrow()) {
                    loaded.put(waypoint.id(), waypoint);
                }
                initialReport = new LoadReport(LoadStatus.LOADED, Optional.empty(), null);
            }
        } catch (WaypointStore.UnsupportedWaypointVersionException exception) {
            // An unsupported version reaches the caller without quarantining the file or opening a
            // repository.
            throw exception;
        } catch (WaypointStore.WaypointDocumentException exception) {
            // The collection stays empty; recoveryFile may be empty if the store reports no
            // preserved copy.
            Optional<Path> recoveryFile = store.quarantine();
            initialReport = new LoadReport(
                    LoadStatus.RECOVERED_CORRUPT,
                    recoveryFile,
                    "An invalid waypoint document was preserved and a fresh collection was opened: "
                            + exception.getMessage()
            );
        }

        // Built from the unpruned map first because pruneDeathHistory is an instance method that
        // reads deathHistoryLimit.
        WaypointRepository repository = new WaypointRepository(
                identity,
                store,
                deathHistoryLimit,
                clock,
                uuidSource,
                loaded,
                initialReport
        );

        // Pruning is durable
        LinkedHashMap<UUID, Waypoint> pruned = new LinkedHashMap<>(loaded);
        // Pruning works on a copy; the field and report change only after the save succeeds, and a
        // failed save makes open throw. Example: limit 10 and 13 stored deaths remove the 3 oldest
        // and report LOADED_AND_PRUNED. Missing and corrupt loads leave an empty map, so they are
        // never pruned.
        if (repository.pruneDeathHistory(pruned)) {
            store.save(pruned.values());
            repository.waypoints = pruned;
            repository.replaceLoadReport(new LoadReport(
                    LoadStatus.LOADED_AND_PRUNED,
                    Optional.empty(),
                    "Older death points beyond the configured history limit were removed."
            ));
        }
        return repository;
    }

    /**
     * The limit is not checked here; open validates it first.
     */
    private WaypointRepository(
            MapWorldIdentity identity,
            WaypointStore store,
            int deathHistoryLimit,
            Clock clock,
            Supplier<UUID> uuidSource,
            LinkedHashMap<UUID, Waypoint> waypoints,
            LoadReport loadReport
    ) {
        this.identity = Objects.requireNonNull(identity, "identity");
        this.store = Objects.requireNonNull(store, "store");
        this.deathHistoryLimit = deathHistoryLimit;
        this.clock = Objects.requireNonNull(clock, "clock");
        this.uuidSource = Objects.requireNonNull(uuidSource, "uuidSource");
        this.waypoints = Objects.requireNonNull(waypoints, "waypoints");
        this.loadReport = Objects.requireNonNull(loadReport, "loadReport");
    }

    private void replaceLoadReport(LoadReport replacement) {
        this.loadReport = Objects.requireNonNull(replacement, "replacement");
    }

    public MapWorldIdentity identity() {
        return identity;
    }

    public Path waypointFile() {
        return store.waypointFile();
    }

    public int deathHistoryLimit() {
        return deathHistoryLimit;
    }

    public LoadReport loadReport() {
        return loadReport;
    }

    /**
     * Capacity is checked before an id or timestamp is drawn. The timestamp is floored on the
     * newest update across the whole collection, so the new waypoint sorts first in display order;
     * created and updated times are equal.
     */
    public synchronized Waypoint create(WaypointEdit edit) throws IOException {
        Objects.requireNonNull(edit, "edit");
        ensureCapacityForOneMore();
        long timestamp = nextTimestamp(latestTimestamp());
        Waypoint waypoint = new Waypoint(
                nextUniqueId(), Waypoint.Kind.USER, edit.name(), edit.group(), edit.description(),
                edit.colorRgb(), edit.icon(), edit.x(), edit.y(), edit.z(),
                edit.dimensionId(), edit.visible(), edit.global(), timestamp, timestamp
        );
        // Copy, add and commit: if the save throws, the waypoint is not kept.
        LinkedHashMap<UUID, Waypoint> next = copy();
        next.put(waypoint.id(), waypoint);
        commit(next);
        return waypoint;
    }

    /**
     * An unknown id returns empty without saving.
     */
    public synchronized Optional<Waypoint> update(
            UUID id,
            WaypointEdit edit
    ) throws IOException {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(edit, "edit");
        Waypoint current = waypoints.get(id);
        if (current == null) {
            return Optional.empty();
        }

        // The floor is this waypoint's own last update, e.g. updated 1000 with the clock reading
        // 900 gives 1001.
        Waypoint updated = current.apply(edit, nextTimestamp(current.updatedAtEpochMillis()));
        LinkedHashMap<UUID, Waypoint> next = copy();
        next.put(id, updated);
        commit(next);
        return Optional.of(updated);
    }

    /**
     * Returns false without writing when the id is absent.
     */
    public synchronized boolean delete(UUID id) throws IOException {
        Objects.requireNonNull(id, "id");
        if (!waypoints.containsKey(id)) {
            return false;
        }
        LinkedHashMap<UUID, Waypoint> next = copy();
        next.remove(id);
        commit(next);
        return true;
    }

    public synchronized Optional<Waypoint> toggleVisibility(UUID id) throws IOException {
        Objects.requireNonNull(id, "id");
        Waypoint current = waypoints.get(id);
        if (current == null) {
            return Optional.empty();
        }
        // Calls into setVisibility under the same lock, which is allowed because Java monitors are
        // reentrant.
        return setVisibility(id, !current.visible());
    }

    public synchronized Optional<Waypoint> setVisibility(
            UUID id,
            boolean visible
    ) throws IOException {
        Objects.requireNonNull(id, "id");
        Waypoint current = waypoints.get(id);
        if (current == null) {
            return Optional.empty();
        }
        // Already in the requested state: returned as is, with no save and no timestamp change.
        if (current.visible() == visible) {
            return Optional.of(current);
        }

        Waypoint updated = current.withVisible(
                visible,
                nextTimestamp(current.updatedAtEpochMillis())
        );
        LinkedHashMap<UUID, Waypoint> next = copy();
        next.put(id, updated);
        commit(next);
        return Optional.of(updated);
    }

    public synchronized Optional<Waypoint> find(UUID id) {
        return Optional.ofNullable(waypoints.get(Objects.requireNonNull(id, "id")));
    }

    public synchronized List<Waypoint> list() {
        // Returns an unmodifiable snapshot, so callers never see later changes.
        return sorted(waypoints.values(), DISPLAY_ORDER);
    }

    public synchronized List<Waypoint> list(Waypoint.Kind kind) {
        Objects.requireNonNull(kind, "kind");
        return waypoints.values().stream()
                .filter(value -> value.kind() == kind)
                .sorted(DISPLAY_ORDER)
                .toList();
    }

    public synchronized List<Waypoint> listForDimension(
            String dimensionId,
            boolean visibleOnly
    ) {
        // The dimension goes through Waypoint.validateDimension, and stored dimensions must equal
        // its result exactly.
        String dimension = Waypoint.validateDimension(dimensionId);
        return waypoints.values().stream()
                .filter(value -> value.dimensionId().equals(dimension))
                .filter(value -> !visibleOnly || value.visible())
                .sorted(DISPLAY_ORDER)
                .toList();
    }

    public synchronized List<Waypoint> listForGroup(
            String group,
            boolean visibleOnly
    ) {
        // Group matching ignores case using the root locale, e.g. "Base" matches "BASE".
        String normalized = Waypoint.validateGroup(group).toLowerCase(Locale.ROOT);
        return waypoints.values().stream()
                .filter(value -> value.group().toLowerCase(Locale.ROOT).equals(normalized))
                .filter(value -> !visibleOnly || value.visible())
                .sorted(DISPLAY_ORDER)
                .toList();
    }

    public synchronized Waypoint recordDeath(
            double x,
            double y,
            double z,
            String dimensionId
    ) throws IOException {
        // The name embeds the ISO instant, e.g. timestamp 0 yields "Death - 1970-01-01T00:00:00Z".
        // Deaths are always visible and global.
        long timestamp = nextTimestamp(latestTimestamp());
        Waypoint death = new Waypoint(
                nextUniqueId(), Waypoint.Kind.DEATH, deathPointName(timestamp), DEATH_GROUP, "",
                DEFAULT_DEATH_COLOR, DEFAULT_DEATH_ICON, x, y, z, dimensionId,
                true, true, timestamp, timestamp
        );
        LinkedHashMap<UUID, Waypoint> next = copy();
        next.put(death.id(), death);
        // Pruning runs before the capacity check, so dropping the oldest death can make room: at
        // capacity with deaths at the limit, adding one removes one and the size stays within
        // bounds.
        pruneDeathHistory(next);
        if (next.size() > WaypointCodec.MAX_WAYPOINTS) {
            throw new IllegalStateException("waypoint collection has reached its bounded capacity");
        }
        commit(next);
        return death;
    }

    /**
     * Newest death first.
     */
    public synchronized List<Waypoint> deathHistory() {
        return waypoints.values().stream()
                .filter(Waypoint::isDeathPoint)
                .sorted(DEATH_ORDER)
                .toList();
    }

    /**
     * Returns how many deaths were removed; when there are none, nothing is saved.
     */
    public synchronized int clearDeathHistory() throws IOException {
        LinkedHashMap<UUID, Waypoint> next = copy();
        int before = next.size();
        next.values().removeIf(Waypoint::isDeathPoint);
        int removed = before - next.size();
        if (removed > 0) {
            commit(next);
        }
        return removed;
    }

    public synchronized List<WaypointStore.BackupInfo> listBackups() throws IOException {
        // Delegates to the store without touching the in-memory collection.
        return store.listBackups();
    }

    /** Restores a waypoint backup into this world immediately. Existing points are replaced. */
    public synchronized List<Waypoint> restoreBackup(int slot) throws IOException {
        List<Waypoint> restored = store.readBackup(slot);
        LinkedHashMap<UUID, Waypoint> next = new LinkedHashMap<>();
        for (Waypoint waypoint : restored) {
            // Repeated ids in the backup collapse to the last one, keeping the first one's
            // position.
            next.put(waypoint.id(), waypoint);
        }
        // The backup is trimmed to this repository's history limit before it is saved.
        pruneDeathHistory(next);
        // Saved before assignment, in the same order as commit.
        store.save(next.values());
        waypoints = next;
        return list();
    }

    /**
     * Returns empty for an unknown id or a non-death point. The id and creation time are kept; all
     * other fields come from the edit and the kind becomes USER.
     */
    public synchronized Optional<Waypoint> promoteDeath(
            UUID id,
            WaypointEdit edit
    ) throws IOException {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(edit, "edit");
        Waypoint current = waypoints.get(id);
        if (current == null || !current.isDeathPoint()) {
            return Optional.empty();
        }
        Waypoint promoted = new Waypoint(
                current.id(), Waypoint.Kind.USER, edit.name(), edit.group(), edit.description(),
                edit.colorRgb(), edit.icon(), edit.x(), edit.y(), edit.z(),
                edit.dimensionId(), edit.visible(), edit.global(),
                current.createdAtEpochMillis(), nextTimestamp(current.updatedAtEpochMillis())
        );
        LinkedHashMap<UUID, Waypoint> next = copy();
        next.put(id, promoted);
        commit(next);
        return Optional.of(promoted);
    }

    /**
     * Replaces the entire collection, rejecting duplicate ids and snapshots that exceed
     * the capacity or the death-history limit.
     */
    synchronized void replaceAllForTransfer(
            Collection<Waypoint> replacements
    ) throws IOException {
        Objects.requireNonNull(replacements, "replacements");
        // Size is checked before any map is built.
        if (replacements.size() > WaypointCodec.MAX_WAYPOINTS) {
            throw new IllegalArgumentException("waypoint count exceeds 10000");
        }
        LinkedHashMap<UUID, Waypoint> next = new LinkedHashMap<>();
        int deaths = 0;
        for (Waypoint replacement : replacements) {
            Waypoint value = Objects.requireNonNull(replacement, "replacement waypoint");
            // putIfAbsent detects a repeated id; the exception comes before commit, so nothing is
            // saved.
            if (next.putIfAbsent(value.id(), value) != null) {
                throw new IllegalArgumentException("duplicate waypoint UUID " + value.id());
            }
            if (value.isDeathPoint()) {
                deaths++;
            }
        }
        // Too many deaths are rejected here rather than pruned as in restoreBackup.
        if (deaths > deathHistoryLimit) {
            throw new IllegalArgumentException("transfer snapshot exceeds the configured death-history limit");
        }
        commit(next);
    }

    /**
     * Save first: if it throws, waypoints still refers to the previous map.
     */
    private void commit(LinkedHashMap<UUID, Waypoint> next) throws IOException {
        store.save(next.values());
        waypoints = next;
    }

    private LinkedHashMap<UUID, Waypoint> copy() {
        return new LinkedHashMap<>(waypoints);
    }

    /**
     * Edits the given map in place. Deaths are sorted oldest first (by creation time, then UUID
     * string) and the first count minus limit are removed. Example: limit 10 with 12 deaths
     * removes the 2 oldest and returns true; with 10 or fewer, remove is at most zero, the loop is
     * skipped and false is returned.
     */
    boolean pruneDeathHistory(Map<UUID, Waypoint> values) {
        List<Waypoint> deaths = values.values().stream()
                .filter(Waypoint::isDeathPoint)
                .sorted(Comparator
                        .comparingLong(Waypoint::createdAtEpochMillis)
                        .thenComparing(value -> value.id().toString()))
                .toList();
        int remove = deaths.size() - deathHistoryLimit;
        for (int index = 0; index < remove; index++) {
            values.remove(deaths.get(index).id());
        }
        return remove > 0;
    }

    private long latestTimestamp() {
        // -1 when empty, so the next timestamp is the clamped clock value, since 0 is already
        // greater than -1.
        long latest = -1L;
        for (Waypoint waypoint : waypoints.values()) {
            latest = Math.max(latest, waypoint.updatedAtEpochMillis());
        }
        return latest;
    }

    /**
     * Negative clock readings are clamped to 0. The result is strictly greater than floor unless
     * floor is Long.MAX_VALUE, where it saturates. Example: floor 1500 with the clock at 1200
     * gives 1501; with the clock at 2000 it gives 2000.
     */
    private long nextTimestamp(long floor) {
        long now = Math.max(0L, clock.millis());
        if (now > floor) {
            return now;
        }
        return floor == Long.MAX_VALUE ? Long.MAX_VALUE : floor + 1L;
    }

    private UUID nextUniqueId() {
        // Draws at most 64 ids, rejecting any already present; a null from the source throws
        // NullPointerException.
        for (int attempt = 0; attempt < 64; attempt++) {
            UUID candidate = Objects.requireNonNull(uuidSource.get(), "uuidSource returned null");
            if (!waypoints.containsKey(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("UUID source repeatedly returned an existing waypoint id");
    }

    private void ensureCapacityForOneMore() {
        // Used by create; recordDeath checks capacity after pruning instead.
        if (waypoints.size() >= WaypointCodec.MAX_WAYPOINTS) {
            throw new IllegalStateException("waypoint collection has reached its bounded capacity");
        }
    }

    private static String deathPointName(long timestamp) {
        return "Death - " + Instant.ofEpochMilli(timestamp);
    }

    private static List<Waypoint> sorted(
            Iterable<Waypoint> values,
            Comparator<Waypoint> comparator
    ) {
        // Copies into a mutable list to sort, then returns an unmodifiable copy.
        List<Waypoint> result = new ArrayList<>();
        values.forEach(result::add);
        result.sort(comparator);
        return List.copyOf(result);
    }

    private static void validateDeathHistoryLimit(int value) {
        if (value < 1 || value > MAX_DEATH_HISTORY_LIMIT) {
            throw new IllegalArgumentException(
                    "deathHistoryLimit must be between 1 and " + MAX_DEATH_HISTORY_LIMIT
            );
        }
    }

    /**
     * MISSING means no stored document, and RECOVERED_CORRUPT means an invalid document was
     * quarantined.
     */
    public enum LoadStatus {
        MISSING,
        LOADED,
        LOADED_AND_PRUNED,
        RECOVERED_CORRUPT
    }

    /**
     * warning is null for MISSING and LOADED. recoveredFile must be a non-null Optional and is
     * present only when a corrupt file was preserved.
     */
    public record LoadReport(
            LoadStatus status,
            Optional<Path> recoveredFile,
            String warning
    ) {
        public LoadReport {
            Objects.requireNonNull(status, "status");
            recoveredFile = Objects.requireNonNull(recoveredFile, "recoveredFile");
        }
    }
}
