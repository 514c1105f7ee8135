/*
 * Decides which pixels of the 128×128 minimap aperture are visible for each shape. It also
 * provides the rounded-rectangle signed distance that the frame texture uses for its bands.
 */
package com.sytaza.cartographer.client.hud;

import com.sytaza.cartographer.client.config.CartographerConfig;

import java.util.Objects;

/** Integer-grid visibility rules for Cartographer's three minimap shapes. */
public final class MinimapGeometry {
    public static final int APERTURE_SIZE = 128;

    private static final float ROUNDED_CORNER_RADIUS = 14.0F;

    private MinimapGeometry() {}

    public static boolean contains(CartographerConfig.MinimapShape shape, int x, int y) {
        Objects.requireNonNull(shape, "shape");
        if (x < 0 || y < 0 || x >= APERTURE_SIZE || y >= APERTURE_SIZE) return false;

        // The center is 63.5, and the circle keeps pixels within 63.5 of it. Pixel (0, 63) gives
        // 63.5² + 0.5² = 4032.5 > 4032.25, so column 0 is never visible.
        float center = (APERTURE_SIZE - 1) * 0.5F;
        float dx = Math.abs(x - center);
        float dy = Math.abs(y - center);
        return switch (shape) {
            case SQUARE -> true;
            case CIRCLE -> dx * dx + dy * dy <= center * center;
            case ROUNDED_SQUARE -> roundedRectangleContains(
                    dx,
                    dy,
                    APERTURE_SIZE * 0.5F,
                    ROUNDED_CORNER_RADIUS);
        };
    }

    static float roundedCornerRadius() {
        return ROUNDED_CORNER_RADIUS;
    }

    /**
     * Signed distance to a rounded rectangle, negative inside. q is how far the point lies past
     * the inner straight-edged box. Example: half-extent 64, radius 14, point (63.5, 0.5) gives qx
     * = 13.5 and qy = -49.5, so 13.5 + 0 - 14 = -0.5.
     */
    static float roundedRectangleDistance(
            float dx,
            float dy,
            float halfExtent,
            float cornerRadius) {
        // Keeps the radius within 0..halfExtent so the inner box never inverts.
        float safeRadius = Math.max(0.0F, Math.min(halfExtent, cornerRadius));
        float qx = Math.abs(dx) - (halfExtent - safeRadius);
        float qy = Math.abs(dy) - (halfExtent - safeRadius);
        float outside = (float) Math.sqrt(
                Math.max(qx, 0.0F) * Math.max(qx, 0.0F)
                        + Math.max(qy, 0.0F) * Math.max(qy, 0.0F));
        return outside + Math.min(Math.max(qx, qy), 0.0F) - safeRadius;
    }

    private static boolean roundedRectangleContains(
            float dx,
            float dy,
            float halfExtent,
            float cornerRadius) {
        // A pixel center must lie at least half a pixel inside, so the example point above, at
        // exactly -0.5, is still kept.
        return roundedRectangleDistance(dx, dy, halfExtent, cornerRadius) <= -0.5F;
    }
}
