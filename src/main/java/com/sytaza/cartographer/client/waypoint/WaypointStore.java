/*
 * Persists one world's waypoint list as a single JSON document, encoded by WaypointCodec, with up
 * to five rolling backups beside it. forIdentity derives the document path from the identity's
 * storage directory and refuses any path outside the maps root. save writes a temporary file,
 * forces it to disk, shifts the existing primary into backup slot 1, then moves the temporary file
 * over the primary. load, readBackup and restoreBackup all go through readDocument, which checks
 * size and UTF-8 before decoding and turns codec errors into document exceptions that carry the
 * file path.
 */
package com.sytaza.cartographer.client.waypoint;

import com.sytaza.cartographer.client.map.cache.MapWorldIdentity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Atomic waypoint persistence under a resolved hashed Cartographer world path.
 *
 * <p>Persistent state is constrained to
 * {@code <hashed-world>/waypoints-v1/waypoints.json} and
 * {@code .../waypoints-v1/backups-v1/waypoints-1..5.json}.
 */
public final class WaypointStore {

  /** Maximum automatic-backup slots. */
  public static final int MAX_BACKUPS = 5;

    private static final String WAYPOINT_DIRECTORY_VERSION = "waypoints-v1";
    private static final String BACKUP_DIRECTORY_VERSION = "backups-v1";
    private static final String FILE_NAME = "waypoints.json";

  /**
   * Files beyond 4 MiB are refused rather than loaded eagerly into the client.
   */
  private static final long MAX_FILE_BYTES = 4L * 1024L * 1024L;

  /**
   * The identity is passed to every encode and decode call, so one store is bound to one identity.
   */
  private final MapWorldIdentity identity;
  private final Path waypointFile;
  private final WaypointCodec codec = new WaypointCodec();

  /**
   * Resolves the authoritative waypoint file from the key-bound Cartographer
   * hash directory while requiring the final path to remain beneath maps root.
   */
  public static WaypointStore forIdentity(
      Path mapsRoot, MapWorldIdentity identity) {
    Objects.requireNonNull(identity, "identity");
    Path normalizedRoot =
        Objects.requireNonNull(mapsRoot, "mapsRoot").toAbsolutePath()
            .normalize();
    // The parent of the identity's storage directory is taken as the world directory and is
    // accepted only if its name equals worldStorageKey and it lies under the normalized root.
    Path dimensionDirectory = identity.resolveStorageDirectory(normalizedRoot);
    Path worldDirectory = dimensionDirectory.getParent();
    if (worldDirectory == null
        || !worldDirectory
            .getFileName()
            .toString()
            .equals(identity.worldStorageKey())
        || !worldDirectory.startsWith(normalizedRoot)) {
      throw new IllegalStateException(
          "Could not resolve Cartographer's hashed world directory");
    }
    // normalize collapses any dot segments before the second containment check, so the check runs
    // on the path that will actually be used.
    Path file =
        worldDirectory
            .resolve(WAYPOINT_DIRECTORY_VERSION)
            .resolve(FILE_NAME)
            .normalize();
    if (!file.startsWith(normalizedRoot)) {
      throw new IllegalStateException(
          "Resolved waypoint file escaped its configured maps root");
    }
    return new WaypointStore(identity, file);
  }

  /**
   * Creates a store for exactly one waypoint document; callers normally use
   * {@link #forIdentity(Path, MapWorldIdentity)}.
   */
  public WaypointStore(MapWorldIdentity identity, Path waypointFile) {
    this.identity = Objects.requireNonNull(identity, "identity");
    this.waypointFile =
        Objects.requireNonNull(waypointFile, "waypointFile").toAbsolutePath()
            .normalize();
  }

  public Path waypointFile() {
    return waypointFile;
  }

  /** Returns empty when no primary document has ever been saved. */
  public Optional<List<Waypoint>> load() throws IOException {
    // Only absence yields empty; a file that exists but is a directory, empty, oversized or
    // malformed makes readDocument throw instead.
    if (!Files.exists(waypointFile)) {
      return Optional.empty();
    }
    return Optional.of(readDocument(waypointFile));
  }

  /**
   * Replaces the primary document after preserving the previous primary as the
   * newest automatic backup. Every file involved is bounded by
   * {@link #MAX_FILE_BYTES}.
   */
  public void save(Collection<Waypoint> waypoints) throws IOException {
    // The cap is applied to encoded UTF-8 bytes, the same measure readDocument applies to file
    // size, so anything saved can later be read back.
    byte[] bytes =
        codec.encode(
                identity, Objects.requireNonNull(waypoints, "waypoints"))
            .getBytes(StandardCharsets.UTF_8);
    if (bytes.length > MAX_FILE_BYTES) {
      throw new IOException("Encoded waypoint document exceeds the bounded file size");
    }

    Path directory = waypointFile.getParent();
    if (directory == null) {
      throw new IOException("Waypoint path has no parent: " + waypointFile);
    }
    Files.createDirectories(directory);

    // The temporary file sits in the target directory so the final move stays on one file system,
    // where an atomic move is normally possible.
    Path temporary =
        Files.createTempFile(directory, ".cartographer-waypoints-", ".tmp");
    boolean moved = false;
    try {
      // channel.write may write only part of the buffer, hence the loop; force(true) flushes
      // content and metadata before the file can become the primary.
      try (FileChannel channel =
          FileChannel.open(
              temporary,
              StandardOpenOption.WRITE,
              StandardOpenOption.TRUNCATE_EXISTING)) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) {
          channel.write(buffer);
        }
        channel.force(true);
      }

      // Capture the current primary before replacing it.
      rollCurrentIntoBackups();
      moveReplacing(temporary, waypointFile);
      moved = true;
    } finally {
      if (!moved) {
        Files.deleteIfExists(temporary);
      }
    }
  }

  /** Returns existing backups from newest (1) to oldest (5). */
  public List<BackupInfo> listBackups() throws IOException {
    // Slots are scanned in ascending order, giving newest first; empty slots are skipped, so a
    // list index need not match BackupInfo.slot.
    List<BackupInfo> result =
        new ArrayList<>(MAX_BACKUPS);
    for (int slot = 1; slot <= MAX_BACKUPS; slot++) {
      Path file = backupFile(slot);
      if (Files.isRegularFile(file)) {
        result.add(
            new BackupInfo(
                slot,
                file,
                Files.getLastModifiedTime(file).toMillis(),
                Files.size(file)));
      }
    }
    return List.copyOf(result);
  }

  /** Reads and fully validates one backup without changing any state. */
  public List<Waypoint> readBackup(int slot) throws IOException {
    // backupFile rejects a slot outside 1 to MAX_BACKUPS with IllegalArgumentException before
    // existence is checked.
    Path file = backupFile(slot);
    if (!Files.exists(file)) {
      throw new IOException("Waypoint backup slot " + slot + " is empty");
    }
    return readDocument(file);
  }

  /**
   * Overwrites the primary with a validated backup and rolls prior state into an
   * automatic backup.
   */
  public List<Waypoint> restoreBackup(int slot) throws IOException {
    // The backup is validated and re-encoded, not copied byte for byte; save then rolls backups,
    // so restoring slot 2 leaves that same file in slot 3 and the replaced primary in slot 1.
    List<Waypoint> restored = readBackup(slot);
    save(restored);
    return restored;
  }

  /**
   * Moves the primary document aside. Numeric suffixes avoid overwriting
   * earlier quarantined files.
   */
  public Optional<Path> quarantine() throws IOException {
    if (!Files.exists(waypointFile)) {
      return Optional.empty();
    }
    // The first target is waypoints.json.corrupt- plus the current milliseconds; if taken, -1, -2
    // and so on are appended until a free name is found.
    String suffix = ".corrupt-" + System.currentTimeMillis();
    Path target = waypointFile.resolveSibling(waypointFile.getFileName() + suffix);
    int attempt = 1;
    while (Files.exists(target)) {
      target =
          waypointFile.resolveSibling(
              waypointFile.getFileName() + suffix + "-" + attempt);
      attempt++;
    }
    // The move has no REPLACE_EXISTING, so a target created after the existence loop makes it fail
    // rather than overwrite.
    return Optional.of(Files.move(waypointFile, target));
  }

  private List<Waypoint> readDocument(Path file) throws IOException {
    if (!Files.isRegularFile(file)) {
      throw new IOException("Waypoint path is not a regular file: " + file);
    }
    long size = Files.size(file);
    // A zero-byte file is rejected as invalid rather than read as an empty list.
    if (size <= 0L || size > MAX_FILE_BYTES) {
      throw new WaypointDocumentException(
          file, "file size " + size + " is outside the supported range", null);
    }

    String json;
    try {
      // readString reports bad UTF-8 as MalformedInputException, which is rewrapped so the caller
      // gets a document error naming the file.
      json = Files.readString(file, StandardCharsets.UTF_8);
    } catch (MalformedInputException exception) {
      throw new WaypointDocumentException(
          file, "file is not valid UTF-8", exception);
    }
    // Codec failures are rewrapped with the file path; version rejections keep their version
    // number so callers can tell them apart.
    try {
      return codec.decode(identity, json);
    } catch (WaypointCodec.UnsupportedWaypointVersionException exception) {
      throw new UnsupportedWaypointVersionException(file, exception.version());
    } catch (WaypointCodec.WaypointFormatException exception) {
      throw new WaypointDocumentException(file, exception.getMessage(), exception);
    }
  }

  private void rollCurrentIntoBackups() throws IOException {
    // With no primary, or one outside the size bounds, no backup is taken and save simply replaces
    // it.
    if (!Files.isRegularFile(waypointFile)) {
      return;
    }
    long size = Files.size(waypointFile);
    if (size <= 0L || size > MAX_FILE_BYTES) {
      return;
    }

    Path directory = backupDirectory();
    Files.createDirectories(directory);

    // Capture current state before shifting the retained backups oldest first.
    Path captured =
        Files.createTempFile(
            directory, ".cartographer-backup-", ".tmp");
    boolean installed = false;
    try {
      // The primary is copied, not moved, so it stays in place until save's final move replaces
      // it.
      Files.copy(
          waypointFile, captured, StandardCopyOption.REPLACE_EXISTING);
      try (FileChannel channel =
          FileChannel.open(captured, StandardOpenOption.WRITE)) {
        channel.force(true);
      }
      // The oldest slot is dropped, then slots shift 4 to 5, 3 to 4, down to 1 to 2, each move
      // landing in a slot just vacated; an empty slot moves nothing, so its gap shifts up with the
      // rest.
      Files.deleteIfExists(backupFile(MAX_BACKUPS));
      for (int slot = MAX_BACKUPS - 1; slot >= 1; slot--) {
        Path source = backupFile(slot);
        if (Files.isRegularFile(source)) {
          moveReplacing(source, backupFile(slot + 1));
        }
      }
      // installed is set only after slot 1 holds the copy; any earlier failure deletes the
      // captured copy, though slots already shifted stay shifted.
      moveReplacing(captured, backupFile(1));
      installed = true;
    } finally {
      if (!installed) {
        Files.deleteIfExists(captured);
      }
    }
  }

  private Path backupDirectory() {
    Path result =
        waypointFile.getParent().resolve(BACKUP_DIRECTORY_VERSION).normalize();
    // Guards the fixed backup subdirectory against resolving outside the waypoint directory after
    // normalization.
    if (!result.startsWith(waypointFile.getParent())) {
      throw new IllegalStateException("Resolved backup directory escaped waypoint storage");
    }
    return result;
  }

  private Path backupFile(int slot) {
    if (slot < 1 || slot > MAX_BACKUPS) {
      throw new IllegalArgumentException("backup slot must be between 1 and " + MAX_BACKUPS);
    }
    // Slot numbers map directly to names such as waypoints-3.json inside the backup directory.
    return backupDirectory().resolve("waypoints-" + slot + ".json");
  }

  private static void moveReplacing(Path source, Path target)
      throws IOException {
    try {
      Files.move(
          source,
          target,
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException exception) {
      // Without atomic move support the replacement is a plain move, so a crash mid-move is not
      // guarded against by the file system.
      Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Immutable metadata for one potentially restorable backup slot. */
  public record BackupInfo(
      int slot, Path file, long modifiedAtEpochMillis, long sizeBytes) {

      public BackupInfo {
          if (slot < 1 || slot > MAX_BACKUPS) {
              throw new IllegalArgumentException("invalid backup slot");
          }
        // The path is stored absolute and normalized, matching how the store itself normalizes
        // waypointFile.
        file = Objects.requireNonNull(file, "file").toAbsolutePath().normalize();
          if (modifiedAtEpochMillis < 0L || sizeBytes < 0L) {
              throw new IllegalArgumentException("backup metadata must not be negative");
          }
      }
    }

  /**
   * An unreadable or invalid waypoint document. Plain I/O problems remain
   * ordinary {@link IOException}s; size, encoding and schema problems use this
   * subtype.
   */
    public static class WaypointDocumentException extends IOException {
        private final Path file;

    WaypointDocumentException(Path file, String message, Throwable cause) {
      // The message embeds the file path, and file() exposes it to callers that handle the error.
      super(
          "Invalid Cartographer waypoint document " + file + ": " + message,
          cause);
        this.file = file;
    }

        public Path file() {
          return file;
        }
    }

    /** Rejection of a document whose version is not supported. */
    public static final class UnsupportedWaypointVersionException
      extends WaypointDocumentException {

        private final int version;

    UnsupportedWaypointVersionException(Path file, int version) {
      // The version number is kept in the message and also exposed through version().
      super(
          file, "unsupported version " + version, null);
        this.version = version;
    }

        public int version() {
          return version;
        }
  }
}
