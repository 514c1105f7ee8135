/*
 * Tests WaypointTransferService against a real WaypointRepository stored in a temporary folder.
 * Each test fills the repository through replaceAllForTransfer, writes an import file with
 * WaypointTransferCodec, and compares previewImport with importFile. The preview must leave the
 * repository and the file untouched and predict the counts that the import then produces. Other
 * cases cover death pruning by limit, entries that fail alone, document errors with their own
 * exception types, and exports that refuse to overwrite.
 */
package com.sytaza.cartographer.client.waypoint;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytaza.cartographer.client.map.cache.MapWorldIdentity;
import com.sytaza.cartographer.client.waypoint.WaypointTransferService.ImportPreview;
import com.sytaza.cartographer.client.waypoint.WaypointTransferService.ImportResult;
import com.sytaza.cartographer.client.waypoint.WaypointTransferService.MergePolicy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WaypointTransferServiceTest {
    /**
     * Fixed UUIDs let an import entry collide with an existing one on purpose.
     */
    private static final UUID HOME = UUID.fromString("00000000-0000-0000-0000-000000000001");
    private static final UUID MINE = UUID.fromString("00000000-0000-0000-0000-000000000002");
    private static final UUID DEATH = UUID.fromString("00000000-0000-0000-0000-000000000003");

    /**
     * A fresh folder is created for each test method, so repositories and import.json never carry
     * over between tests.
     */
    @TempDir
    Path dir;

    private final WaypointTransferService service = new WaypointTransferService();

    @ParameterizedTest
    @EnumSource(MergePolicy.class)
    void policyDecidesWhatHappensToExistingUuids(MergePolicy policy) throws IOException {
        // The repository holds HOME as a user waypoint and DEATH as a death. The file brings a
        // different HOME and a new MINE, so exactly one UUID conflicts whichever policy runs.
        WaypointRepository repository = repository(10);
        repository.replaceAllForTransfer(List.of(
                waypoint(HOME, Waypoint.Kind.USER, "Home", 10), waypoint(DEATH, Waypoint.Kind.DEATH, "Fell", 20)));
        Path file = write(List.of(
                waypoint(HOME, Waypoint.Kind.USER, "Their home", 30), waypoint(MINE, Waypoint.Kind.USER, "Mine", 40)));
        // Snapshots are taken before the preview to prove that the preview writes nothing.
        List<Waypoint> before = repository.list();
        byte[] fileBefore = Files.readAllBytes(file);

        ImportPreview preview = service.previewImport(file, repository, policy);

        assertEquals(before, repository.list());
        assertArrayEquals(fileBefore, Files.readAllBytes(file));
        assertTrue(preview.canApply());
        // Two valid user entries, no deaths, one addition (MINE) and one conflict (HOME).
        assertEquals(List.of(2, 2, 0, 1, 1),
                List.of(preview.validEntries(), preview.userEntries(), preview.deathEntries(),
                        preview.additions(), preview.conflictCount()));
        assertEquals("Their home", preview.conflicts().getFirst().incomingName());
        assertEquals("Home", preview.conflicts().getFirst().existingName());

        ImportResult result = service.importFile(file, repository, policy);

        // Two existing waypoints plus MINE make 3; duplicating also adds the incoming HOME under a
        // new id, making 4.
        int expectedTotal = policy == MergePolicy.DUPLICATE_WITH_NEW_ID ? 4 : 3;
        // The preview was computed before the import, so this checks its prediction against the
        // real outcome.
        assertEquals(expectedTotal, preview.predictedFinalCount());
        assertEquals(expectedTotal, repository.list().size());
        assertTrue(repository.find(MINE).isPresent());
        assertEquals(1, result.additions());
        String homeName = repository.find(HOME).orElseThrow().name();
        // Each policy does something different with the existing HOME: keeps it, overwrites it
        // with the incoming name, or keeps it beside a copy with a different id.
        switch (policy) {
            case SKIP_EXISTING_UUID -> {
                assertEquals(List.of(1, 0, 0), List.of(result.skipped(), result.replacements(), result.duplicated()));
                assertEquals("Home", homeName);
            }
            case REPLACE_EXISTING -> {
                assertEquals(List.of(0, 1, 0), List.of(result.skipped(), result.replacements(), result.duplicated()));
                assertEquals("Their home", homeName);
            }
            case DUPLICATE_WITH_NEW_ID -> {
                assertEquals(List.of(0, 0, 1), List.of(result.skipped(), result.replacements(), result.duplicated()));
                assertEquals("Home", homeName);
                assertTrue(repository.list().stream().anyMatch(value -> value.name().equals("Their home")
                        && !value.id().equals(HOME)));
            }
        }
    }

    @Test
    void deathsBeyondTheLimitArePrunedOldestFirst() throws IOException {
        // A limit of 2, one stored death created at 100, and two incoming deaths created at 50 and
        // 200 give three deaths, so one must go.
        WaypointRepository repository = repository(2);
        repository.replaceAllForTransfer(List.of(waypoint(DEATH, Waypoint.Kind.DEATH, "Middle", 100)));
        Path file = write(List.of(
                waypoint(HOME, Waypoint.Kind.DEATH, "Oldest", 50), waypoint(MINE, Waypoint.Kind.DEATH, "Newest", 200)));

        assertEquals(1, service.previewImport(file, repository, MergePolicy.SKIP_EXISTING_UUID).predictedDeathPrunes());
        ImportResult result = service.importFile(file, repository, MergePolicy.SKIP_EXISTING_UUID);

        assertEquals(1, result.prunedDeaths());
        // The oldest death, created at 50, is the one pruned; the death history lists the newest
        // first.
        assertEquals(List.of(MINE, DEATH), repository.deathHistory().stream().map(Waypoint::id).toList());
    }

    @Test
    void badEntryIsReportedAndTheRestImported() throws IOException {
        WaypointRepository repository = repository(10);
        Path file = write(List.of(
                waypoint(HOME, Waypoint.Kind.USER, "Home", 10), waypoint(MINE, Waypoint.Kind.USER, "Mine", 20)));
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // Index 1 is MINE; the colour red makes only that entry invalid.
        root.getAsJsonArray("waypoints").get(1).getAsJsonObject().addProperty("color", "red");
        Files.writeString(file, root.toString());

        ImportPreview preview = service.previewImport(file, repository, MergePolicy.SKIP_EXISTING_UUID);

        assertTrue(preview.canApply());
        assertEquals(List.of(2, 1, 1), List.of(preview.totalEntries(), preview.validEntries(), preview.invalidEntries()));
        assertEquals(1, preview.errors().size());
        // entryIndex is zero-based and points at the second entry; the error belongs to that
        // entry, not to the document.
        assertEquals(1, preview.errors().getFirst().entryIndex());
        assertFalse(preview.errors().getFirst().isDocumentIssue());
        assertEquals(1, service.importFile(file, repository, MergePolicy.SKIP_EXISTING_UUID).additions());
        assertTrue(repository.find(HOME).isPresent());
        assertFalse(repository.find(MINE).isPresent());
    }

    @Test
    void unreadableDocumentsRaiseTheirOwnTypes() throws IOException {
        WaypointRepository repository = repository(10);
        // Version 2 is written over a valid export so that it exceeds the supported version;
        // broken.json stops after its first key.
        Path newer = write(List.of(waypoint(HOME, Waypoint.Kind.USER, "Home", 10)));
        JsonObject root = JsonParser.parseString(Files.readString(newer)).getAsJsonObject();
        root.addProperty("version", 2);
        Files.writeString(newer, root.toString());
        Path broken = Files.writeString(dir.resolve("broken.json"), "{\"format\": ");

        var unsupported = assertThrows(WaypointTransferService.UnsupportedTransferVersionException.class,
                () -> service.previewImport(newer, repository, MergePolicy.SKIP_EXISTING_UUID));
        assertEquals(2, unsupported.version());
        assertEquals(newer, unsupported.file());
        var invalid = assertThrows(WaypointTransferService.TransferDocumentException.class,
                () -> service.importFile(broken, repository, MergePolicy.SKIP_EXISTING_UUID));
        // Broken JSON raises the general document exception, not the version one.
        assertFalse(invalid instanceof WaypointTransferService.UnsupportedTransferVersionException);
        // A missing file surfaces as NoSuchFileException.
        assertThrows(NoSuchFileException.class,
                () -> service.previewImport(dir.resolve("missing.json"), repository, MergePolicy.SKIP_EXISTING_UUID));
        // None of the failures added anything.
        assertTrue(repository.list().isEmpty());
    }

    @Test
    void exportNeverOverwritesAndReimportingItUnchangedIsBlocked() throws IOException {
        WaypointRepository repository = repository(10);
        repository.replaceAllForTransfer(List.of(
                waypoint(HOME, Waypoint.Kind.USER, "Home", 10), waypoint(DEATH, Waypoint.Kind.DEATH, "Fell", 20)));
        Path target = dir.resolve("export.json");

        // exportAll reports the two entries it wrote, including the death.
        assertEquals(2, service.exportAll(target, repository).waypointCount());
        byte[] exported = Files.readAllBytes(target);
        // A second export to the same path fails, and the bytes stay as first written.
        assertThrows(FileAlreadyExistsException.class, () -> service.exportAll(target, repository));
        assertArrayEquals(exported, Files.readAllBytes(target));

        ImportPreview preview = service.previewImport(target, repository, MergePolicy.SKIP_EXISTING_UUID);
        // The export records application version 1.0.0, unlike the 2.0.0 that write puts in its
        // files.
        assertEquals("1.0.0", preview.applicationVersion());
        // Both UUIDs already exist, so SKIP_EXISTING_UUID would skip every entry; with nothing to
        // apply, the preview blocks the import with a document-level error.
        assertEquals(2, preview.skipped());
        assertFalse(preview.canApply());
        assertTrue(preview.errors().getFirst().isDocumentIssue());
        var blocked = assertThrows(WaypointTransferService.ImportValidationException.class,
                () -> service.importFile(target, repository, MergePolicy.SKIP_EXISTING_UUID));
        // The exception carries a preview equal to the one previewImport returned.
        assertEquals(preview, blocked.preview());
    }

    /**
     * Opens a repository under dir/maps for a fixed test world in the overworld, with the given
     * cap on death history.
     */
    private WaypointRepository repository(int deathHistoryLimit) throws IOException {
        return WaypointRepository.open(dir.resolve("maps"), MapWorldIdentity.test("transfer", "minecraft:overworld"),
                deathHistoryLimit);
    }

    /**
     * Always writes dir/import.json, replacing any earlier content, with the epoch as export time
     * and 2.0.0 as application version.
     */
    private Path write(List<Waypoint> waypoints) throws IOException {
        return Files.writeString(dir.resolve("import.json"),
                new WaypointTransferCodec().encode(waypoints, Instant.EPOCH, "2.0.0"));
    }

    /**
     * All fields except id, kind, name and time are fixed. createdAt fills both of the last two
     * arguments, and the pruning test relies on it to order the deaths.
     */
    private static Waypoint waypoint(UUID id, Waypoint.Kind kind, String name, long createdAt) {
        return new Waypoint(id, kind, name, "General", 0x2EB8B8, "pin", 1, 64, -1,
                "minecraft:overworld", true, true, createdAt, createdAt);
    }
}
