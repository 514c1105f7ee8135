/*
 * Converts a CartographerConfig to pretty-printed JSON and back, reading leniently so a
 * hand-edited or partial file still yields a full config. encode writes every field, nested
 * objects included, under fixed keys. decode parses the text, fails only on broken JSON or a
 * non-object root, and reads each key through small typed helpers that return the matching value
 * from CartographerConfig.defaults() when a key is absent, the wrong JSON type or out of range.
 * The result pairs the config with the version number found in the file, so callers can compare it
 * against CURRENT_VERSION.
 */
package com.sytaza.cartographer.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** JSON encoding and lenient decoding for {@link CartographerConfig}. */
public final class CartographerConfigCodec {
	/** Version written by this data model. */
	public static final int CURRENT_VERSION = 4;

	/**
	 * Used only by encode to format output; decode uses JsonParser directly, so these settings
	 * never affect reading.
	 */
	private final Gson gson;

	public CartographerConfigCodec() {
		this(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create());
	}

	/**
	 * Package-private so another Gson can be supplied; a null instance fails here rather than on
	 * the first encode.
	 */
	CartographerConfigCodec(Gson gson) {
		this.gson = Objects.requireNonNull(gson, "gson");
	}

	/** Serialize a complete configuration as human-readable JSON. */
	public String encode(CartographerConfig value) {
		CartographerConfig config = Objects.requireNonNull(value, "value");
		JsonObject root = new JsonObject();
		root.addProperty("version", CURRENT_VERSION);
		root.addProperty("minimapEnabled", config.minimapEnabled());
		root.addProperty("shape", config.shape().name());
		root.addProperty("orientation", config.orientation().name());
		root.addProperty("sizePreset", config.sizePreset().name());
		root.addProperty("zoomLevel", config.zoomLevel());
		root.addProperty("theme", config.theme().name());

		JsonObject hud = new JsonObject();
		hud.addProperty("anchor", config.hud().anchor().name());
		hud.addProperty("offsetX", config.hud().offsetX());
		hud.addProperty("offsetY", config.hud().offsetY());
		hud.addProperty("scale", config.hud().scale());
		hud.addProperty("opacity", config.hud().opacity());
		root.add("hud", hud);

		JsonArray chips = new JsonArray();
		// Iterating the enum's values() rather than the config's set writes chips in declaration
		// order, so the output is the same whatever set type infoChips() returns.
		for (CartographerConfig.InfoChip chip : CartographerConfig.InfoChip.values())
			if (config.infoChips().contains(chip)) chips.add(chip.name());
		root.add("infoChips", chips);

		JsonObject updateRates = new JsonObject();
		updateRates.addProperty("mapUpdatesPerSecond", config.updateRates().mapUpdatesPerSecond());
		updateRates.addProperty("radarUpdatesPerSecond", config.updateRates().radarUpdatesPerSecond());
		root.add("updateRates", updateRates);

		JsonObject navigation = new JsonObject();
		navigation.addProperty("smartRoutesEnabled", config.navigation().smartRoutesEnabled());
		navigation.addProperty("breadcrumbsEnabled", config.navigation().breadcrumbsEnabled());
		navigation.addProperty("radarLabelsEnabled", config.navigation().radarLabelsEnabled());
		root.add("navigation", navigation);
		root.addProperty("qualityPreset", config.qualityPreset().name());

		JsonObject fairPlay = new JsonObject();
		fairPlay.addProperty("caveMappingEnabled", config.fairPlay().caveMappingEnabled());
		fairPlay.addProperty("entityRadarEnabled", config.fairPlay().entityRadarEnabled());
		fairPlay.addProperty("playerRadarEnabled", config.fairPlay().playerRadarEnabled());
		fairPlay.addProperty("droppedItemRadarEnabled", config.fairPlay().droppedItemRadarEnabled());
		fairPlay.addProperty("waypointSharingEnabled", config.fairPlay().waypointSharingEnabled());
		root.add("fairPlay", fairPlay);
		// The trailing platform line separator ends the file with a newline.
		return gson.toJson(root) + System.lineSeparator();
	}

	/**
	 * Decode JSON, using defaults for missing or invalid fields and preserving the source version.
	 * Throws only when the document is not valid JSON or its root is not an object.
	 */
	public DecodedConfig decode(String json) throws ConfigFormatException {
		Objects.requireNonNull(json, "json");
		JsonElement document;
		try {
			// Any parse failure is rethrown as the checked ConfigFormatException, keeping the
			// original as its cause.
			document = JsonParser.parseString(json);
		} catch (JsonParseException | IllegalStateException exception) {
			throw new ConfigFormatException("Configuration is not valid JSON", exception);
		}
		// A top-level array, string, number or null parses without error but still leaves no keys
		// to read, so it is rejected rather than quietly decoded to defaults.
		if (!document.isJsonObject())
			throw new ConfigFormatException("Configuration root must be a JSON object");
		JsonObject root = document.getAsJsonObject();
		CartographerConfig defaults = CartographerConfig.defaults();
		// A missing or non-integer version reads as 0, so an unversioned file reports as older
		// than CURRENT_VERSION (4).
		int sourceVersion = integer(root, "version", 0);
		boolean minimapEnabled = bool(root, "minimapEnabled", defaults.minimapEnabled());
		CartographerConfig.MinimapShape shape = enumValue(root, "shape", CartographerConfig.MinimapShape.class, defaults.shape());
		CartographerConfig.MapOrientation orientation = enumValue(root, "orientation", CartographerConfig.MapOrientation.class, defaults.orientation());
		CartographerConfig.MinimapSize sizePreset = enumValue(root, "sizePreset", CartographerConfig.MinimapSize.class, defaults.sizePreset());
		double zoomLevel = decimal(root, "zoomLevel", defaults.zoomLevel());
		CartographerConfig.VisualTheme theme = enumValue(root, "theme", CartographerConfig.VisualTheme.class, defaults.theme());
		CartographerConfig.HudSettings hudDefaults = defaults.hud();
		// Each nested section is all-or-nothing at the object level: if "hud" is absent or not an
		// object, the whole default HudSettings is used; if it is an object, each field inside
		// falls back on its own, so {"hud":{"scale":2}} keeps the default anchor, offsets and
		// opacity.
		JsonObject hudObject = object(root, "hud");
		CartographerConfig.HudSettings hud = hudObject == null ? hudDefaults : new CartographerConfig.HudSettings(
				enumValue(hudObject, "anchor", CartographerConfig.HudAnchor.class, hudDefaults.anchor()),
				integer(hudObject, "offsetX", hudDefaults.offsetX()),
				integer(hudObject, "offsetY", hudDefaults.offsetY()),
				decimal(hudObject, "scale", hudDefaults.scale()),
				decimal(hudObject, "opacity", hudDefaults.opacity()));
		// Passes the raw element, not a typed lookup, because info chips accept an array, an
		// object or null, each with its own rules.
		Set<CartographerConfig.InfoChip> infoChips = infoChips(root.get("infoChips"), defaults.infoChips());
		CartographerConfig.UpdateRates updateDefaults = defaults.updateRates();
		JsonObject updateObject = object(root, "updateRates");
		CartographerConfig.UpdateRates updateRates = updateObject == null ? updateDefaults : new CartographerConfig.UpdateRates(
				integer(updateObject, "mapUpdatesPerSecond", updateDefaults.mapUpdatesPerSecond()),
				integer(updateObject, "radarUpdatesPerSecond", updateDefaults.radarUpdatesPerSecond()));
		CartographerConfig.NavigationSettings navigationDefaults = defaults.navigation();
		JsonObject navigationObject = object(root, "navigation");
		CartographerConfig.NavigationSettings navigation = navigationObject == null
				? navigationDefaults
				: new CartographerConfig.NavigationSettings(
						bool(navigationObject, "smartRoutesEnabled", navigationDefaults.smartRoutesEnabled()),
						bool(navigationObject, "breadcrumbsEnabled", navigationDefaults.breadcrumbsEnabled()),
						bool(navigationObject, "radarLabelsEnabled", navigationDefaults.radarLabelsEnabled()));
		CartographerConfig.QualityPreset qualityPreset = enumValue(root, "qualityPreset",
				CartographerConfig.QualityPreset.class, defaults.qualityPreset());
		CartographerConfig.FairPlaySettings fairDefaults = defaults.fairPlay();
		JsonObject fairObject = object(root, "fairPlay");
		CartographerConfig.FairPlaySettings fairPlay = fairObject == null
				? fairDefaults
				: new CartographerConfig.FairPlaySettings(
						bool(fairObject, "caveMappingEnabled", fairDefaults.caveMappingEnabled()),
						bool(fairObject, "entityRadarEnabled", fairDefaults.entityRadarEnabled()),
						bool(fairObject, "playerRadarEnabled", fairDefaults.playerRadarEnabled()),
						bool(fairObject, "droppedItemRadarEnabled", fairDefaults.droppedItemRadarEnabled()),
						bool(fairObject, "waypointSharingEnabled", fairDefaults.waypointSharingEnabled()));
		CartographerConfig config = new CartographerConfig(minimapEnabled, shape, orientation, sizePreset, zoomLevel, theme, hud,
				infoChips, updateRates, navigation, qualityPreset, fairPlay);
		return new DecodedConfig(config, sourceVersion);
	}

	/**
	 * Returns null rather than throwing so callers can test for a missing or mistyped section with
	 * one null check.
	 */
	private static JsonObject object(JsonObject parent, String name) {
		JsonElement element = parent.get(name);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
	}

	/**
	 * Only a real JSON boolean counts; the string "true" or the number 1 yields the fallback.
	 */
	private static boolean bool(JsonObject object, String name, boolean fallback) {
		JsonPrimitive primitive = primitive(object, name);
		return primitive != null && primitive.isBoolean() ? primitive.getAsBoolean() : fallback;
	}

	/**
	 * Reads through a double so that 3.0 decodes to 3, while 3.5, 1e10, or a value below
	 * Integer.MIN_VALUE returns the fallback instead of being truncated or wrapped.
	 */
	private static int integer(JsonObject object, String name, int fallback) {
		JsonPrimitive primitive = primitive(object, name);
		if (primitive == null || !primitive.isNumber()) return fallback;
		try {
			double number = primitive.getAsDouble();
			// The rint comparison rejects any fractional part; the range checks keep the (int)
			// cast from clamping silently.
			if (!Double.isFinite(number) || number != Math.rint(number)
					|| number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) return fallback;
			return (int) number;
		} catch (NumberFormatException exception) {
			return fallback;
		}
	}

	/**
	 * Non-finite results, such as a numeric string that overflows to infinity, are replaced with
	 * the fallback so the config never holds NaN or infinity.
	 */
	private static double decimal(JsonObject object, String name, double fallback) {
		JsonPrimitive primitive = primitive(object, name);
		if (primitive == null || !primitive.isNumber()) return fallback;
		try {
			double value = primitive.getAsDouble();
			return Double.isFinite(value) ? value : fallback;
		} catch (NumberFormatException exception) {
			return fallback;
		}
	}

	/**
	 * Accepts only JSON strings, matched after normalization; for example " north-up " becomes
	 * NORTH_UP. Unknown names fall back rather than throwing.
	 */
	private static <E extends Enum<E>> E enumValue(JsonObject object, String name, Class<E> enumType, E fallback) {
		JsonPrimitive primitive = primitive(object, name);
		if (primitive == null || !primitive.isString()) return fallback;
		String normalized = normalizeEnumName(primitive.getAsString());
		try {
			return Enum.valueOf(enumType, normalized);
		} catch (IllegalArgumentException exception) {
			return fallback;
		}
	}

	/**
	 * Decodes the chip set from an array of names or an object of per-chip booleans; null, a
	 * missing key or any other JSON type returns the fallback unchanged.
	 */
	private static Set<CartographerConfig.InfoChip> infoChips(JsonElement element, Set<CartographerConfig.InfoChip> fallback) {
		if (element == null || element.isJsonNull()) return fallback;
		if (element.isJsonArray()) {
			JsonArray array = element.getAsJsonArray();
			EnumSet<CartographerConfig.InfoChip> result = EnumSet.noneOf(CartographerConfig.InfoChip.class);
			int validEntries = 0;
			for (JsonElement entry : array) {
				// Non-string entries are skipped and not counted, so [1, 2] behaves like a list of
				// unknown IDs and yields the fallback.
				if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()) continue;
				try {
					result.add(CartographerConfig.InfoChip.valueOf(normalizeEnumName(entry.getAsString())));
					// Duplicate names count again toward validEntries but add nothing new, because
					// the EnumSet ignores repeats.
					validEntries++;
				} catch (IllegalArgumentException ignored) {
					// Unknown IDs are skipped; known ones are kept.
				}
			}
			// A non-empty list containing only unknown IDs falls back to the defaults.
			// An empty list still decodes to no chips.
			return array.isEmpty() || validEntries > 0 ? result : fallback;
		}
		if (element.isJsonObject()) {
			// Object form keyed by lower-camel-case chip names, e.g. { "coordinates": true, ... }.
			JsonObject object = element.getAsJsonObject();
			// The object form edits the default set instead of replacing it, so chips not named
			// keep their default state. The empty case avoids EnumSet.copyOf, which throws on an
			// empty collection that is not itself an EnumSet.
			EnumSet<CartographerConfig.InfoChip> result = fallback.isEmpty()
					? EnumSet.noneOf(CartographerConfig.InfoChip.class)
					: EnumSet.copyOf(fallback);
			for (CartographerConfig.InfoChip chip : CartographerConfig.InfoChip.values()) {
				// Keys are looked up by lower-camel-case name, so LIGHT_LEVEL is read from
				// "lightLevel"; non-boolean values leave that chip unchanged.
				String camelCaseName = lowerCamelCase(chip.name());
				JsonPrimitive value = primitive(object, camelCaseName);
				if (value == null || !value.isBoolean()) continue;
				if (value.getAsBoolean()) result.add(chip);
				else result.remove(chip);
			}
			return result;
		}
		return fallback;
	}

	private static JsonPrimitive primitive(JsonObject object, String name) {
		JsonElement element = object.get(name);
		return element != null && element.isJsonPrimitive() ? element.getAsJsonPrimitive() : null;
	}

	/**
	 * Trims, then maps hyphens and spaces to underscores and uppercases in the root locale, so
	 * "light level" and "Light-Level" both become LIGHT_LEVEL regardless of the system locale.
	 */
	private static String normalizeEnumName(String value) {
		return value.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
	}

	/**
	 * Turns an enum constant name into its lower-camel-case key. Tracing LIGHT_LEVEL: "LIGHT" is
	 * lowercased to "light", the underscore is dropped and sets the flag, "L" is kept uppercase,
	 * and "EVEL" is lowercased, giving "lightLevel".
	 */
	private static String lowerCamelCase(String enumName) {
		StringBuilder result = new StringBuilder(enumName.length());
		boolean uppercaseNext = false;
		for (int index = 0; index < enumName.length(); index++) {
			char character = enumName.charAt(index);
			// Underscores are never copied; a run of them sets the flag only once, and a trailing
			// one has no effect.
			if (character == '_') uppercaseNext = true;
			else if (uppercaseNext) {
				result.append(Character.toUpperCase(character));
				uppercaseNext = false;
			} else result.append(Character.toLowerCase(character));
		}
		return result.toString();
	}

	/** Decoded configuration plus the serialized {@code version}. */
	public record DecodedConfig(CartographerConfig config, int sourceVersion) {
		/**
		 * Only the config is required; sourceVersion may be any int, including 0 for an
		 * unversioned file.
		 */
		public DecodedConfig {
			Objects.requireNonNull(config, "config");
		}
		/** Whether the source was written by this build's current schema. */
		public boolean isCurrentVersion() {
			// Both older and newer files return false here; the store tells the two apart itself.
			return sourceVersion == CURRENT_VERSION;
		}
	}

	/** Checked decode failure for malformed top-level configuration documents. */
	public static final class ConfigFormatException extends Exception {
		public ConfigFormatException(String message) {
			super(message);
		}
		public ConfigFormatException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
