package com.sytaza.cartographer.client.config;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;

/** Loads and atomically stores the client configuration JSON file. */
public final class CartographerConfigStore {
	public static final String FILE_NAME = "307-studios-cartographer.json";

	private final Path configFile;
	private final CartographerConfigCodec codec;

	/** @return a store targeting Fabric Loader's config directory and {@value #FILE_NAME}. */
	public static CartographerConfigStore atFabricConfigPath() {
		return new CartographerConfigStore(FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME));
	}

	public CartographerConfigStore(Path configFile) {
		this(configFile, new CartographerConfigCodec());
	}

	CartographerConfigStore(Path configFile, CartographerConfigCodec codec) {
		// Made absolute so getParent() is non-null even for a bare file name like "x.json".
		this.configFile = Objects.requireNonNull(configFile, "configFile").toAbsolutePath().normalize();
		this.codec = Objects.requireNonNull(codec, "codec");
	}

	/** @return the absolute, normalized destination used by this store. */
	public Path configFile() {
		return configFile;
	}

	/**
	 * Load the configuration, falling back to defaults for a missing, unreadable, or invalid file.
	 * Only formatting and I/O errors are handled here.
	 */
	public LoadResult load() {
		if (!Files.exists(configFile)) {
			// A missing file reports version 0 and no warning.
			return new LoadResult(CartographerConfig.defaults(), LoadStatus.MISSING, 0, null);
		}
		String json;
		try {
			json = Files.readString(configFile, StandardCharsets.UTF_8);
		} catch (IOException exception) {
			return new LoadResult(CartographerConfig.defaults(), LoadStatus.IO_ERROR, 0,
					"Could not read " + configFile + ": " + exception.getMessage());
		}
		try {
			CartographerConfigCodec.DecodedConfig decoded = codec.decode(json);
			LoadStatus status;
			// For example, a file at version 3 gives OLDER_VERSION and one at 5 gives
			// NEWER_VERSION. In both cases the decoded config is still returned.
			if (decoded.sourceVersion() < CartographerConfigCodec.CURRENT_VERSION)
				status = LoadStatus.OLDER_VERSION;
			else if (decoded.sourceVersion() > CartographerConfigCodec.CURRENT_VERSION)
				status = LoadStatus.NEWER_VERSION;
			else status = LoadStatus.LOADED;
			return new LoadResult(decoded.config(), status, decoded.sourceVersion(), null);
		} catch (CartographerConfigCodec.ConfigFormatException exception) {
			// Only an unparseable document or a non-object root reaches here. Bad individual
			// fields were already replaced by defaults during decode.
			return new LoadResult(CartographerConfig.defaults(), LoadStatus.INVALID, 0,
					"Could not parse " + configFile + ": " + exception.getMessage());
		}
	}

	/**
	 * Write UTF-8 JSON with a same-directory temporary file and atomic replacement when the file
	 * system supports it. If the move does not complete, the temporary file is removed.
	 */
	public void save(CartographerConfig config) throws IOException {
		byte[] bytes = codec.encode(Objects.requireNonNull(config, "config")).getBytes(StandardCharsets.UTF_8);
		Path directory = configFile.getParent();
		if (directory == null) throw new IOException("Configuration path has no parent: " + configFile);
		Files.createDirectories(directory);
		// Created in the target directory so the move stays within one file system, which an
		// atomic rename needs.
		Path temporaryFile = Files.createTempFile(directory, ".307-studios-cartographer-", ".tmp");
		boolean moved = false;
		try {
			try (FileChannel channel = FileChannel.open(temporaryFile,
					StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
				ByteBuffer buffer = ByteBuffer.wrap(bytes);
				while (buffer.hasRemaining()) channel.write(buffer);
				// Forces the contents to disk before the rename makes them visible under the real
				// name.
				channel.force(true);
			}
			try {
				Files.move(temporaryFile, configFile,
						StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			} catch (AtomicMoveNotSupportedException exception) {
				// Fall back to a plain replacing move where atomic rename is unsupported.
				Files.move(temporaryFile, configFile, StandardCopyOption.REPLACE_EXISTING);
			}
			moved = true;
		} finally {
			// Covers failures in writing as well as moving, so no temporary file is left behind.
			if (!moved) Files.deleteIfExists(temporaryFile);
		}
	}

	/** Result of a safe disk load. */
	public record LoadResult(CartographerConfig config, LoadStatus status, int sourceVersion, String warning) {
		public LoadResult {
			Objects.requireNonNull(config, "config");
			Objects.requireNonNull(status, "status");
		}

		/** @return whether the returned configuration came from disk (older/newer included). */
		public boolean loadedFromDisk() {
			// OLDER_VERSION and NEWER_VERSION count as loaded because their config was decoded
			// from the file.
			return status == LoadStatus.LOADED || status == LoadStatus.OLDER_VERSION
					|| status == LoadStatus.NEWER_VERSION;
		}
	}

	public enum LoadStatus { LOADED, MISSING, OLDER_VERSION, NEWER_VERSION, INVALID, IO_ERROR }
}
