/*
 * Turns a target waypoint plus the observer's position and yaw into a Guidance record holding a
 * state, a turn instruction and distance and bearing figures, and formats two display lines from
 * it. evaluate returns early when the dimensions differ; otherwise it adapts the waypoint to a
 * marker, gets metrics from the projector, converts Minecraft yaw to a compass bearing, derives a
 * signed heading error, and picks arrival from distance thresholds and a turn from the error.
 * Everything is static and holds no state.
 */
package com.sytaza.cartographer.client.navigation;

import com.sytaza.cartographer.client.marker.MapMarker;
import com.sytaza.cartographer.client.marker.MarkerMetrics;
import com.sytaza.cartographer.client.marker.MarkerObserver;
import com.sytaza.cartographer.client.marker.MarkerProjector;
import com.sytaza.cartographer.client.waypoint.Waypoint;
import com.sytaza.cartographer.client.waypoint.WaypointMarkerAdapter;

import java.util.Locale;
import java.util.Objects;

/** Converts world-space marker geometry into player-relative route instructions. */
public final class NavigationGuidance {
    /** Distances within which the target counts as reached. */
    public static final double ARRIVAL_HORIZONTAL_BLOCKS = 3.0D;
    /**
     * Arrival needs both limits at once; the vertical one also sets the ±0.5 block dead band used
     * by verticalText.
     */
    public static final double ARRIVAL_VERTICAL_BLOCKS = 3.0D;
    /** Heading error within which the player is considered on course. */
    public static final double ON_COURSE_DEGREES = 12.0D;
    /** Heading error at or beyond which the player is told to turn around. */
    public static final double TURN_AROUND_DEGREES = 150.0D;

    /**
     * Static utility; not instantiable.
     */
    private NavigationGuidance() {}

    /**
     * Throws on a null target or observer or a non-finite yaw; the Guidance constructor also
     * rejects a blank target name or dimension.
     */
    public static Guidance evaluate(
            final Waypoint target,
            final MarkerObserver observer,
            final double minecraftYawDegrees) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(observer, "observer");
        if (!Double.isFinite(minecraftYawDegrees)) {
            throw new IllegalArgumentException("minecraftYawDegrees must be finite");
        }
        // Exact string comparison with no trimming; on a mismatch no metrics are computed and all
        // numbers are reported as zero.
        if (!target.dimensionId().equals(observer.dimensionId())) {
            return new Guidance(
                    State.CROSS_DIMENSION,
                    Turn.NONE,
                    target.name(),
                    target.dimensionId(),
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D);
        }

        final MapMarker marker = WaypointMarkerAdapter.marker(target);
        final MarkerMetrics metrics = MarkerProjector.metrics(marker, observer);
        /* Minecraft yaw 0 faces south, while compass bearings use north as 0 and east as 90. */
        final double playerBearing = normalizeDegrees(minecraftYawDegrees + 180.0D);
        // Example: target bearing 90 (east) with yaw 0 gives a player bearing of 180 and an error
        // of signedDegrees(-90) = -90, so turnFor yields LEFT; with yaw -90 the bearing is 90 and
        // the error 0, so STRAIGHT.
        final double signedError = signedDegrees(metrics.bearingDegrees() - playerBearing);
        // Both distance limits are inclusive, so exactly 3 blocks still counts as arrived.
        final State state = metrics.horizontalDistance() <= ARRIVAL_HORIZONTAL_BLOCKS
                && Math.abs(metrics.deltaY()) <= ARRIVAL_VERTICAL_BLOCKS
                ? State.ARRIVED
                : State.EN_ROUTE;
        // Arrival overrides the heading, so an arrived target never gets a turn instruction.
        final Turn turn = state == State.ARRIVED ? Turn.NONE : turnFor(signedError);
        return new Guidance(
                state,
                turn,
                target.name(),
                target.dimensionId(),
                metrics.horizontalDistance(),
                metrics.deltaY(),
                metrics.bearingDegrees(),
                signedError);
    }

    /**
     * Both thresholds are inclusive: an error of exactly 12 is STRAIGHT and exactly 150 is AROUND.
     * A positive error means the target lies clockwise of the heading, hence RIGHT.
     */
    private static Turn turnFor(final double headingErrorDegrees) {
        final double error = Math.abs(headingErrorDegrees);
        if (error <= ON_COURSE_DEGREES) {
            return Turn.STRAIGHT;
        }
        if (error >= TURN_AROUND_DEGREES) {
            return Turn.AROUND;
        }
        return headingErrorDegrees > 0.0D ? Turn.RIGHT : Turn.LEFT;
    }

    /**
     * Maps any angle into [-180, 180): 190 becomes -170, and 180 itself becomes -180.
     */
    private static double signedDegrees(final double degrees) {
        final double normalized = normalizeDegrees(degrees);
        return normalized >= 180.0D ? normalized - 360.0D : normalized;
    }

    /**
     * Java % keeps the dividend's sign, so -30 % 360 = -30 is shifted to 330. The final check
     * catches a tiny negative remainder that rounds up to 360.0 when 360 is added.
     */
    private static double normalizeDegrees(final double degrees) {
        final double normalized = degrees % 360.0D;
        final double positive = normalized < 0.0D ? normalized + 360.0D : normalized;
        return positive == 360.0D ? 0.0D : positive;
    }

    public enum State {
        EN_ROUTE,
        ARRIVED,
        CROSS_DIMENSION
    }

    public enum Turn {
        NONE,
        STRAIGHT,
        LEFT,
        RIGHT,
        AROUND
    }

    public record Guidance(
            State state,
            Turn turn,
            String targetName,
            String targetDimension,
            double horizontalDistance,
            double deltaY,
            double bearingDegrees,
            double headingErrorDegrees) {
        /**
         * Trims both strings, then rejects empty text, a negative distance and any non-finite
         * number.
         */
        public Guidance {
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(turn, "turn");
            targetName = Objects.requireNonNull(targetName, "targetName").trim();
            targetDimension = Objects.requireNonNull(targetDimension, "targetDimension").trim();
            if (targetName.isEmpty()
                    || targetDimension.isEmpty()
                    || !Double.isFinite(horizontalDistance)
                    || horizontalDistance < 0.0D
                    || !Double.isFinite(deltaY)
                    || !Double.isFinite(bearingDegrees)
                    || !Double.isFinite(headingErrorDegrees)) {
                throw new IllegalArgumentException("guidance fields must be valid and finite");
            }
        }

        /**
         * The cross-dimension line shows the prettified dimension name instead of distances, since
         * those are zero in that state.
         */
        public String primaryLine() {
            return switch (state) {
                case EN_ROUTE -> targetName + " - " + MarkerMetrics.formatDistance(horizontalDistance)
                        + " - " + verticalText(deltaY);
                case ARRIVED -> "ARRIVED - " + targetName;
                case CROSS_DIMENSION -> "TARGET - " + targetName + " - " + dimensionName(targetDimension);
            };
        }

        /**
         * Empty unless en route. The bearing is rounded and zero-padded to three digits, with %
         * 360 turning a rounded 360 into 000. Example: RIGHT with error 45.4 and bearing 90 gives
         * "TURN RIGHT 45° - E 090°".
         */
        public String secondaryLine() {
            if (state != State.EN_ROUTE) {
                return "";
            }
            final String instruction = switch (turn) {
                case NONE -> "";
                case STRAIGHT -> "ON COURSE";
                case LEFT -> "TURN LEFT " + Math.round(Math.abs(headingErrorDegrees)) + "°";
                case RIGHT -> "TURN RIGHT " + Math.round(Math.abs(headingErrorDegrees)) + "°";
                case AROUND -> "TURN AROUND";
            };
            return instruction + " - " + cardinal(bearingDegrees) + " "
                    + String.format(Locale.ROOT, "%03d°", Math.round(bearingDegrees) % 360L);
        }

        /**
         * Values within ±0.5 block get no sign, so a deltaY of 0.3 shows no direction; the
         * magnitude is always formatted unsigned.
         */
        private static String verticalText(final double deltaY) {
            final String sign = deltaY > ARRIVAL_VERTICAL_BLOCKS / 6.0D ? "+"
                    : deltaY < -ARRIVAL_VERTICAL_BLOCKS / 6.0D ? "-" : "";
            return "Y " + sign + MarkerMetrics.formatDistance(Math.abs(deltaY));
        }

        /**
         * Each sector is 45° wide and centred on its point; floorMod wraps index 8 and negative
         * indices. Example: 350/45 = 7.78 rounds to 8, which wraps to "N"; 22.5 rounds up to 1,
         * "NE".
         */
        private static String cardinal(final double bearingDegrees) {
            final String[] points = new String[] {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
            return points[Math.floorMod((int) Math.round(bearingDegrees / 45.0D), points.length)];
        }

        /**
         * Takes the text after the last colon, or the whole id if there is none, turns underscores
         * into spaces and capitalises each word: "minecraft:the_nether" gives "The Nether".
         * Repeated underscores leave empty words that still add a separating space.
         */
        private static String dimensionName(final String dimensionId) {
            final int colonIndex = dimensionId.lastIndexOf(':');
            final String path = dimensionId.substring(colonIndex + 1).replace('_', ' ');
            final StringBuilder result = new StringBuilder(path.length());
            for (final String word : path.split(" ")) {
                if (!result.isEmpty()) {
                    result.append(' ');
                }
                if (!word.isEmpty()) {
                    result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
            }
            return result.toString();
        }
    }
}
