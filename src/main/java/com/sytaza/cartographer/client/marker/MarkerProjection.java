package com.sytaza.cartographer.client.marker;

import java.util.Objects;

/**
 * Screen placement and metrics for one marker.
 *
 * @param insideViewport whether the actual projected point lies inside the shape-aware viewport
 * @param edgeClamped whether the draw position differs from the actual offscreen projection
 * @param edgeArrowAngleRadians clockwise angle where zero is viewport top
 */
public record MarkerProjection(
        MapMarker marker,
        double rawScreenX,
        double rawScreenY,
        double screenX,
        double screenY,
        boolean insideViewport,
        boolean edgeClamped,
        double edgeArrowAngleRadians,
        boolean sameDimension,
        boolean renderable,
        MarkerMetrics metrics) {
    /**
     * Invariants: edgeClamped is always the inverse of insideViewport, renderable implies same
     * dimension and a visible marker, and the angle lies in [0, 2π).
     */
    public MarkerProjection {
        Objects.requireNonNull(marker, "marker");
        Objects.requireNonNull(metrics, "metrics");
        if (!Double.isFinite(rawScreenX)
                || !Double.isFinite(rawScreenY)
                || !Double.isFinite(screenX)
                || !Double.isFinite(screenY)
                || !Double.isFinite(edgeArrowAngleRadians)
                || edgeArrowAngleRadians < 0.0
                || edgeArrowAngleRadians >= Math.PI * 2.0) {
            throw new IllegalArgumentException("projection coordinates and angle must be finite and normalized");
        }
        if (edgeClamped == insideViewport) {
            throw new IllegalArgumentException("edgeClamped must be the inverse of insideViewport");
        }
        if (renderable && (!sameDimension || !marker.visible())) {
            throw new IllegalArgumentException("renderable projection violates visibility rules");
        }
    }

    public boolean offscreen() {
        return !insideViewport;
    }

    /**
     * Positive infinity is accepted and means no limit. Global markers ignore the limit, and the
     * test uses horizontal rather than 3D distance.
     */
    public boolean renderableWithin(double localDrawDistance) {
        if (Double.isNaN(localDrawDistance) || localDrawDistance < 0.0) {
            throw new IllegalArgumentException("localDrawDistance must be non-negative");
        }
        return renderable && (marker.global() || metrics.horizontalDistance() <= localDrawDistance);
    }
}
