package com.sytaza.cartographer.client.map.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Records the resource-pack fingerprint each level-zero tile was drawn under, as
 * {@code style-v1/tiles/r.X.Z/t.A.B.cfp} holding the fingerprint's storage key.
 *
 * <p>Tiles written before markers existed have none. {@code style-v1/legacy-baseline.cfp} names, once
 * and for good, the fingerprint such unmarked tiles count as drawn under.</p>
 */
final class TerrainTileStyleIndex {
    private static final String STYLE_DIRECTORY = "style-v1";
    private static final String TILES_DIRECTORY = "tiles";
    private static final String LEGACY_BASELINE_FILE = "legacy-baseline.cfp";
    /**
     * Storage keys are short. A longer or otherwise damaged file names no fingerprint in use, so its
     * tile is not current and is redrawn.
     */
    private static final int MAXIMUM_MARKER_BYTES = 64;
    /** Cached marker states beyond this count are dropped and read again from disk. */
    private static final int MAXIMUM_CACHED_MARKERS = 65_536;

    private final Path styleDirectory;
    /** Marker states relative to cachedFingerprint, kept current by markCurrent. */
    private final Map<TerrainTileKey, MarkerState> markers = new HashMap<>();
    private ResourcePackFingerprint cachedFingerprint;
    /** Null until the baseline file was read. */
    private Optional<String> baseline;

    TerrainTileStyleIndex(Path dimensionDirectory) {
        styleDirectory = Objects.requireNonNull(dimensionDirectory, "dimensionDirectory")
                .toAbsolutePath().normalize().resolve(STYLE_DIRECTORY);
    }

    Path markerFile(TerrainTileKey key) {
        Objects.requireNonNull(key, "key");
        return styleDirectory.resolve(TILES_DIRECTORY)
                .resolve("r." + key.regionX() + "." + key.regionZ())
                .resolve("t." + key.tileX() + "." + key.tileZ() + ".cfp");
    }

    /** A marked tile is current when its marker names the fingerprint, an unmarked one when the baseline does. */
    synchronized boolean isCurrent(TerrainTileKey key, ResourcePackFingerprint fingerprint) throws IOException {
        return switch (markerState(key, fingerprint)) {
            case CURRENT -> true;
            case OTHER -> false;
            case ABSENT -> baseline().map(fingerprint.storageKey()::equals).orElse(false);
        };
    }

    /** Writes the marker unless it already names the fingerprint. */
    synchronized void markCurrent(TerrainTileKey key, ResourcePackFingerprint fingerprint) throws IOException {
        if (markerState(key, fingerprint) == MarkerState.CURRENT) {
            return;
        }
        write(markerFile(key), fingerprint.storageKey());
        markers.put(key, MarkerState.CURRENT);
    }

    /**
     * Records the fingerprint when no baseline exists yet. An existing baseline is kept, so a later
     * open under other packs never declares old unmarked tiles current.
     */
    synchronized void legacyBaseline(ResourcePackFingerprint fingerprint) throws IOException {
        if (baseline().isPresent()) {
            return;
        }
        String storageKey = fingerprint.storageKey();
        write(styleDirectory.resolve(LEGACY_BASELINE_FILE), storageKey);
        baseline = Optional.of(storageKey);
    }

    private MarkerState markerState(TerrainTileKey key, ResourcePackFingerprint fingerprint) throws IOException {
        Objects.requireNonNull(fingerprint, "fingerprint");
        if (!fingerprint.equals(cachedFingerprint)) {
            markers.clear();
            cachedFingerprint = fingerprint;
        }
        MarkerState cached = markers.get(Objects.requireNonNull(key, "key"));
        if (cached != null) {
            return cached;
        }
        Optional<String> marker = read(markerFile(key));
        MarkerState state = marker.isEmpty() ? MarkerState.ABSENT
                : marker.get().equals(fingerprint.storageKey()) ? MarkerState.CURRENT : MarkerState.OTHER;
        if (markers.size() >= MAXIMUM_CACHED_MARKERS) {
            markers.clear();
        }
        markers.put(key, state);
        return state;
    }

    private Optional<String> baseline() throws IOException {
        if (baseline == null) {
            baseline = read(styleDirectory.resolve(LEGACY_BASELINE_FILE));
        }
        return baseline;
    }

    private static Optional<String> read(Path file) throws IOException {
        byte[] bytes;
        try (InputStream input = Files.newInputStream(file)) {
            bytes = input.readNBytes(MAXIMUM_MARKER_BYTES + 1);
        } catch (NoSuchFileException missing) {
            return Optional.empty();
        }
        return Optional.of(new String(bytes, StandardCharsets.US_ASCII));
    }

    private static void write(Path file, String storageKey) throws IOException {
        TerrainTileStore.writeAtomically(file, ".cartographer-style-",
                ByteBuffer.wrap(storageKey.getBytes(StandardCharsets.US_ASCII)));
    }

    private enum MarkerState {
        CURRENT,
        ABSENT,
        OTHER
    }
}
