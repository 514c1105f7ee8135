/*
 * Builds and caches a 148-pixel square frame texture that surrounds the minimap aperture, painting
 * concentric rings or rectangular bands, tick or side markers and four screw heads in the chosen
 * theme's colors. ensure creates and registers the dynamic texture on first use, then redraws it
 * only when the clamped opacity moves by more than 0.01 or the shape or theme changes, so calling
 * it every frame costs little. draw visits every pixel, picks the circular or rectangular color
 * routine by shape, scales the alpha of each nonzero color by the opacity and uploads the image.
 * close releases the registered texture so that the next ensure starts over.
 */
package com.sytaza.cartographer.client.hud;

import com.mojang.blaze3d.platform.NativeImage;
import com.sytaza.cartographer.CartographerMod;
import com.sytaza.cartographer.client.config.CartographerConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** 148×148 procedural frame drawn around the minimap aperture. */
final class ExpeditionFrameTexture implements AutoCloseable {
    /**
     * With the 128-pixel aperture from MinimapGeometry, 148 leaves 10 pixels on each side (128 + 2
     * × 10), the same amount as MARGIN.
     */
    static final int SIZE = 148;
    static final int MARGIN = 10;
    private static final Identifier TEXTURE_ID = CartographerMod.id("hud/expedition_frame");

    private DynamicTexture texture;
    /**
     * The last drawn parameters; -1 can never match a clamped opacity of at least 0.15, so the
     * first ensure always draws.
     */
    private float renderedOpacity = -1.0F;
    private CartographerConfig.MinimapShape renderedShape;
    private CartographerConfig.VisualTheme renderedTheme;

    DynamicTexture ensure(
            Minecraft client,
            float opacity,
            CartographerConfig.MinimapShape shape,
            CartographerConfig.VisualTheme theme) {
        // Clamps opacity to 0.15..1, so for example 0 becomes 0.15 and 1.4 becomes 1, and the
        // frame never becomes fully invisible.
        float safeOpacity = Math.max(0.15F, Math.min(1.0F, opacity));
        if (texture == null) {
            texture = new DynamicTexture("307 Studios Cartographer expedition frame", SIZE, SIZE, true);
            client.getTextureManager().register(TEXTURE_ID, texture);
        }
        // The 0.01 tolerance stops tiny float changes from triggering a full 148×148 redraw and
        // upload; shape and theme are compared by identity.
        if (Math.abs(safeOpacity - renderedOpacity) > 0.01F
                || renderedShape != shape
                || renderedTheme != theme) {
            draw(safeOpacity, shape, theme);
            renderedOpacity = safeOpacity;
            renderedShape = shape;
            renderedTheme = theme;
        }
        return texture;
    }

    private void draw(
            float opacity,
            CartographerConfig.MinimapShape shape,
            CartographerConfig.VisualTheme theme) {
        NativeImage pixels = texture.getPixels();
        if (pixels == null) return;
        // The center is 73.5, between pixels 73 and 74, so dx and dy are always half-integers,
        // symmetric about the middle.
        float center = (SIZE - 1) * 0.5F;

        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                float dx = x - center;
                float dy = y - center;
                int color = shape == CartographerConfig.MinimapShape.CIRCLE
                        ? circularFrameColor(dx, dy, theme)
                        : rectangularFrameColor(dx, dy, shape, theme);
                // A zero color stays exactly 0, fully transparent, instead of passing through
                // withOpacity.
                pixels.setPixel(x, y, color == 0 ? 0 : withOpacity(color, opacity));
            }
        }
        // Sends the edited pixels to the GPU; without it the redraw would not show on screen.
        texture.upload();
    }

    private static int circularFrameColor(
            float dx,
            float dy,
            CartographerConfig.VisualTheme theme) {
        // Rings by distance from center: 72–73.5 outer, 69.5–72 primary, 66–69.5 panel and 63.2–66
        // dim. Pixels under 63.2 or over 73.5 stay 0, so the aperture (radius 63.5) shows through
        // the middle.
        float radius = (float) Math.sqrt(dx * dx + dy * dy);
        int color = 0;
        if (radius >= 72.0F && radius <= 73.5F) {
            color = theme.outerArgb();
        } else if (radius >= 69.5F && radius < 72.0F) {
            color = theme.primaryArgb();
        } else if (radius >= 66.0F && radius < 69.5F) {
            color = theme.panelArgb();
        } else if (radius >= 63.2F && radius < 66.0F) {
            color = theme.primaryDimArgb();
        }

        // atan2(dx, -dy) measures the angle clockwise from straight up, because screen y grows
        // downward. A pixel directly right of center gives π/2. The result is then moved into
        // 0..2π.
        double angle = Math.atan2(dx, -dy);
        if (angle < 0.0) angle += Math.PI * 2.0;
        // Rounds to the nearest of 24 tick positions 15° (π/12) apart; an angle of 0.30 rad gives
        // 0.30 / 0.2618 ≈ 1.15, so tick 1. Angles near 2π round to 24, which draws like tick 0.
        int tick = (int) Math.round(angle / (Math.PI / 12.0));
        double tickAngle = tick * (Math.PI / 12.0);
        // The wrapped angular distance to that tick, in 0..π, found through atan2 of its sine and
        // cosine.
        double difference = Math.abs(Math.atan2(
                Math.sin(angle - tickAngle),
                Math.cos(angle - tickAngle)));
        // Every sixth tick (0, 6, 12, 18 and 24) is cardinal: it reaches inward to 60.8 instead of
        // 64.2, spans 0.012 rad instead of 0.008 and is drawn in text color.
        boolean cardinal = tick % 6 == 0;
        float innerTickRadius = cardinal ? 60.8F : 64.2F;
        if (radius >= innerTickRadius
                && radius <= 70.5F
                && difference < (cardinal ? 0.012 : 0.008)) {
            color = cardinal ? theme.textArgb() : theme.primaryArgb();
        }

        // Screws sit at 45°, 135°, 225° and 315° on radius 68, the first at about (48.08, -48.08).
        // Any pixel within √2 of a screw center takes text color over the rings and ticks.
        for (int screw = 0; screw < 4; screw++) {
            double screwAngle = Math.PI / 4.0 + screw * Math.PI / 2.0;
            float screwX = (float) Math.sin(screwAngle) * 68.0F;
            float screwY = -(float) Math.cos(screwAngle) * 68.0F;
            float sx = dx - screwX;
            float sy = dy - screwY;
            if (sx * sx + sy * sy <= 2.0F) color = theme.textArgb();
        }
        return color;
    }

    private static int rectangularFrameColor(
            float dx,
            float dy,
            CartographerConfig.MinimapShape shape,
            CartographerConfig.VisualTheme theme) {
        // Every non-circle shape lands here: SQUARE gets sharp corners (radius 0), ROUNDED_SQUARE
        // gets 19 outside and the aperture's own 14 inside.
        float outerCornerRadius = shape == CartographerConfig.MinimapShape.ROUNDED_SQUARE ? 19.0F : 0.0F;
        float innerCornerRadius = shape == CartographerConfig.MinimapShape.ROUNDED_SQUARE
                ? MinimapGeometry.roundedCornerRadius()
                : 0.0F;
        float outerDistance = MinimapGeometry.roundedRectangleDistance(dx, dy, 73.0F, outerCornerRadius);
        float innerDistance = MinimapGeometry.roundedRectangleDistance(dx, dy, 63.5F, innerCornerRadius);
        // Signed distances are negative inside. The band runs from the 73 outer edge to 0.75 pixel
        // inside the 63.5 inner edge, slightly overlapping the aperture's rim; everything else is
        // transparent.
        if (outerDistance > 0.0F || innerDistance < -0.75F) return 0;

        int color;
        // Bands by distance outward from the inner edge: under 1.8 dim, then panel to 4.3, primary
        // to 7.5, then outer up to the outer edge, 9.5 away along the straight sides.
        if (innerDistance < 1.8F) color = theme.primaryDimArgb();
        else if (innerDistance < 4.3F) color = theme.panelArgb();
        else if (innerDistance < 7.5F) color = theme.primaryArgb();
        else color = theme.outerArgb();

        float absX = Math.abs(dx);
        float absY = Math.abs(dy);
        // Marks the middle of each side from 61 to 71 out. Because coordinates are half-integers,
        // |dx| ≤ 0.65 only matches 0.5, so each marker is exactly two pixels wide (columns or rows
        // 73 and 74).
        boolean horizontalCardinal = absX <= 0.65F && absY >= 61.0F && absY <= 71.0F;
        boolean verticalCardinal = absY <= 0.65F && absX >= 61.0F && absX <= 71.0F;
        if (horizontalCardinal || verticalCardinal) color = theme.textArgb();

        // Four screws at (±66, ±66), each a disc of radius √2 in text color.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                float screwDx = dx - sx * 66.0F;
                float screwDy = dy - sy * 66.0F;
                if (screwDx * screwDx + screwDy * screwDy <= 2.0F) color = theme.textArgb();
            }
        }
        return color;
    }

    private static int withOpacity(int argb, float opacity) {
        // Only the alpha byte is scaled and RGB is kept; alpha 0xFF at opacity 0.5 gives
        // round(127.5) = 128.
        int alpha = Math.round((argb >>> 24) * opacity);
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    @Override
    public void close() {
        // Clearing the field makes a second close a no-op, and a later ensure registers a fresh
        // texture and draws it, because the remembered opacity is reset too.
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(TEXTURE_ID);
            texture = null;
            renderedOpacity = -1.0F;
        }
    }
}
