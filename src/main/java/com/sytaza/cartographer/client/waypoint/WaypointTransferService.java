/*
 * Writes every waypoint of a repository into one encoded transfer file and merges such a file back
 * in. Both preview and import go through read, which bounds the file and decodes it strictly, and
 * then plan, which builds the merged waypoint list and an ImportPreview of counts and issues
 * without writing anything. importFile repeats plan while it holds a lock on the repository. Only
 * when that preview allows it does importFile hand the merged list to replaceAllForTransfer, in a
 * single call. The nested records carry reports back to callers, and the exceptions separate
 * unreadable documents from imports that no longer apply.
 */
package com.sytaza.cartographer.client.waypoint;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Exports a world's waypoints to a transfer file and merges transfer files back into a repository.
 *
 * <p>Previews never change the repository or the file. An import plans again against the
 * repository as it is at that moment and writes once, so it leaves a single backup behind.</p>
 */
public final class WaypointTransferService {
    /**
     * Written into every export as the application version; the same value as "version" in
     * fabric.mod.json.
     */
    private static final String APPLICATION_VERSION = "1.0.0";
    /**
     * Entry index used for issues about the import as a whole rather than one entry; any negative
     * value makes ImportIssue.isDocumentIssue true.
     */
    private static final int DOCUMENT_ISSUE = -1;

    /**
     * One codec instance serves both export and read; its MAX_FILE_BYTES and MAX_REPORTED_DETAILS
     * bounds are also applied here.
     */
    private final WaypointTransferCodec codec = new WaypointTransferCodec();

    /**
     * CREATE_NEW makes the write fail rather than replace a file that appeared at the target.
     */
    public ExportReport exportAll(Path target, WaypointRepository repository) throws IOException {
        Objects.requireNonNull(target, "target");
        // The list is taken once, so the encoded file and the reported count describe the same
        // waypoints.
        List<Waypoint> waypoints = repository.list();
        byte[] bytes = codec.encode(waypoints, Instant.now(), APPLICATION_VERSION)
                .getBytes(StandardCharsets.UTF_8);
        // The same bound as reading, so every export can be imported again.
        if (bytes.length > WaypointTransferCodec.MAX_FILE_BYTES) {
            throw new IOException("Encoded waypoint transfer document exceeds the bounded file size");
        }
        // The bytes are encoded and size-checked before the target is opened, so an oversized
        // export leaves no file behind.
        Files.write(target, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        // The report carries the absolute, normalized path rather than the path as given.
        return new ExportReport(target.toAbsolutePath().normalize(), waypoints.size());
    }

    public ImportPreview previewImport(Path source, WaypointRepository repository, MergePolicy policy)
            throws IOException {
        // Plans against the repository without taking its lock and discards the merged list, so
        // the same file can give other counts at import time if the repository changed in between.
        return plan(read(source), repository, policy).preview();
    }

    /**
     * Holding the repository's monitor keeps other changes out between planning and writing.
     */
    public ImportResult importFile(Path source, WaypointRepository repository, MergePolicy policy)
            throws IOException {
        // The file is read and decoded before the lock is taken, so disk I/O never holds the
        // repository monitor.
        WaypointTransferCodec.ParsedDocument document = read(source);
        synchronized (repository) {
            Plan plan = plan(document, repository, policy);
            ImportPreview preview = plan.preview();
            // The preview computed under the lock decides, not any earlier one; a failed check
            // reaches the caller as ImportValidationException carrying that preview.
            if (!preview.canApply()) {
                throw new ImportValidationException(preview);
            }
            // The written list already had death pruning applied in plan, so the predicted prune
            // count is reported as done.
            repository.replaceAllForTransfer(plan.merged());
            return new ImportResult(source, preview.additions(), preview.replacements(), preview.skipped(),
                    preview.duplicated(), preview.predictedDeathPrunes());
        }
    }

    /**
     * At most MAX_FILE_BYTES + 1 bytes are read, so an oversized or growing file is rejected
     * without loading all of it. A missing file throws NoSuchFileException.
     */
    private WaypointTransferCodec.ParsedDocument read(Path source) throws IOException {
        Objects.requireNonNull(source, "source");
        byte[] bytes;
        try (InputStream input = Files.newInputStream(source)) {
            // Worked example: with a bound of N, a file of N bytes is read whole and passes, while
            // a file of N + 5 bytes stops after N + 1 and fails the next check.
            bytes = input.readNBytes((int) WaypointTransferCodec.MAX_FILE_BYTES + 1);
        }
        if (bytes.length > WaypointTransferCodec.MAX_FILE_BYTES) {
            throw new TransferDocumentException(source, "file exceeds 16 MiB", null);
        }
        String json;
        try {
            // newDecoder reports malformed input instead of replacing it.
            json = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException exception) {
            throw new TransferDocumentException(source, "file is not valid UTF-8", exception);
        }
        // The codec receives the path along with the text and returns the waypoints, issues and
        // entry counts that plan uses.
        return codec.decode(source, json);
    }

    /**
     * New UUIDs are additions under every policy; the policy decides only what happens to
     * incoming waypoints whose UUID already exists. Document issues come first in errors, so the
     * blocking reason is the one the screen shows.
     */
    private static Plan plan(WaypointTransferCodec.ParsedDocument document, WaypointRepository repository,
            MergePolicy policy) {
        Objects.requireNonNull(policy, "policy");
        // Insertion order keeps the existing waypoints first, in repository order. Replacing a key
        // keeps its position, and additions and duplicates follow in file order.
        LinkedHashMap<UUID, Waypoint> merged = new LinkedHashMap<>();
        for (Waypoint waypoint : repository.list()) {
            merged.put(waypoint.id(), waypoint);
        }
        // Every existing and incoming id is reserved up front. A fresh id for a duplicate can
        // therefore never equal an incoming id that the loop reaches later, which would turn that
        // entry into a false conflict.
        Set<UUID> taken = new HashSet<>(merged.keySet());
        for (Waypoint waypoint : document.waypoints()) {
            taken.add(waypoint.id());
        }

        List<ImportConflict> conflicts = new ArrayList<>();
        int users = 0;
        int deaths = 0;
        int additions = 0;
        int replacements = 0;
        int skipped = 0;
        int duplicated = 0;
        int conflictCount = 0;
        // Worked example: repository A, B and file B, C. C is an addition under every policy and B
        // conflicts once. SKIP_EXISTING_UUID gives 1 skipped and 3 waypoints, REPLACE_EXISTING
        // gives 1 replacement and 3, and DUPLICATE_WITH_NEW_ID adds a copy of B under a new id for
        // 4.
        for (Waypoint incoming : document.waypoints()) {
            if (incoming.isDeathPoint()) {
                deaths++;
            } else {
                users++;
            }
            // The lookup is against merged rather than the repository, so a file that repeats an
            // id also conflicts with its own earlier entry.
            Waypoint existing = merged.get(incoming.id());
            if (existing == null) {
                merged.put(incoming.id(), incoming);
                additions++;
                continue;
            }
            conflictCount++;
            // conflictCount stays exact; only the details are capped.
            if (conflicts.size() < WaypointTransferCodec.MAX_REPORTED_DETAILS) {
                conflicts.add(new ImportConflict(incoming.name(), existing.name()));
            }
            switch (policy) {
                case SKIP_EXISTING_UUID -> skipped++;
                case REPLACE_EXISTING -> {
                    merged.put(incoming.id(), incoming);
                    replacements++;
                }
                case DUPLICATE_WITH_NEW_ID -> {
                    Waypoint copy = withId(incoming, freshId(taken));
                    merged.put(copy.id(), copy);
                    duplicated++;
                }
            }
        }

        int beforePrune = merged.size();
        // Pruning works on the map in place; the drop in size is the number of death points it
        // removed, reported as predictedDeathPrunes.
        repository.pruneDeathHistory(merged);
        int prunes = beforePrune - merged.size();

        List<ImportIssue> errors = new ArrayList<>();
        // A file whose every entry is skipped blocks the import, for example one holding only B
        // under SKIP_EXISTING_UUID.
        if (additions + replacements + duplicated == 0) {
            errors.add(new ImportIssue(DOCUMENT_ISSUE, "no waypoint would be imported"));
        }
        // Measured after pruning, so death points that pruning drops do not count against the
        // limit.
        if (merged.size() > WaypointCodec.MAX_WAYPOINTS) {
            errors.add(new ImportIssue(DOCUMENT_ISSUE, "import would exceed 10000 waypoints"));
        }
        // canApply is fixed before the decoded document's own issues are appended, so those issues
        // are shown but never block the import.
        boolean canApply = errors.isEmpty();
        errors.addAll(document.issues());

        ImportPreview preview = new ImportPreview(document.applicationName(), document.applicationVersion(),
                document.totalEntries(), document.waypoints().size(), users, deaths, document.invalidEntries(),
                additions, replacements, skipped, duplicated, conflictCount, prunes, merged.size(), canApply,
                List.copyOf(errors), List.copyOf(conflicts));
        // List.copyOf snapshots the values, so later changes to the map cannot reach the preview
        // or the list that importFile writes.
        return new Plan(preview, List.copyOf(merged.values()));
    }

    /**
     * The new id collides with no existing, incoming or earlier duplicated waypoint.
     */
    private static UUID freshId(Set<UUID> taken) {
        UUID id;
        do {
            // Set.add returns false for an id already taken, which repeats the draw; a successful
            // add also reserves the new id against the duplicates that follow.
            id = UUID.randomUUID();
        } while (!taken.add(id));
        return id;
    }

    private static Waypoint withId(Waypoint value, UUID id) {
        // Copies every field except the id, keeping the original timestamps.
        return new Waypoint(id, value.kind(), value.name(), value.group(), value.description(),
                value.colorRgb(), value.icon(), value.x(), value.y(), value.z(), value.dimensionId(),
                value.visible(), value.global(), value.createdAtEpochMillis(), value.updatedAtEpochMillis());
    }

    /**
     * Pairs a preview with the exact list it was computed from, so importFile writes what it
     * checked.
     */
    private record Plan(ImportPreview preview, List<Waypoint> merged) {
    }

    public enum MergePolicy {
        SKIP_EXISTING_UUID,
        REPLACE_EXISTING,
        DUPLICATE_WITH_NEW_ID
    }

    public record ExportReport(Path target, int waypointCount) {
    }

    /**
     * imported = additions + replacements + duplicated; predictedFinalCount is the repository size
     * after the import, death pruning included.
     */
    public record ImportPreview(String applicationName, String applicationVersion, int totalEntries,
            int validEntries, int userEntries, int deathEntries, int invalidEntries, int additions,
            int replacements, int skipped, int duplicated, int conflictCount, int predictedDeathPrunes,
            int predictedFinalCount, boolean canApply, List<ImportIssue> errors,
            List<ImportConflict> conflicts) {
    }

    public record ImportResult(Path source, int additions, int replacements, int skipped, int duplicated,
            int prunedDeaths) {
    }

    /**
     * entryIndex is the 0-based position in the file's waypoint array, or negative for a problem
     * with the document as a whole.
     */
    public record ImportIssue(int entryIndex, String message) {
        public boolean isDocumentIssue() {
            return entryIndex < 0;
        }
    }

    public record ImportConflict(String incomingName, String existingName) {
    }

    /**
     * A transfer file that cannot be read as a document. Plain I/O problems remain ordinary
     * IOExceptions. The reason comes before the path so that a shortened message keeps it.
     */
    public static class TransferDocumentException extends IOException {
        private final Path file;

        TransferDocumentException(Path file, String message, Throwable cause) {
            // The path is also kept as a field, so callers can report it without parsing the
            // message.
            super(message + " in waypoint transfer document " + file, cause);
            this.file = file;
        }

        public Path file() {
            return file;
        }
    }

    public static final class UnsupportedTransferVersionException extends TransferDocumentException {
        private final int version;

        UnsupportedTransferVersionException(Path file, int version) {
            super(file, "unsupported version " + version, null);
            this.version = version;
        }

        public int version() {
            return version;
        }
    }

    /**
     * The import no longer applies to the repository as it is now; preview describes why.
     */
    public static final class ImportValidationException extends IOException {
        private final ImportPreview preview;

        ImportValidationException(ImportPreview preview) {
            // Thrown only when canApply is false, which happens only after plan added at least one
            // error, so getFirst always finds one.
            super("waypoint import can no longer be applied: " + preview.errors().getFirst().message());
            this.preview = preview;
        }

        public ImportPreview preview() {
            return preview;
        }
    }
}
