/*
 * Defines an immutable waypoint value whose canonical constructor normalizes and checks each text,
 * colour and coordinate field, so any instance that exists already satisfies these bounds. The
 * package-private static validators are shared with WaypointEdit, which runs the same checks on
 * edited values before apply copies them into a new Waypoint. Changes are made by building new
 * instances: apply and withVisible keep the id, kind and creation time and take a caller-supplied
 * update time, which the constructor again checks against the creation time.
 */
package com.sytaza.cartographer.client.waypoint;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Immutable persisted waypoint record.
 *
 * <p>All text fields are trimmed and length-bounded, coordinates must be
 * finite, and timestamps must be non-negative with the update time not
 * preceding the creation time.
 */
public record Waypoint(UUID id,
                       Kind kind,
                       String name,
                       String group,
                       String description,
                       int colorRgb,
                       String icon,
                       double x,
                       double y,
                       double z,
                       String dimensionId,
                       boolean visible,
                       boolean global,
                       long createdAtEpochMillis,
                       long updatedAtEpochMillis) {

    /**
     * Limits apply to the trimmed text, so surrounding whitespace never counts toward them; a
     * 100-character name with 4 leading spaces trims to 96 and passes.
     */
    public static final int MAX_NAME_LENGTH = 96;
    public static final int MAX_GROUP_LENGTH = 64;
    public static final int MAX_DESCRIPTION_LENGTH = 512;
    public static final int MAX_ICON_LENGTH = 64;
    public static final int MAX_DIMENSION_LENGTH = 512;
    public static final String DEFAULT_GROUP = "General";
    public static final String DEFAULT_DESCRIPTION = "";

    /**
     * Matched after lowercasing, so only lowercase ASCII letters, digits and the characters _ . :
     * / - may appear; an icon id containing a space, for example, is rejected.
     */
    private static final Pattern ICON_PATTERN =
            Pattern.compile("[a-z0-9_.:/-]+");

    public enum Kind {
        USER,
        DEATH
    }

    /**
     * Reassigning the parameters stores the normalized values: trimmed text, a lowercased icon,
     * and zero in place of negative zero. A null id, kind or text value throws
     * NullPointerException, while range and format failures throw IllegalArgumentException.
     */
    public Waypoint {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(kind, "kind");
        name = validateName(name);
        group = validateGroup(group);
        description = validateDescription(description);
        colorRgb = validateColor(colorRgb);
        icon = validateIcon(icon);
        x = validateCoordinate(x, "x");
        y = validateCoordinate(y, "y");
        z = validateCoordinate(z, "z");
        dimensionId = validateDimension(dimensionId);
        if (createdAtEpochMillis < 0L) {
            throw new IllegalArgumentException("createdAtEpochMillis must not be negative");
        }
        // Equal times are allowed, but an update time of 999 against a creation time of 1000 is
        // rejected.
        if (updatedAtEpochMillis < createdAtEpochMillis) {
            throw new IllegalArgumentException("updatedAtEpochMillis must not precede creation");
        }
    }

    /**
     * Convenience form for callers without a description, which stores the empty default.
     */
    public Waypoint(UUID id,
                    Kind kind,
                    String name,
                    String group,
                    int colorRgb,
                    String icon,
                    double x,
                    double y,
                    double z,
                    String dimensionId,
                    boolean visible,
                    boolean global,
                    long createdAtEpochMillis,
                    long updatedAtEpochMillis) {
        this(id, kind, name, group, DEFAULT_DESCRIPTION, colorRgb, icon, x, y, z,
                dimensionId, visible, global, createdAtEpochMillis, updatedAtEpochMillis);
    }

    public boolean isDeathPoint() {
        return kind == Kind.DEATH;
    }

    /**
     * Takes every editable field from the edit but keeps id, kind and createdAtEpochMillis; an
     * update time earlier than the creation time makes the constructor throw.
     */
    public Waypoint apply(WaypointEdit edit, long updatedAtEpochMillis) {
        Objects.requireNonNull(edit, "edit");
        return new Waypoint(id, kind, edit.name(), edit.group(), edit.description(), edit.colorRgb(),
                edit.icon(), edit.x(), edit.y(), edit.z(), edit.dimensionId(), edit.visible(),
                edit.global(), createdAtEpochMillis, updatedAtEpochMillis);
    }

    /**
     * Copies every field except visibility and update time, and the new update time is subject to
     * the same creation-time check.
     */
    public Waypoint withVisible(boolean newVisible, long updatedAtEpochMillis) {
        return new Waypoint(id, kind, name, group, description, colorRgb, icon, x, y, z,
                dimensionId, newVisible, global, createdAtEpochMillis, updatedAtEpochMillis);
    }

    static String validateName(String value) {
        return requireText(value, "name", MAX_NAME_LENGTH);
    }

    static String validateGroup(String value) {
        return requireText(value, "group", MAX_GROUP_LENGTH);
    }

    /**
     * Unlike the other text fields, a description may be blank, and whitespace-only input becomes
     * the empty string.
     */
    static String validateDescription(String value) {
        Objects.requireNonNull(value, "description");
        String trimmed = value.trim();
        if (trimmed.length() > MAX_DESCRIPTION_LENGTH) {
            throw new IllegalArgumentException(
                    "description exceeds " + MAX_DESCRIPTION_LENGTH + " characters");
        }
        return trimmed;
    }

    /**
     * The range leaves no room for an alpha byte: 0xFF0000 passes, while 0xFF000000 is a negative
     * int and is rejected.
     */
    static int validateColor(int value) {
        if (value < 0 || value > 0x00FFFFFF) {
            throw new IllegalArgumentException("colorRgb must be between #000000 and #FFFFFF");
        }
        return value;
    }

    /**
     * The 64-character bound is checked on the trimmed text before lowercasing; " Flag " is stored
     * as "flag".
     */
    static String validateIcon(String value) {
        String normalized = requireText(value, "icon", MAX_ICON_LENGTH)
                .toLowerCase(Locale.ROOT);
        if (!ICON_PATTERN.matcher(normalized).matches()) {
            throw new IllegalArgumentException("icon contains unsupported characters");
        }
        return normalized;
    }

    /**
     * In Java -0.0 == 0.0 holds, so both zeros return positive 0.0; this stops record equality,
     * which compares double components as Double.compare does, from telling two otherwise
     * identical waypoints apart.
     */
    static double validateCoordinate(double value, String axis) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(axis + " coordinate must be finite");
        }
        return value == -0.0D ? 0.0D : value;
    }

    static String validateDimension(String value) {
        return requireText(value, "dimensionId", MAX_DIMENSION_LENGTH);
    }

    /**
     * Shared by the required text fields: it trims first, then rejects empty results and results
     * longer than maximumLength, naming the field in the message.
     */
    private static String requireText(String value, String name, int maximumLength) {
        Objects.requireNonNull(value, name);
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        if (trimmed.length() > maximumLength) {
            throw new IllegalArgumentException(name + " exceeds " + maximumLength + " characters");
        }
        return trimmed;
    }
}
