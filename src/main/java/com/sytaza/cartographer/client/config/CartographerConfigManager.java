package com.sytaza.cartographer.client.config;

import java.io.IOException;
import java.util.Objects;
import java.util.function.UnaryOperator;

/** Thread-safe holder of the currently accepted client configuration. */
public final class CartographerConfigManager {
	/**
	 * Holder idiom: the instance, and the FabricLoader lookup, are created on the first get(), and
	 * class initialisation guarantees this happens only once.
	 */
	private static final class Holder {
		private static final CartographerConfigManager INSTANCE =
				new CartographerConfigManager(CartographerConfigStore.atFabricConfigPath());
	}

	private final CartographerConfigStore store;

	/**
	 * volatile lets current() read without the lock. Writers stay synchronized so that update's
	 * read-apply-write cannot lose a concurrent change.
	 */
	private volatile CartographerConfig current = CartographerConfig.defaults();
	private volatile CartographerConfigStore.LoadResult lastLoadResult;

	/** @return the shared config manager backed by the Fabric config directory. */
	public static CartographerConfigManager get() {
		return Holder.INSTANCE;
	}

	/** @return the shared config manager backed by the Fabric config directory. */
	public static CartographerConfigManager instance() {
		return get();
	}

	public CartographerConfigManager(CartographerConfigStore store) {
		this.store = Objects.requireNonNull(store, "store");
	}

	/** @return the current in-memory configuration. */
	public CartographerConfig current() {
		return current;
	}

	/** @return the most recent disk-load result, or null before {@link #load()}. */
	public CartographerConfigStore.LoadResult lastLoadResult() {
		return lastLoadResult;
	}

	/** Reload from disk, resetting pending in-memory edits. */
	public synchronized CartographerConfigStore.LoadResult load() {
		// A missing, unreadable or invalid file yields defaults, so this also replaces any current
		// config with defaults.
		CartographerConfigStore.LoadResult result = store.load();
		current = result.config();
		lastLoadResult = result;
		return result;
	}

	/** Replace the in-memory configuration without writing it to disk. */
	public synchronized CartographerConfig replace(CartographerConfig value) {
		current = Objects.requireNonNull(value, "value");
		return current;
	}

	/** Apply one change to the current configuration. Not persisted. */
	public synchronized CartographerConfig update(UnaryOperator<CartographerConfig> change) {
		CartographerConfig updated = Objects.requireNonNull(change, "change").apply(current);
		current = Objects.requireNonNull(updated, "change returned null");
		return current;
	}

	/** Persist the current configuration through the store. */
	public synchronized void save() throws IOException {
		// Holding the lock serialises file writes with other saves and updates.
		store.save(current);
	}

	/** Apply a change and keep it in memory only after it has been saved. */
	public synchronized CartographerConfig updateAndSave(UnaryOperator<CartographerConfig> change) throws IOException {
		CartographerConfig updated = Objects.requireNonNull(change, "change").apply(current);
		updated = Objects.requireNonNull(updated, "change returned null");
		// Saving before assigning means a failed write throws and leaves current unchanged.
		store.save(updated);
		current = updated;
		return current;
	}

	/** @return the persistent store backing this manager. */
	public CartographerConfigStore store() {
		return store;
	}
}
