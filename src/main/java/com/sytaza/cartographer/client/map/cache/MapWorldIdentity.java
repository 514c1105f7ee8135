package com.sytaza.cartographer.client.map.cache;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * Stable identity of one map cache partition.
 *
 * <p>{@code scopeId} is intentionally opaque to the storage layer: a singleplayer save path, a multiplayer
 * server address, a realm id, or a test world id is hashed to a safe directory name instead of being used as a
 * path. The dimension is included because its coordinate space is independent from the surface owned by a save
 * or server.</p>
 */
public record MapWorldIdentity(
        Kind kind,
        String scopeId,
        String dimensionId
) {
    /**
     * Versioned top-level directory of the map storage layout.
     */
    private static final String STORAGE_FORMAT_DIRECTORY = "worlds-v1";

    /**
     * Both values are trimmed, so " nether " and "nether" give the same identity and storage path.
     */
    public MapWorldIdentity {
        Objects.requireNonNull(kind, "kind");
        scopeId = requireText(scopeId, "scopeId");
        dimensionId = requireText(dimensionId, "dimensionId");
    }

    public static MapWorldIdentity singleplayer(Path saveDirectory, String dimensionId) {
        Objects.requireNonNull(saveDirectory, "saveDirectory");
        // Different spellings of one save path map to one identity. On Windows the path is also
        // lowercased, because its file names ignore case by default.
        String normalized = saveDirectory.toAbsolutePath().normalize().toString();
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            normalized = normalized.toLowerCase(Locale.ROOT);
        }
        return new MapWorldIdentity(Kind.SINGLEPLAYER, normalized, dimensionId);
    }

    /**
     * Appends the world seed to a singleplayer save identity so that worlds at the same save path but with
     * different seeds do not share cached tiles. The seed is stored as a decimal suffix on the scope id.
     */
    public static MapWorldIdentity singleplayer(Path saveDirectory, long worldSeed, String dimensionId) {
        MapWorldIdentity pathIdentity = singleplayer(saveDirectory, dimensionId);
        // The NUL separator keeps a seeded scope distinct from the plain path scope. For example,
        // seed 42 appends "\0seed=42". The 2,048-character limit applies to the combined text.
        String scopeWithSeed = pathIdentity.scopeId() + "\0" + "seed=" + worldSeed;
        return new MapWorldIdentity(Kind.SINGLEPLAYER, scopeWithSeed, dimensionId);
    }

    public static MapWorldIdentity multiplayer(String serverAddress, String dimensionId) {
        // Addresses that differ only in letter case share one cache.
        return new MapWorldIdentity(Kind.MULTIPLAYER, requireText(serverAddress, "serverAddress").toLowerCase(Locale.ROOT), dimensionId);
    }

    public static MapWorldIdentity realm(long realmId, String dimensionId) {
        if (realmId < 0) {
            throw new IllegalArgumentException("realmId must not be negative");
        }
        // The result matches realm("5", ...) for id 5, because both factories use Kind.REALM and
        // the same text.
        return new MapWorldIdentity(Kind.REALM, Long.toUnsignedString(realmId), dimensionId);
    }

    public static MapWorldIdentity realm(String realmScope, String dimensionId) {
        return new MapWorldIdentity(Kind.REALM, requireText(realmScope, "realmScope"), dimensionId);
    }

    public static MapWorldIdentity test(String testWorldId, String dimensionId) {
        return new MapWorldIdentity(Kind.TEST, testWorldId, dimensionId);
    }

    /** Filesystem component for this map; contains only a kind prefix and lowercase hex digest. */
    public String worldStorageKey() {
        // The kind name is part of the hashed text, so one scope id under two kinds gets two
        // directories. 32 hex characters are the first 16 digest bytes.
        return kind.filePrefix + "-" + digest(kind.name() + "\0" + scopeId, 32);
    }

    /** Filesystem component for the dimension below {@link #worldStorageKey()}. */
    public String dimensionStorageKey() {
        // 24 hex characters are the first 12 digest bytes.
        return "dimension-" + digest(dimensionId, 24);
    }

    /**
     * Resolves identity and dimension under the configured root without trusting either component as a path.
     *
     * @throws IllegalStateException if normalization escapes {@code mapsRoot}
     */
    public Path resolveStorageDirectory(Path mapsRoot) {
        Path normalizedRoot = Objects.requireNonNull(mapsRoot, "mapsRoot").toAbsolutePath().normalize();
        Path result = normalizedRoot
                .resolve(STORAGE_FORMAT_DIRECTORY)
                .resolve(worldStorageKey())
                .resolve(dimensionStorageKey())
                .normalize();
        // Checked after normalizing, so a result outside the root is rejected.
        if (!result.startsWith(normalizedRoot)) {
            throw new IllegalStateException("Resolved map storage escaped its configured root");
        }
        return result;
    }

    private static String requireText(String value, String name) {
        Objects.requireNonNull(value, name);
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        // Measured after trimming.
        if (trimmed.length() > 2048) {
            throw new IllegalArgumentException(name + " is unreasonably long");
        }
        return trimmed;
    }

    private static String digest(String value, int hexCharacters) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            // Formats hexCharacters / 2 bytes, so an odd count drops one character.
            return HexFormat.of().formatHex(hash, 0, hexCharacters / 2);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Every supported Java runtime must provide SHA-256", exception);
        }
    }

    public enum Kind {
        SINGLEPLAYER("local"),
        MULTIPLAYER("server"),
        REALM("realm"),
        TEST("test");

        /**
         * Part of every world directory name. Changing it moves all existing caches of that kind
         * to a new path.
         */
        private final String filePrefix;

        Kind(String filePrefix) {
            this.filePrefix = filePrefix;
        }
    }
}
