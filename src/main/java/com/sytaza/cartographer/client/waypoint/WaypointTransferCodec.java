/*
 * Converts waypoint collections to and from a versioned JSON transfer document, and validates that
 * document on the way back in. encode sorts the waypoints by UUID text, rejects duplicates and
 * more than 10000 entries, and writes a root object holding the format, version, application
 * metadata, export instant, count and entry array. decode checks each document-level field in turn
 * and throws a TransferDocumentException, or UnsupportedTransferVersionException for a wrong
 * version, at the first failure. It then decodes each entry on its own, so a bad entry is counted
 * and described instead of aborting the import. Integer fields go through BigDecimal exact
 * conversion, so fractional or out-of-range values are rejected rather than truncated.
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

import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Pure JSON conversion and validation for waypoint transfer documents.
 *
 * <p>All parsing is property-addressed rather than Gson-reflection driven, and numeric fields are
 * read exactly so that overflowing values are rejected.</p>
 */
final class WaypointTransferCodec {
    /**
     * decode rejects the whole document unless its format property equals this string exactly.
     */
    static final String FORMAT = "307-studios-cartographer-waypoints";
    static final int CURRENT_VERSION = 1;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, computed in long arithmetic.
     */
    static final long MAX_FILE_BYTES = 16L * 1024L * 1024L;
    /**
     * Caps the issue list built by decode; invalid entries past this cap are still counted, but
     * only set issuesTruncated.
     */
    static final int MAX_REPORTED_DETAILS = 128;

    /**
     * Upper bound on the trimmed length of each application metadata string, enforced by
     * boundedMetadata.
     */
    private static final int MAX_APPLICATION_TEXT = 128;
    private static final String APPLICATION_NAME = "307 Studios - Cartographer";
    private static final String MOD_ID = "studios307_cartographer";

    /**
     * Pretty printing makes exported files readable; disabling HTML escaping keeps characters such
     * as <, > and & literal in names and descriptions instead of writing them as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Builds the complete document text; the result ends with the platform line separator.
     */
    String encode(Collection<Waypoint> waypoints, Instant exportedAt, String applicationVersion) {
        Objects.requireNonNull(waypoints, "waypoints");
        Objects.requireNonNull(exportedAt, "exportedAt");
        // Trimmed and checked for 1-128 characters before any output is built; a null version
        // throws NullPointerException.
        String version = boundedMetadata(applicationVersion, "applicationVersion");
        // Same 10000 limit that decode enforces, so anything encode produces can be read back.
        if (waypoints.size() > 10000) {
            throw new IllegalArgumentException("waypoint count exceeds 10000");
        }

        // Sorts a copy, leaving the caller's collection in its own order; sorting by UUID text
        // makes the output independent of the collection's iteration order.
        List<Waypoint> ordered = new ArrayList<>(waypoints);
        ordered.sort(Comparator.comparing(waypoint -> waypoint.id().toString()));
        // Two waypoints with the same UUID fail the whole export rather than producing a file that
        // decode would partly reject.
        Set<UUID> encodedIds = new HashSet<>();
        JsonArray entries = new JsonArray(ordered.size());
        for (Waypoint waypoint : ordered) {
            Waypoint value = Objects.requireNonNull(waypoint, "waypoint");
            if (!encodedIds.add(value.id())) {
                throw new IllegalArgumentException("duplicate waypoint UUID " + value.id());
            }
            entries.add(encodeWaypoint(value));
        }

        JsonObject application = new JsonObject();
        application.addProperty("name", APPLICATION_NAME);
        application.addProperty("modId", MOD_ID);
        application.addProperty("version", version);

        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("version", CURRENT_VERSION);
        root.add("application", application);
        // Instant.toString yields the ISO-8601 form that decode validates with Instant.parse.
        root.addProperty("exportedAt", exportedAt.toString());
        // Redundant with the array length; decode rejects the document when the two disagree.
        root.addProperty("waypointCount", entries.size());
        root.add("waypoints", entries);
        return GSON.toJson(root) + System.lineSeparator();
    }

    /**
     * Parses and validates a document read from source, which is used only to label exceptions.
     */
    ParsedDocument decode(Path source, String json) throws WaypointTransferService.TransferDocumentException {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(json, "json");
        JsonElement document;
        try {
            document = JsonParser.parseString(json);
        } catch (JsonParseException | IllegalStateException exception) {
            throw invalid(source, "document is not valid JSON", exception);
        }
        if (!document.isJsonObject()) {
            throw invalid(source, "document root must be an object", null);
        }

        JsonObject root = document.getAsJsonObject();
        String format = requiredString(root, "format", "document", source);
        if (!FORMAT.equals(format)) {
            throw invalid(source, "unrecognized format identifier", null);
        }
        // Checked before the remaining fields, so a document of another version gets the dedicated
        // unsupported-version exception rather than a field error.
        int version = requiredInt(root, "version", "document", source);
        if (version != CURRENT_VERSION) {
            throw new WaypointTransferService.UnsupportedTransferVersionException(source, version);
        }

        JsonObject application = requiredObject(root, "application", "document", source);
        String applicationName;
        String applicationVersion;
        // requiredString failures propagate as document exceptions; only boundedMetadata's
        // IllegalArgumentException is caught here and rewrapped. modId must be present and
        // well-formed, but its value is not kept.
        try {
            applicationName = boundedMetadata(
                    requiredString(application, "name", "document.application", source), "application.name");
            boundedMetadata(requiredString(application, "modId", "document.application", source),
                    "application.modId");
            applicationVersion = boundedMetadata(
                    requiredString(application, "version", "document.application", source), "application.version");
        } catch (IllegalArgumentException exception) {
            throw invalid(source, exception.getMessage(), exception);
        }

        String timestamp = requiredString(root, "exportedAt", "document", source);
        // Length is capped before parsing; the parsed instant itself is discarded, since the
        // timestamp is only validated.
        if (timestamp.length() > 64) {
            throw invalid(source, "document.exportedAt is too long", null);
        }
        try {
            Instant.parse(timestamp);
        } catch (DateTimeException exception) {
            throw invalid(source, "document.exportedAt must be an ISO-8601 instant", exception);
        }

        JsonArray array = requiredArray(root, "waypoints", "document", source);
        // Checked before waypointCount, so an oversized array is reported as too large rather than
        // as a count mismatch.
        if (array.size() > 10000) {
            throw invalid(source, "document contains more than 10000 waypoints", null);
        }
        // For example, waypointCount 3 with a two-element array rejects the whole document.
        int declaredCount = requiredInt(root, "waypointCount", "document", source);
        if (declaredCount != array.size()) {
            throw invalid(source, "document.waypointCount does not match the waypoint array", null);
        }

        List<Waypoint> result = new ArrayList<>(array.size());
        List<WaypointTransferService.ImportIssue> issues = new ArrayList<>();
        Set<UUID> ids = new HashSet<>();
        int invalidEntries = 0;
        boolean issuesTruncated = false;
        // Each index ends either in result or in invalidEntries, which keeps the ParsedDocument
        // count invariant true.
        for (int index = 0; index < array.size(); index++) {
            try {
                JsonElement element = array.get(index);
                if (!element.isJsonObject()) {
                    throw new EntryFormatException("entry must be an object");
                }
                Waypoint waypoint = decodeWaypoint(element.getAsJsonObject());
                // The first occurrence of a UUID wins; if entries 0 and 4 share one, entry 0 is
                // imported and entry 4 is reported under index 4.
                if (!ids.add(waypoint.id())) {
                    throw new EntryFormatException("duplicates UUID " + waypoint.id());
                }
                result.add(waypoint);
            } catch (EntryFormatException | IllegalArgumentException | NullPointerException exception) {
                invalidEntries++;
                // For example, 200 bad entries give invalidEntries 200, 128 recorded issues and
                // issuesTruncated true.
                if (issues.size() < MAX_REPORTED_DETAILS) {
                    issues.add(new WaypointTransferService.ImportIssue(index, boundedIssueMessage(exception)));
                } else {
                    issuesTruncated = true;
                }
            }
        }
        // totalEntries is the raw array size, including entries that failed.
        return new ParsedDocument(applicationName, applicationVersion, array.size(), List.copyOf(result),
                invalidEntries, List.copyOf(issues), issuesTruncated);
    }

    private static JsonObject encodeWaypoint(Waypoint waypoint) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", waypoint.id().toString());
        entry.addProperty("kind", waypoint.kind().name());
        entry.addProperty("name", waypoint.name());
        entry.addProperty("group", waypoint.group());
        entry.addProperty("description", waypoint.description());
        // %06X pads to six uppercase hex digits, so 0x00FF00 becomes "#00FF00", the form
        // entryColor accepts.
        entry.addProperty("color", String.format(Locale.ROOT, "#%06X", waypoint.colorRgb()));
        entry.addProperty("icon", waypoint.icon());
        entry.addProperty("x", waypoint.x());
        entry.addProperty("y", waypoint.y());
        entry.addProperty("z", waypoint.z());
        entry.addProperty("dimension", waypoint.dimensionId());
        entry.addProperty("visible", waypoint.visible());
        entry.addProperty("global", waypoint.global());
        entry.addProperty("createdAt", waypoint.createdAtEpochMillis());
        entry.addProperty("updatedAt", waypoint.updatedAtEpochMillis());
        return entry;
    }

    /**
     * Reads and checks the fields in argument order, so the first missing or malformed field is
     * the one reported.
     */
    private static Waypoint decodeWaypoint(JsonObject entry) throws EntryFormatException {
        UUID id;
        try {
            String encodedId = entryString(entry, "id");
            id = UUID.fromString(encodedId);
            // UUID.fromString accepts shortened groups; "1-2-3-4-5" parses but prints as
            // 00000001-0002-0003-0004-000000000005, so this round-trip comparison rejects it while
            // still allowing either letter case.
            if (!id.toString().equalsIgnoreCase(encodedId)) {
                throw new IllegalArgumentException("not canonical");
            }
        } catch (IllegalArgumentException exception) {
            throw new EntryFormatException("id must be a canonical UUID", exception);
        }
        Waypoint.Kind kind;
        try {
            // Trimmed and upper-cased with the root locale, so " death " resolves to DEATH
            // regardless of the default locale.
            kind = Waypoint.Kind.valueOf(entryString(entry, "kind").trim()
                    .toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new EntryFormatException("kind must be USER or DEATH", exception);
        }
        // Arguments are positional and must stay in the order of Waypoint's constructor
        // parameters.
        return new Waypoint(
                id,
                kind,
                entryString(entry, "name"),
                entryString(entry, "group"),
                entryString(entry, "description"),
                entryColor(entry, "color"),
                entryString(entry, "icon"),
                entryDouble(entry, "x"),
                entryDouble(entry, "y"),
                entryDouble(entry, "z"),
                entryString(entry, "dimension"),
                entryBoolean(entry, "visible"),
                entryBoolean(entry, "global"),
                entryLong(entry, "createdAt"),
                entryLong(entry, "updatedAt"));
    }

    /**
     * A missing member and a non-object member produce the same message, for example
     * "document.application must be an object".
     */
    private static JsonObject requiredObject(JsonObject object, String name, String location, Path source)
            throws WaypointTransferService.TransferDocumentException {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonObject()) {
            throw invalid(source, location + "." + name + " must be an object", null);
        }
        return value.getAsJsonObject();
    }

    private static JsonArray requiredArray(JsonObject object, String name, String location, Path source)
            throws WaypointTransferService.TransferDocumentException {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonArray()) {
            throw invalid(source, location + "." + name + " must be an array", null);
        }
        return value.getAsJsonArray();
    }

    private static String requiredString(JsonObject object, String name, String location, Path source)
            throws WaypointTransferService.TransferDocumentException {
        // primitive returns null for an absent member and for objects, arrays or JSON null, so all
        // of these fail the string check.
        JsonPrimitive primitive = primitive(object, name);
        if (primitive == null || !primitive.isString()) {
            throw invalid(source, location + "." + name + " must be a string", null);
        }
        return primitive.getAsString();
    }

    private static int requiredInt(JsonObject object, String name, String location, Path source)
            throws WaypointTransferService.TransferDocumentException {
        JsonPrimitive primitive = primitive(object, name);
        if (primitive == null || !primitive.isNumber()) {
            throw invalid(source, location + "." + name + " must be an integer", null);
        }
        try {
            // Exact conversion accepts 1.0 as 1 but rejects 1.5 and 2147483648;
            // NumberFormatException covers numeric text that cannot be turned into a BigDecimal.
            return primitive.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException | NumberFormatException exception) {
            throw invalid(source, location + "." + name + " must be an exact integer", exception);
        }
    }

    /**
     * Unlike application metadata, entry strings are neither trimmed nor length-checked here; an
     * empty string is accepted.
     */
    private static String entryString(JsonObject object, String name) throws EntryFormatException {
        JsonPrimitive primitive = primitive(object, name);
        if (primitive == null || !primitive.isString()) {
            throw new EntryFormatException(name + " must be a string");
        }
        return primitive.getAsString();
    }

    private static boolean entryBoolean(JsonObject object, String name) throws EntryFormatException {
        JsonPrimitive primitive = primitive(object, name);
        if (primitive == null || !primitive.isBoolean()) {
            throw new EntryFormatException(name + " must be a boolean");
        }
        return primitive.getAsBoolean();
    }

    private static double entryDouble(JsonObject object, String name) throws EntryFormatException {
        JsonPrimitive primitive = primitive(object, name);
        if (primitive == null || !primitive.isNumber()) {
            throw new EntryFormatException(name + " must be a number");
        }
        try {
            // A literal too large for a double, such as 1e400, becomes infinite and is rejected by
            // the finite check below.
            double value = primitive.getAsDouble();
            if (!Double.isFinite(value)) {
                throw new NumberFormatException("not finite");
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new EntryFormatException(name + " must be a finite number", exception);
        }
    }

    private static long entryLong(JsonObject object, String name) throws EntryFormatException {
        JsonPrimitive primitive = primitive(object, name);
        if (primitive == null || !primitive.isNumber()) {
            throw new EntryFormatException(name + " must be an integer");
        }
        try {
            // Exact conversion rejects fractions and values outside the long range, for example
            // 9223372036854775808.
            return primitive.getAsBigDecimal().longValueExact();
        } catch (ArithmeticException | NumberFormatException exception) {
            throw new EntryFormatException(name + " must be an exact 64-bit integer", exception);
        }
    }

    private static int entryColor(JsonObject object, String name) throws EntryFormatException {
        JsonPrimitive primitive = primitive(object, name);
        if (primitive == null || !primitive.isString()) {
            throw new EntryFormatException(name + " must use a #RRGGBB string");
        }
        String text = primitive.getAsString();
        // matches requires the whole string to fit the pattern, so "#ff8000" passes and becomes
        // 0xFF8000 = 16744448; six hex digits always fit in a positive int.
        if (!text.matches("#[0-9a-fA-F]{6}")) {
            throw new EntryFormatException(name + " must use #RRGGBB");
        }
        return Integer.parseInt(text.substring(1), 16);
    }

    /**
     * Shared by every field reader, so the absent and non-primitive cases are handled the same way
     * everywhere.
     */
    private static JsonPrimitive primitive(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsJsonPrimitive() : null;
    }

    /**
     * Returns the trimmed value, so "  1.2.0 " becomes "1.2.0"; a whitespace-only or empty value
     * fails, and length counts UTF-16 chars.
     */
    private static String boundedMetadata(String value, String name) {
        Objects.requireNonNull(value, name);
        String normalized = value.trim();
        if (normalized.isEmpty() || normalized.length() > MAX_APPLICATION_TEXT) {
            throw new IllegalArgumentException(name + " must contain 1-" + MAX_APPLICATION_TEXT + " characters");
        }
        return normalized;
    }

    /**
     * Falls back to a generic message when the exception has none, then trims it and keeps at most
     * 512 chars.
     */
    private static String boundedIssueMessage(Exception exception) {
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            message = "entry contains an invalid field";
        }
        message = message.trim();
        return message.length() <= 512 ? message : message.substring(0, 512);
    }

    /**
     * Builds the exception without throwing it, so callers write throw invalid(...) and the
     * compiler sees that the branch ends.
     */
    private static WaypointTransferService.TransferDocumentException invalid(Path source, String message,
            Throwable cause) {
        return new WaypointTransferService.TransferDocumentException(source, message, cause);
    }

    /**
     * Result of decode: the application metadata, the accepted waypoints and a summary of the
     * rejected entries.
     */
    record ParsedDocument(String applicationName, String applicationVersion, int totalEntries,
            List<Waypoint> waypoints, int invalidEntries, List<WaypointTransferService.ImportIssue> issues,
            boolean issuesTruncated) {
        ParsedDocument {
            Objects.requireNonNull(applicationName, "applicationName");
            Objects.requireNonNull(applicationVersion, "applicationVersion");
            // List.copyOf makes both lists unmodifiable and rejects null elements.
            waypoints = List.copyOf(Objects.requireNonNull(waypoints, "waypoints"));
            issues = List.copyOf(Objects.requireNonNull(issues, "issues"));
            // Every counted entry must be either accepted or invalid; for example, 10 total
            // entries with 7 waypoints requires invalidEntries to be 3.
            if (totalEntries < 0 || invalidEntries < 0
                    || waypoints.size() + invalidEntries != totalEntries) {
                throw new IllegalArgumentException("invalid parsed document counts");
            }
        }
    }

    /**
     * A checked exception for errors in a single entry, caught per entry in decode so they never
     * escape as document-level failures.
     */
    private static final class EntryFormatException extends Exception {
        EntryFormatException(String message) {
            super(message);
        }

        EntryFormatException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
