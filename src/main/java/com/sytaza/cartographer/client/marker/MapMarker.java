/*
 * Holds one marker's identity, category, icon, colour, name, position and dimension, and
 * normalizes them as it is built. Every instance has trimmed, non-blank text within the length
 * limits, a lowercase icon made only of the allowed characters, a 24-bit colour and finite
 * coordinates. The dimension checks compare the stored trimmed id with a trimmed caller value.
 */
package com.sytaza.cartographer.client.marker;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Immutable, validated map marker.
 */
public record MapMarker(
        UUID id,
        MarkerType type,
        String icon,
        int colorRgb,
        String name,
        double x,
        double y,
        double z,
        String dimensionId,
        boolean visible,
        boolean global) {
    /**
     * The limits apply to the trimmed text, so whitespace around a value does not count toward
     * them.
     */
    public static final int MAX_ICON_LENGTH = 96;
    public static final int MAX_NAME_LENGTH = 256;
    public static final int MAX_DIMENSION_LENGTH = 512;

    private static final Pattern ICON_PATTERN = Pattern.compile("[a-z0-9_.:/-]+");

    public MapMarker {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(type, "type");
        // Trimming and the length check run before lowercasing, so "  Stone " is stored as
        // "stone".
        icon = requireText(icon, "icon", MAX_ICON_LENGTH).toLowerCase(Locale.ROOT);
        if (!ICON_PATTERN.matcher(icon).matches()) {
            throw new IllegalArgumentException("icon contains unsupported characters");
        }
        // The colour is a packed 0xRRGGBB value with no alpha byte, so negative values and
        // anything above 0xFFFFFF are rejected.
        if (colorRgb < 0 || colorRgb > 0xFFFFFF) {
            throw new IllegalArgumentException("colorRgb must be between #000000 and #FFFFFF");
        }
        name = requireText(name, "name", MAX_NAME_LENGTH);
        x = finiteCoordinate(x, "x");
        y = finiteCoordinate(y, "y");
        z = finiteCoordinate(z, "z");
        dimensionId = requireText(dimensionId, "dimensionId", MAX_DIMENSION_LENGTH);
    }

    public boolean isInDimension(String currentDimensionId) {
        // Only whitespace around the argument is ignored. The match is exact and case-sensitive,
        // and a null argument throws NullPointerException.
        return dimensionId.equals(Objects.requireNonNull(currentDimensionId, "currentDimensionId").trim());
    }

    public boolean isVisibleIn(String currentDimensionId) {
        return visible && isInDimension(currentDimensionId);
    }

    private static double finiteCoordinate(double value, String axis) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(axis + " coordinate must be finite");
        }
        // Record equality compares double components as Double.compare does, so storing -0.0 as
        // 0.0 keeps markers at 0.0 and -0.0 equal.
        return value == -0.0 ? 0.0 : value;
    }

    /**
     * A null value throws NullPointerException carrying the field name. Blank or overlong text
     * throws IllegalArgumentException. Otherwise the trimmed string is returned.
     */
    private static String requireText(String value, String field, int maximumLength) {
        Objects.requireNonNull(value, field);
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        if (trimmed.length() > maximumLength) {
            throw new IllegalArgumentException(field + " exceeds " + maximumLength + " characters");
        }
        return trimmed;
    }
}
