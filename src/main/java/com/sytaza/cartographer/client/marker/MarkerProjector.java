/*
 * Turns a marker and an observer into a MarkerProjection, either for a minimap centred on the
 * observer or for a fullscreen map centred on any world point. Both paths compute MarkerMetrics
 * and convert a world offset into a pixel offset. They then share projection, which adds the
 * offset to the viewport centre and tests containment. It clamps outside points to the viewport
 * edge, derives the edge-arrow angle and decides renderability from visibility and dimension.
 * Overflowing differences, sums and quotients saturate at ±Double.MAX_VALUE instead of becoming
 * infinite, so the records' finiteness checks hold for extreme coordinates.
 */
package com.sytaza.cartographer.client.marker;

import java.util.Objects;

/** Stateless marker math for both minimaps and fullscreen map canvases. */
public final class MarkerProjector {
    /**
     * A marker whose Y difference from the observer is within this many units either way counts as
     * LEVEL.
     */
    public static final double DEFAULT_LEVEL_TOLERANCE = 2.0;
    private static final double TWO_PI = Math.PI * 2.0;

    private MarkerProjector() {}

    public static MarkerProjection projectMinimap(
            MapMarker marker,
            MarkerObserver observer,
            Orientation orientation,
            double minecraftYawDegrees,
            MarkerViewport viewport,
            double worldBlocksPerScreenPixel) {
        Objects.requireNonNull(marker, "marker");
        Objects.requireNonNull(observer, "observer");
        Objects.requireNonNull(orientation, "orientation");
        Objects.requireNonNull(viewport, "viewport");
        validateScale(worldBlocksPerScreenPixel);
        if (!Double.isFinite(minecraftYawDegrees)) {
            throw new IllegalArgumentException("minecraftYawDegrees must be finite");
        }
        MarkerMetrics metrics = metrics(marker, observer, DEFAULT_LEVEL_TOLERANCE);
        double pixelX;
        double pixelY;
        if (orientation == Orientation.NORTH_UP) {
            // North-up needs no rotation: deltaX maps straight to screen right and deltaZ to
            // screen down.
            pixelX = safeDivide(metrics.deltaX(), worldBlocksPerScreenPixel);
            pixelY = safeDivide(metrics.deltaZ(), worldBlocksPerScreenPixel);
        } else {
            // Reducing the yaw to [0, 360) first keeps the trigonometry on a small angle. For
            // example, -90 becomes 270.
            double yawRadians = Math.toRadians(normalizeDegrees(minecraftYawDegrees));
            double cosine = Math.cos(yawRadians);
            double sine = Math.sin(yawRadians);
            double horizontal = metrics.horizontalDistance();
            // A marker directly above or below the observer stays at the centre. This also avoids
            // the 0/0 that the unit vector would produce.
            if (horizontal == 0.0) {
                pixelX = 0.0;
                pixelY = 0.0;
            } else {
                double unitX = metrics.deltaX() / horizontal;
                double unitZ = metrics.deltaZ() / horizontal;
                // The rotation works on the unit direction and multiplies by the distance
                // afterwards. Clamping stops rounding from pushing a component past 1, so each
                // screen component stays within ±horizontal and cannot overflow. With yaw 0, a
                // marker 10 blocks along +Z gives screenDown -10, which is straight up. With yaw
                // 90, a marker 10 blocks along -X is straight up.
                double screenRight = clampUnit(-unitX * cosine - unitZ * sine) * horizontal;
                double screenDown = clampUnit(unitX * sine - unitZ * cosine) * horizontal;
                pixelX = safeDivide(screenRight, worldBlocksPerScreenPixel);
                pixelY = safeDivide(screenDown, worldBlocksPerScreenPixel);
            }
        }
        return projection(marker, observer, viewport, metrics, pixelX, pixelY);
    }

    public static MarkerProjection projectFullscreen(
            MapMarker marker,
            MarkerObserver observer,
            double mapCenterWorldX,
            double mapCenterWorldZ,
            MarkerViewport viewport,
            double worldBlocksPerScreenPixel) {
        Objects.requireNonNull(marker, "marker");
        Objects.requireNonNull(observer, "observer");
        Objects.requireNonNull(viewport, "viewport");
        if (!Double.isFinite(mapCenterWorldX) || !Double.isFinite(mapCenterWorldZ)) {
            throw new IllegalArgumentException("fullscreen map center must be finite");
        }
        validateScale(worldBlocksPerScreenPixel);
        MarkerMetrics metrics = metrics(marker, observer, DEFAULT_LEVEL_TOLERANCE);
        // The screen offset is taken from the map centre, while the metrics computed above still
        // measure from the observer.
        double pixelX = safeDivide(finiteDifference(marker.x(), mapCenterWorldX), worldBlocksPerScreenPixel);
        double pixelY = safeDivide(finiteDifference(marker.z(), mapCenterWorldZ), worldBlocksPerScreenPixel);
        return projection(marker, observer, viewport, metrics, pixelX, pixelY);
    }

    public static MarkerMetrics metrics(MapMarker marker, MarkerObserver observer) {
        return metrics(marker, observer, DEFAULT_LEVEL_TOLERANCE);
    }

    /** Computes Euclidean horizontal and 3D distance, bearing and vertical relation to the marker. */
    public static MarkerMetrics metrics(MapMarker marker, MarkerObserver observer, double levelTolerance) {
        Objects.requireNonNull(marker, "marker");
        Objects.requireNonNull(observer, "observer");
        if (!Double.isFinite(levelTolerance) || levelTolerance < 0.0) {
            throw new IllegalArgumentException("levelTolerance must be finite and non-negative");
        }
        double deltaX = finiteDifference(marker.x(), observer.x());
        double deltaY = finiteDifference(marker.y(), observer.y());
        double deltaZ = finiteDifference(marker.z(), observer.z());
        // Horizontal distance uses X and Z only. The 3D distance then combines it with Y, so
        // offsets (3, 12, 4) give 5 and then 13.
        double horizontal = finiteHypot(deltaX, deltaZ);
        double distance3d = finiteHypot(horizontal, deltaY);
        // The bearing is measured clockwise from -Z: a marker toward -Z gives 0, toward +X gives
        // 90 and toward +Z gives 180. When the horizontal distance is zero it is fixed at 0,
        // because atan2 would otherwise return 0 or 180 depending on the sign of zero.
        double bearing = horizontal == 0.0 ? 0.0 : normalizeDegrees(Math.toDegrees(Math.atan2(deltaX, -deltaZ)));
        return new MarkerMetrics(
                deltaX,
                deltaY,
                deltaZ,
                horizontal,
                distance3d,
                bearing,
                VerticalRelation.fromDelta(deltaY, levelTolerance));
    }

    private static MarkerProjection projection(
            MapMarker marker,
            MarkerObserver observer,
            MarkerViewport viewport,
            MarkerMetrics metrics,
            double pixelX,
            double pixelY) {
        double rawX = finiteSum(viewport.centerX(), pixelX);
        double rawY = finiteSum(viewport.centerY(), pixelY);
        // The containment test uses the unclamped point, so insideViewport reflects where the
        // marker really projects.
        boolean inside = viewport.contains(rawX, rawY);
        // Outside points are moved onto the padded edge; inside points are drawn where they
        // project. Passing !inside as edgeClamped below satisfies MarkerProjection's rule that the
        // two flags are opposites.
        MarkerViewport.ScreenPoint clamped = inside ? new MarkerViewport.ScreenPoint(rawX, rawY) : viewport.clamp(rawX, rawY);
        double arrowAngle = arrowAngle(pixelX, pixelY);
        // Renderable requires both a visible marker and a matching dimension, the same rule
        // MarkerProjection's constructor enforces.
        boolean sameDimension = marker.isInDimension(observer.dimensionId());
        return new MarkerProjection(
                marker,
                rawX,
                rawY,
                clamped.x(),
                clamped.y(),
                inside,
                !inside,
                arrowAngle,
                sameDimension,
                marker.visible() && sameDimension,
                metrics);
    }

    public static double arrowAngle(double screenOffsetX, double screenOffsetY) {
        if (!Double.isFinite(screenOffsetX) || !Double.isFinite(screenOffsetY)) {
            throw new IllegalArgumentException("screen offsets must be finite");
        }
        if (screenOffsetX == 0.0 && screenOffsetY == 0.0) {
            return 0.0;
        }
        // Screen Y grows downward, so negating it gives an angle clockwise from screen up. An
        // offset (0, -1) gives 0, (1, 0) gives π/2 and (0, 1) gives π.
        double angle = Math.atan2(screenOffsetX, -screenOffsetY);
        // atan2 returns (-π, π], and adding 2π moves negative results into [0, 2π). A tiny
        // negative angle can round to exactly 2π after the addition, hence the final check.
        double normalized = angle < 0.0 ? angle + TWO_PI : angle;
        return normalized == TWO_PI ? 0.0 : normalized;
    }

    private static void validateScale(double worldBlocksPerScreenPixel) {
        if (!Double.isFinite(worldBlocksPerScreenPixel) || worldBlocksPerScreenPixel <= 0.0) {
            throw new IllegalArgumentException("worldBlocksPerScreenPixel must be finite and positive");
        }
    }

    private static double normalizeDegrees(double degrees) {
        // The Java % operator keeps the sign of the dividend, so -30 gives -30 and needs 360 added
        // to become 330.
        double normalized = degrees % 360.0;
        if (normalized < 0.0) {
            normalized += 360.0;
        }
        // Adding 360 to a tiny negative remainder can round to exactly 360, which is mapped back
        // to 0.
        return normalized == 360.0 ? 0.0 : normalized;
    }

    private static double clampUnit(double value) {
        return Math.max(-1.0, Math.min(1.0, value));
    }

    private static double finiteDifference(double left, double right) {
        double difference = left - right;
        if (Double.isFinite(difference)) {
            return difference;
        }
        // On overflow the result saturates toward the sign of the left operand. MAX_VALUE minus
        // -MAX_VALUE gives MAX_VALUE instead of infinity.
        return Math.copySign(Double.MAX_VALUE, left);
    }

    private static double finiteHypot(double first, double second) {
        double distance = Math.hypot(first, second);
        return Double.isFinite(distance) ? distance : Double.MAX_VALUE;
    }

    private static double safeDivide(double value, double divisor) {
        // The check runs before dividing, because a scale below 1 can push the quotient past
        // MAX_VALUE. A value of 1e308 divided by 0.5 fails the test and returns MAX_VALUE. With a
        // divisor of 1 or more the product is infinite, so the test never fires and the quotient
        // cannot grow.
        if (Math.abs(value) > Double.MAX_VALUE * divisor) {
            return Math.copySign(Double.MAX_VALUE, value);
        }
        return value / divisor;
    }

    private static double finiteSum(double left, double right) {
        double sum = left + right;
        if (Double.isFinite(sum)) {
            return sum;
        }
        // A sum can only overflow when both operands are large with the same sign, so the sign of
        // right matches the true result.
        return Math.copySign(Double.MAX_VALUE, right);
    }

    /**
     * NORTH_UP ignores the yaw argument; HEADING_UP rotates offsets by it.
     */
    public enum Orientation {
        NORTH_UP,
        HEADING_UP
    }
}
