/*
 * Describes a circle, rectangle or rounded-rectangle region around a screen centre, and validates
 * it so that the padded safe area keeps a positive size. contains tests a point against the padded
 * shape. clamp pulls an outside point back to the padded boundary along the ray from the centre.
 * For circles and rectangles the boundary distance is solved directly; rounded rectangles bisect
 * between the centre and the rectangle hit. Overflowing arithmetic saturates at ±Double.MAX_VALUE,
 * so the returned ScreenPoint stays finite even for huge offsets.
 */
package com.sytaza.cartographer.client.marker;

/**
 * Shape-aware screen bounds for projected markers.
 *
 * <p>The provided shape is inset by edgePadding. If a point is outside the viewport, clamp moves it
 * onto the inset boundary along its direction from the center.</p>
 */
public record MarkerViewport(
        double centerX,
        double centerY,
        double halfWidth,
        double halfHeight,
        Shape shape,
        double cornerRadius,
        double edgePadding) {
    /**
     * Each bisection pass halves the bracket, so after 52 passes it is 2^-52 of the rectangle hit
     * distance.
     */
    private static final int CLAMP_SEARCH_ITERATIONS = 52;

    public MarkerViewport {
        if (!Double.isFinite(centerX) || !Double.isFinite(centerY)) {
            throw new IllegalArgumentException("viewport center must be finite");
        }
        if (!Double.isFinite(halfWidth) || !Double.isFinite(halfHeight) || halfWidth <= 0.0 || halfHeight <= 0.0) {
            throw new IllegalArgumentException("viewport half extents must be finite and positive");
        }
        if (shape == null) {
            throw new NullPointerException("shape");
        }
        double maximumRadius = Math.min(halfWidth, halfHeight);
        // The corner radius may reach the smaller half extent. Half extents of 40 by 30 allow a
        // radius of up to 30.
        if (!Double.isFinite(cornerRadius) || cornerRadius < 0.0 || cornerRadius > maximumRadius) {
            throw new IllegalArgumentException("cornerRadius is outside the viewport");
        }
        // The padding must be strictly below the smaller half extent so both safe half extents
        // stay positive. A half height of 30 with padding 30 is rejected.
        if (!Double.isFinite(edgePadding) || edgePadding < 0.0 || edgePadding >= maximumRadius) {
            throw new IllegalArgumentException("edgePadding must leave a positive safe area");
        }
        // Circles and plain rectangles must pass a corner radius of 0.
        if (shape != Shape.ROUNDED_RECTANGLE && cornerRadius != 0.0) {
            throw new IllegalArgumentException("cornerRadius is only valid for rounded rectangles");
        }
    }

    public static MarkerViewport circle(double centerX, double centerY, double radius, double edgePadding) {
        return new MarkerViewport(centerX, centerY, radius, radius, Shape.CIRCLE, 0.0, edgePadding);
    }

    public static MarkerViewport square(double centerX, double centerY, double halfExtent, double edgePadding) {
        return rectangle(centerX, centerY, halfExtent, halfExtent, edgePadding);
    }

    public static MarkerViewport rectangle(
            double centerX,
            double centerY,
            double halfWidth,
            double halfHeight,
            double edgePadding) {
        return new MarkerViewport(centerX, centerY, halfWidth, halfHeight, Shape.RECTANGLE, 0.0, edgePadding);
    }

    public static MarkerViewport roundedSquare(
            double centerX,
            double centerY,
            double halfExtent,
            double cornerRadius,
            double edgePadding) {
        return new MarkerViewport(
                centerX,
                centerY,
                halfExtent,
                halfExtent,
                Shape.ROUNDED_RECTANGLE,
                cornerRadius,
                edgePadding);
    }

    /**
     * Non-finite points are reported as outside rather than throwing.
     */
    public boolean contains(double screenX, double screenY) {
        if (!Double.isFinite(screenX) || !Double.isFinite(screenY)) {
            return false;
        }
        return containsOffset(screenX - centerX, screenY - centerY);
    }

    public ScreenPoint clamp(double screenX, double screenY) {
        double offsetX = finiteDifference(screenX, centerX);
        double offsetY = finiteDifference(screenY, centerY);
        // A point already inside the safe area is returned unchanged.
        if (containsOffset(offsetX, offsetY)) {
            return new ScreenPoint(screenX, screenY);
        }
        if (offsetX == 0.0 && offsetY == 0.0) {
            return new ScreenPoint(centerX, centerY);
        }
        // Dividing by the larger absolute component makes that component ±1 without computing a
        // length. An offset of (300, -150) becomes (1, -0.5), and boundaryDistance is measured in
        // those units.
        double normalization = Math.max(Math.abs(offsetX), Math.abs(offsetY));
        double directionX = offsetX / normalization;
        double directionY = offsetY / normalization;
        double boundaryDistance = switch (shape) {
            case CIRCLE -> circleBoundaryDistance(directionX, directionY);
            case RECTANGLE -> rectangleBoundaryDistance(directionX, directionY);
            case ROUNDED_RECTANGLE -> roundedRectangleBoundaryDistance(directionX, directionY);
        };
        return new ScreenPoint(
                finiteSum(centerX, directionX * boundaryDistance),
                finiteSum(centerY, directionY * boundaryDistance));
    }

    private boolean containsOffset(double offsetX, double offsetY) {
        double safeHalfWidth = safeHalfWidth();
        double safeHalfHeight = safeHalfHeight();
        double absoluteX = Math.abs(offsetX);
        double absoluteY = Math.abs(offsetY);
        return switch (shape) {
            // With unequal half extents the CIRCLE test is an ellipse check on coordinates scaled
            // by each safe half extent.
            case CIRCLE -> Math.hypot(offsetX / safeHalfWidth, offsetY / safeHalfHeight) <= 1.0;
            case RECTANGLE -> absoluteX <= safeHalfWidth && absoluteY <= safeHalfHeight;
            case ROUNDED_RECTANGLE -> roundedContains(
                    absoluteX,
                    absoluteY,
                    safeHalfWidth,
                    safeHalfHeight,
                    safeCornerRadius());
        };
    }

    private double circleBoundaryDistance(double directionX, double directionY) {
        // A point t·(dx, dy) lies on the ellipse when hypot(t·dx/a, t·dy/b) = 1, which gives t =
        // 1/hypot(dx/a, dy/b). A radius of 50 with padding 5 and direction (1, 0) gives 45.
        return 1.0 / Math.hypot(
                directionX / safeHalfWidth(),
                directionY / safeHalfHeight());
    }

    private double rectangleBoundaryDistance(double directionX, double directionY) {
        // Both edges are intersected and the nearer hit wins; a zero component makes that edge
        // infinitely far. With a 45 by 25 safe area and direction (1, -0.5), the results are 45
        // and 50, so 45 is used.
        double horizontal = directionX == 0.0 ? Double.POSITIVE_INFINITY : safeHalfWidth() / Math.abs(directionX);
        double vertical = directionY == 0.0 ? Double.POSITIVE_INFINITY : safeHalfHeight() / Math.abs(directionY);
        return Math.min(horizontal, vertical);
    }

    private double roundedRectangleBoundaryDistance(double directionX, double directionY) {
        double upper = rectangleBoundaryDistance(directionX, directionY);
        // If the rectangle hit falls on a straight side, it is already on the rounded boundary.
        // Only rays into a rounded corner need the search.
        if (containsOffset(directionX * upper, directionY * upper)) {
            return upper;
        }
        double lower = 0.0;
        // The centre is always inside and the rectangle hit is outside, so the bracket always
        // straddles the boundary.
        for (int iteration = 0; iteration < CLAMP_SEARCH_ITERATIONS; iteration++) {
            double middle = (lower + upper) * 0.5;
            if (containsOffset(directionX * middle, directionY * middle)) {
                lower = middle;
            } else {
                upper = middle;
            }
        }
        // Lower is only ever set to a contained distance, so the clamped point itself tests as
        // inside.
        return lower;
    }

    private double safeHalfWidth() {
        return halfWidth - edgePadding;
    }

    private double safeHalfHeight() {
        return halfHeight - edgePadding;
    }

    private double safeCornerRadius() {
        // The corner radius shrinks by the padding, floored at 0. A radius of 4 with padding 6
        // gives square corners.
        return Math.max(0.0, cornerRadius - edgePadding);
    }

    private static boolean roundedContains(
            double absoluteX,
            double absoluteY,
            double halfWidth,
            double halfHeight,
            double radius) {
        // Points outside the bounding box are rejected first. Inside it, only the corner squares
        // need the circle test.
        if (absoluteX > halfWidth || absoluteY > halfHeight) {
            return false;
        }
        if (radius <= 0.0) {
            return true;
        }
        // Distances are measured from the corner circle's centre at (halfWidth - radius,
        // halfHeight - radius). With a half extent of 45 and radius 10 that centre is (35, 35).
        // The point (44, 44) gives (9, 9), which is about 12.7 away and therefore outside.
        double cornerX = Math.max(absoluteX - (halfWidth - radius), 0.0);
        double cornerY = Math.max(absoluteY - (halfHeight - radius), 0.0);
        return Math.hypot(cornerX, cornerY) <= radius;
    }

    private static double finiteDifference(double left, double right) {
        double difference = left - right;
        if (Double.isFinite(difference)) {
            return difference;
        }
        // On overflow the result saturates toward the sign of left, matching the projector's
        // helper.
        return Math.copySign(Double.MAX_VALUE, left);
    }

    private static double finiteSum(double left, double right) {
        double sum = left + right;
        if (Double.isFinite(sum)) {
            return sum;
        }
        // On overflow the result saturates toward the sign of the offset being added.
        return Math.copySign(Double.MAX_VALUE, right);
    }

    public enum Shape {
        CIRCLE,
        ROUNDED_RECTANGLE,
        RECTANGLE
    }

    public record ScreenPoint(double x, double y) {
        public ScreenPoint {
            // Points must be finite, which is why clamp saturates instead of letting sums
            // overflow.
            if (!Double.isFinite(x) || !Double.isFinite(y)) {
                throw new IllegalArgumentException("screen point must be finite");
            }
        }
    }
}
