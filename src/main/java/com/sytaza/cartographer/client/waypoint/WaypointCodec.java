/*
 * Converts a collection of waypoints to a versioned JSON document bound to one world's storage
 * key, and parses such a document back into validated Waypoint instances. encode sorts by UUID
 * text and rejects duplicate ids or more than MAX_WAYPOINTS entries. decode checks JSON shape,
 * version, world key and count before reading each entry through the typed field helpers, each of
 * which goes through primitive, so missing keys, JSON null, arrays and objects are all treated as
 * absent. Field-level failures, including those raised by the Waypoint constructor, surface as
 * WaypointFormatException naming the entry index, so callers handle a single checked exception
 * type.
 */
package com.sytaza.cartographer.client.waypoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sytaza.cartographer.client.map.cache.MapWorldIdentity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class WaypointCodec {

    /**
     * Written into every encoded document and the only version decode accepts; any other value
     * raises UnsupportedWaypointVersionException.
     */
    static final int CURRENT_VERSION = 1;
    /**
     * Enforced on both sides, so a document produced by encode stays within what decode accepts.
     */
    static final int MAX_WAYPOINTS = 10_000;

    /**
     * HTML escaping is off, so characters such as < or & in names are written literally rather
     * than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Throws IllegalArgumentException instead of producing a document when the collection is too
     * large or repeats an id; no text is returned until every entry has been converted.
     */
    String encode(MapWorldIdentity identity, Collection<Waypoint> waypoints) {
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(waypoints, "waypoints");
        if (waypoints.size() > MAX_WAYPOINTS) {
            throw new IllegalArgumentException("waypoint count exceeds " + MAX_WAYPOINTS);
        }

        JsonObject root = new JsonObject();
        root.addProperty("version", CURRENT_VERSION);
        root.addProperty("worldKey", identity.worldStorageKey());

        // Sorting a copy by UUID string makes the output independent of the collection's iteration
        // order, so saving the same set twice yields identical text.
        List<Waypoint> ordered = new ArrayList<>(waypoints);
        ordered.sort(Comparator.comparing(waypoint -> waypoint.id().toString()));

        JsonArray array = new JsonArray(ordered.size());
        // Two distinct Waypoint objects sharing an id are refused here, because decode would
        // reject the resulting document for the same reason.
        Set<UUID> encodedIds = new HashSet<>();
        for (Waypoint waypoint : ordered) {
            if (!encodedIds.add(waypoint.id())) {
                throw new IllegalArgumentException("duplicate waypoint UUID " + waypoint.id());
            }
            JsonObject object = new JsonObject();
            object.addProperty("id", waypoint.id().toString());
            object.addProperty("kind", waypoint.kind().name());
            object.addProperty("name", waypoint.name());
            object.addProperty("group", waypoint.group());
            object.addProperty("description", waypoint.description());
            // Written as six zero-padded uppercase hex digits: 0x00FF80 becomes #00FF80 and
            // 0x0000FF becomes #0000FF.
            object.addProperty("color", String.format(Locale.ROOT, "#%06X", waypoint.colorRgb()));
            object.addProperty("icon", waypoint.icon());
            object.addProperty("x", waypoint.x());
            object.addProperty("y", waypoint.y());
            object.addProperty("z", waypoint.z());
            object.addProperty("dimension", waypoint.dimensionId());
            object.addProperty("visible", waypoint.visible());
            object.addProperty("global", waypoint.global());
            object.addProperty("createdAt", waypoint.createdAtEpochMillis());
            object.addProperty("updatedAt", waypoint.updatedAtEpochMillis());
            array.add(object);
        }
        root.add("waypoints", array);
        // The trailing separator is platform-dependent, so the same data can end in \n on one
        // system and \r\n on another.
        return GSON.toJson(root) + System.lineSeparator();
    }

    /**
     * Checks run from the outside in: parse, root type, version, world key, array type and size,
     * then each entry in order. The first failure aborts the whole decode, so a single bad entry
     * yields no waypoints at all.
     */
    List<Waypoint> decode(MapWorldIdentity identity, String json) throws WaypointFormatException {
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(json, "json");

        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json);
        } catch (JsonParseException | IllegalStateException exception) {
            throw new WaypointFormatException("document is not valid JSON", exception);
        }
        if (!parsed.isJsonObject()) {
            throw new WaypointFormatException("document root must be an object");
        }

        JsonObject root = parsed.getAsJsonObject();
        // The version is checked before the world key, so a document in another format version is
        // reported as unsupported even if its world key would also fail.
        int version = requiredInt(root, "version", "document");
        if (version != CURRENT_VERSION) {
            throw new UnsupportedWaypointVersionException(version);
        }
        String storedIdentity = requiredString(root, "worldKey", "document");
        // The comparison is exact and case-sensitive, so a worldKey that differs from the supplied
        // identity even only in case or surrounding whitespace is refused.
        if (!storedIdentity.equals(identity.worldStorageKey())) {
            throw new WaypointFormatException("document identity does not match its storage directory");
        }

        JsonElement array = root.get("waypoints");
        if (array == null || !array.isJsonArray()) {
            throw new WaypointFormatException("document.waypoints must be an array");
        }
        JsonArray values = array.getAsJsonArray();
        // Counted before any entry is read or the result list is allocated.
        if (values.size() > MAX_WAYPOINTS) {
            throw new WaypointFormatException("document contains more than " + MAX_WAYPOINTS + " waypoints");
        }

        List<Waypoint> waypoints = new ArrayList<>(values.size());
        Set<UUID> ids = new HashSet<>();
        for (int index = 0; index < values.size(); index++) {
            String location = "waypoints[" + index + "]";
            JsonElement element = values.get(index);
            if (!element.isJsonObject()) {
                throw new WaypointFormatException(location + " must be an object");
            }
            JsonObject object = element.getAsJsonObject();
            try {
                // UUID.fromString throws IllegalArgumentException on malformed text, which the
                // catch below turns into an invalid-field error for this entry.
                UUID id = UUID.fromString(requiredString(object, "id", location));
                if (!ids.add(id)) {
                    throw new WaypointFormatException(location + " duplicates UUID " + id);
                }
                // Trimming and uppercasing accept " death " as DEATH; an unknown name makes
                // valueOf throw IllegalArgumentException.
                Waypoint.Kind kind = Waypoint.Kind.valueOf(
                        requiredString(object, "kind", location).trim().toUpperCase(Locale.ROOT));
                String dimension = requiredString(object, "dimension", location);
                // The constructor re-validates every value. A missing or non-string group or
                // description falls back to the defaults, and a missing or non-boolean global
                // defaults to true, but a group that is present and blank still fails validation.
                waypoints.add(new Waypoint(
                        id,
                        kind,
                        requiredString(object, "name", location),
                        optionalString(object, "group", Waypoint.DEFAULT_GROUP),
                        optionalString(object, "description", Waypoint.DEFAULT_DESCRIPTION),
                        requiredColor(object, "color", location),
                        requiredString(object, "icon", location),
                        requiredDouble(object, "x", location),
                        requiredDouble(object, "y", location),
                        requiredDouble(object, "z", location),
                        dimension,
                        requiredBoolean(object, "visible", location),
                        optionalBoolean(object, "global", true),
                        requiredLong(object, "createdAt", location),
                        requiredLong(object, "updatedAt", location)));
            } catch (WaypointFormatException exception) {
                // Format errors raised inside the block, such as the duplicate-UUID check or a
                // helper's specific message, pass through unchanged instead of being wrapped by
                // the catch below.
                throw exception;
            } catch (IllegalArgumentException | NullPointerException exception) {
                // Failures from UUID parsing, Kind.valueOf and the Waypoint constructor, including
                // its null checks, are reported against this entry's index, with the original
                // exception as cause.
                throw new WaypointFormatException(location + " contains an invalid field", exception);
            }
        }
        // Returns an unmodifiable list in document order; unlike encode, no sorting happens here.
        return List.copyOf(waypoints);
    }

    /**
     * Numbers and booleans are not coerced to text, so a name written as the number 5 fails here.
     */
    private static String requiredString(JsonObject object, String name, String location)
            throws WaypointFormatException {
        JsonPrimitive primitive = primitive(object, name);
        if (primitive == null || !primitive.isString()) {
            throw new WaypointFormatException(location + "." + name + " must be a string");
        }
        return primitive.getAsString();
    }

    private static boolean requiredBoolean(JsonObject object, String name, String location)
            throws WaypointFormatException {
        JsonPrimitive primitive = primitive(object, name);
        if (primitive == null || !primitive.isBoolean()) {
            throw new WaypointFormatException(location + "." + name + " must be a boolean");
        }
        return primitive.getAsBoolean();
    }

    /**
     * Any value that is not a JSON boolean, including the string "false", yields the fallback
     * rather than an error.
     */
    private static boolean optionalBoolean(JsonObject object, String name, boolean fallback) {
        JsonPrimitive primitive = primitive(object, name);
        return primitive == null || !primitive.isBoolean() ? fallback : primitive.getAsBoolean();
    }

    private static String optionalString(JsonObject object, String name, String fallback) {
        JsonPrimitive primitive = primitive(object, name);
        return primitive == null || !primitive.isString() ? fallback : primitive.getAsString();
    }

    /**
     * Reads through requiredLong and then narrows, so 2147483648 is rejected here instead of
     * wrapping to a negative int.
     */
    private static int requiredInt(JsonObject object, String name, String location)
            throws WaypointFormatException {
        long value = requiredLong(object, name, location);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new WaypointFormatException(location + "." + name + " is outside the integer range");
        }
        return (int) value;
    }

    /**
     * Going through BigDecimal rejects fractions and out-of-range values instead of truncating
     * them: 1.0 and 1e3 give 1 and 1000, while 1.5 or 9223372036854775808 fail.
     */
    private static long requiredLong(JsonObject object, String name, String location)
            throws WaypointFormatException {
        JsonPrimitive primitive = primitive(object, name);
        if (primitive == null || !primitive.isNumber()) {
            throw new WaypointFormatException(location + "." + name + " must be an integer");
        }
        try {
            return primitive.getAsBigDecimal().longValueExact();
        } catch (ArithmeticException | NumberFormatException exception) {
            throw new WaypointFormatException(location + "." + name
                    + " must be an exact 64-bit integer", exception);
        }
    }

    /**
     * A literal too large for a double, such as 1e400, parses to infinity and is rejected as
     * non-finite; the NumberFormatException thrown for it is caught just below, so both failure
     * paths share one message.
     */
    private static double requiredDouble(JsonObject object, String name, String location)
            throws WaypointFormatException {
        JsonPrimitive primitive = primitive(object, name);
        if (primitive == null || !primitive.isNumber()) {
            throw new WaypointFormatException(location + "." + name + " must be a number");
        }
        try {
            double value = primitive.getAsDouble();
            if (!Double.isFinite(value)) {
                throw new NumberFormatException("not finite");
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new WaypointFormatException(location + "." + name + " must be a finite number", exception);
        }
    }

    /**
     * Accepts either a #RRGGBB string in any letter case, as encode writes it, or a plain integer:
     * "#ff8800" gives 16746496, the same as the number 16746496. A negative number or a boolean
     * falls through to the range error.
     */
    private static int requiredColor(JsonObject object, String name, String location)
            throws WaypointFormatException {
        JsonPrimitive primitive = primitive(object, name);
        if (primitive == null) {
            throw new WaypointFormatException(location + "." + name + " is required");
        }
        if (primitive.isString()) {
            String text = primitive.getAsString();
            if (!text.matches("#[0-9a-fA-F]{6}")) {
                throw new WaypointFormatException(location + "." + name + " must use #RRGGBB");
            }
            return Integer.parseInt(text.substring(1), 16);
        }
        if (primitive.isNumber()) {
            int value = requiredInt(object, name, location);
            if (value >= 0 && value <= 0x00FF_FFFF) {
                return value;
            }
        }
        throw new WaypointFormatException(location + "." + name + " is outside the RGB range");
    }

    /**
     * Missing keys, JSON null, arrays and objects all come back as null, so each caller's null
     * check covers every non-primitive shape.
     */
    private static JsonPrimitive primitive(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || !element.isJsonPrimitive() ? null : element.getAsJsonPrimitive();
    }

    /**
     * Checked, so callers of decode must handle malformed documents explicitly; it is also the
     * base type of the version exception.
     */
    static class WaypointFormatException extends Exception {
        WaypointFormatException(String message) {
            super(message);
        }

        WaypointFormatException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Raised only when the version field is a valid integer that differs from CURRENT_VERSION, and
     * it carries that number so a handler catching this subclass separately can read it.
     */
    static final class UnsupportedWaypointVersionException extends WaypointFormatException {
        private final int version;

        UnsupportedWaypointVersionException(int version) {
            super("unsupported waypoint document version " + version);
            this.version = version;
        }

        int version() {
            return version;
        }
    }
}
