/*
 * Carries the observer-to-marker offsets, distances, compass bearing and vertical relation for one
 * marker, and rejects non-finite or out-of-range values. It also turns the distances into display
 * strings. All of that text goes through formatDistance, which gives whole metres below 1000 and
 * one-decimal kilometres below 10 km. From there on it gives grouped whole kilometres. The label
 * and navigation methods join these pieces with a bullet separator.
 */
package com.sytaza.cartographer.client.marker;

import java.util.Locale;

/** Distance and observer-relative metrics for one marker. */
public record MarkerMetrics(
        double deltaX,
        double deltaY,
        double deltaZ,
        double horizontalDistance,
        double distance3d,
        double bearingDegrees,
        VerticalRelation verticalRelation) {
    /**
     * The bearing must lie in [0, 360), so a value of exactly 360 is rejected rather than wrapped.
     */
    public MarkerMetrics {
        if (!Double.isFinite(deltaX)
                || !Double.isFinite(deltaY)
                || !Double.isFinite(deltaZ)
                || !Double.isFinite(horizontalDistance)
                || horizontalDistance < 0.0
                || !Double.isFinite(distance3d)
                || distance3d < 0.0
                || !Double.isFinite(bearingDegrees)
                || bearingDegrees < 0.0
                || bearingDegrees >= 360.0
                || verticalRelation == null) {
            throw new IllegalArgumentException("marker metrics must be finite and normalized");
        }
    }

    /**
     * The thresholds are tested before rounding. 999.6 gives "1,000 m" and 9960 gives "10.0 km",
     * while 1500 gives "1.5 km" and 1234567 gives "1,235 km". Locale.ROOT fixes the comma grouping
     * and the dot decimal separator.
     */
    public static String formatDistance(double blocks) {
        if (!Double.isFinite(blocks) || blocks < 0.0) {
            throw new IllegalArgumentException("distance must be finite and non-negative");
        }
        if (blocks < 1_000.0) {
            return String.format(Locale.ROOT, "%,.0f m", blocks);
        }
        double kilometres = blocks / 1_000.0;
        if (kilometres < 10.0) {
            return String.format(Locale.ROOT, "%.1f km", kilometres);
        }
        return String.format(Locale.ROOT, "%,.0f km", kilometres);
    }

    public String formattedHorizontalDistance() {
        return formatDistance(horizontalDistance);
    }

    public String formatted3dDistance() {
        return formatDistance(distance3d);
    }

    public String formattedVerticalDifference() {
        double magnitude = Math.abs(deltaY);
        // A sign appears from half a block, where the rounded magnitude is at least 1. So -0.4
        // gives "Y 0 m", -0.5 gives "Y -1 m" and -3 gives "Y -3 m".
        String sign = deltaY >= 0.5 ? "+" : deltaY <= -0.5 ? "-" : "";
        // Because the magnitude goes through formatDistance, large drops switch to kilometres as
        // well. A deltaY of -1500 gives "Y -1.5 km".
        return "Y " + sign + formatDistance(magnitude);
    }

    public String formattedNavigationDistance() {
        // Horizontal distance comes first, then the signed Y difference, for example "250 m  •  Y
        // +12 m".
        return formattedHorizontalDistance() + "  •  " + formattedVerticalDifference();
    }

    /**
     * A null or blank name throws IllegalArgumentException, not NullPointerException. The
     * stored-marker name is trimmed before the distance is appended.
     */
    public String labelWithDistance(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
        return name.trim() + "  •  " + formattedHorizontalDistance();
    }
}
