/*
 * Produces the 128×128 minimap image by sampling the terrain engine's texture. The image is
 * rotated for the chosen orientation, shifted by the player's offset from the engine's last
 * finished center, and masked to the minimap shape. ensure creates and registers the texture on
 * first use, works out heading and offsets, and redraws only when the generation, shape,
 * orientation, heading or offsets differ from the last draw. draw uses nearest-pixel sampling and
 * a fallback color wherever the source gives nothing.
 */
package com.sytaza.cartographer.client.hud;

import com.mojang.blaze3d.platform.NativeImage;
import com.sytaza.cartographer.CartographerMod;
import com.sytaza.cartographer.client.config.CartographerConfig;
import com.sytaza.cartographer.client.map.TerrainMapEngine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

final class ShapedMapTexture implements AutoCloseable {
    private static final Identifier TEXTURE_ID = CartographerMod.id("terrain/shaped_minimap");
    private static final int FALLBACK_COLOR = 0xE313181C;
    /**
     * Largest shift, in source pixels, of the sampling center from the source's middle.
     */
    private static final int MAX_SAFE_CENTER_OFFSET = 4;

    private DynamicTexture texture;
    /**
     * Sentinel values that no real key matches, so the first ensure always draws.
     */
    private long renderedGeneration = Long.MIN_VALUE;
    private CartographerConfig.MinimapShape renderedShape;
    private CartographerConfig.MapOrientation renderedOrientation;
    private int renderedHeading = Integer.MIN_VALUE;
    private int renderedCenterOffsetX = Integer.MIN_VALUE;
    private int renderedCenterOffsetZ = Integer.MIN_VALUE;

    DynamicTexture ensure(
            Minecraft client,
            TerrainMapEngine engine,
            CartographerConfig.MinimapShape shape,
            CartographerConfig.MapOrientation orientation,
            float playerYaw) {
        if (texture == null) {
            texture = new DynamicTexture(
                    "307 Studios Cartographer shaped minimap",
                    MinimapGeometry.APERTURE_SIZE,
                    MinimapGeometry.APERTURE_SIZE,
                    true);
            client.getTextureManager().register(TEXTURE_ID, texture);
        }

        // Whole degrees: 0 for north-up, otherwise yaw + 180 rounded and wrapped into 0..359. Yaw
        // -90 gives 90, and yaw 200.4 gives 380 and then 20. Rounding means only a change of at
        // least a degree triggers a redraw.
        int heading = orientation == CartographerConfig.MapOrientation.NORTH_UP
                ? 0
                : Math.floorMod(Math.round(playerYaw + 180.0F), 360);
        // The player's block offset from the engine's completed center, divided by the zoom level,
        // rounded and clamped to ±4. Ten blocks east at zoom 2 gives 5, clamped to 4. The offset
        // is 0 until the engine is ready.
        int centerOffsetX = engine.isReady()
                ? Math.clamp((int) Math.round(
                        (client.player.getBlockX() - engine.completedCenterX())
                                / engine.completedZoomLevel()),
                        -MAX_SAFE_CENTER_OFFSET,
                        MAX_SAFE_CENTER_OFFSET)
                : 0;
        int centerOffsetZ = engine.isReady()
                ? Math.clamp((int) Math.round(
                        (client.player.getBlockZ() - engine.completedCenterZ())
                                / engine.completedZoomLevel()),
                        -MAX_SAFE_CENTER_OFFSET,
                        MAX_SAFE_CENTER_OFFSET)
                : 0;
        // The cached image is reused only while all six keys still match.
        if (renderedGeneration != engine.generation()
                || renderedShape != shape
                || renderedOrientation != orientation
                || renderedHeading != heading
                || renderedCenterOffsetX != centerOffsetX
                || renderedCenterOffsetZ != centerOffsetZ) {
            draw(engine.texture(), shape, heading, centerOffsetX, centerOffsetZ);
            renderedGeneration = engine.generation();
            renderedShape = shape;
            renderedOrientation = orientation;
            renderedHeading = heading;
            renderedCenterOffsetX = centerOffsetX;
            renderedCenterOffsetZ = centerOffsetZ;
        }
        return texture;
    }

    private void draw(
            DynamicTexture terrainTexture,
            CartographerConfig.MinimapShape shape,
            int headingDegrees,
            int centerOffsetX,
            int centerOffsetZ) {
        NativeImage destination = texture.getPixels();
        // With no terrain texture or pixels, source stays null and every visible pixel gets
        // FALLBACK_COLOR.
        NativeImage source = terrainTexture == null ? null : terrainTexture.getPixels();
        if (destination == null) return;
        float destinationCenter = (MinimapGeometry.APERTURE_SIZE - 1) * 0.5F;
        // The source middle plus the clamped offset; for a 128-wide source and offset 4, this is
        // 63.5 + 4 = 67.5.
        float sourceCenterX = source == null
                ? 0.0F
                : (source.getWidth() - 1) * 0.5F + centerOffsetX;
        float sourceCenterY = source == null
                ? 0.0F
                : (source.getHeight() - 1) * 0.5F + centerOffsetZ;
        // Cosine and sine are computed once per draw instead of once per pixel.
        double angle = Math.toRadians(headingDegrees);
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);

        for (int y = 0; y < MinimapGeometry.APERTURE_SIZE; y++) {
            for (int x = 0; x < MinimapGeometry.APERTURE_SIZE; x++) {
                // Pixels outside the shape are cleared to transparent 0, so old content does not
                // show through.
                if (!MinimapGeometry.contains(shape, x, y)) {
                    destination.setPixel(x, y, 0);
                    continue;
                }

                int color = FALLBACK_COLOR;
                if (source != null) {
                    double dx = x - destinationCenter;
                    double dy = y - destinationCenter;
                    // Rotates the destination offset by the heading and rounds it to a source
                    // pixel. At heading 90 (cos 0, sin 1), offset (10, 0) samples (cx, cy + 10).
                    int sourceX = (int) Math.round(sourceCenterX + cosine * dx - sine * dy);
                    int sourceY = (int) Math.round(sourceCenterY + sine * dx + cosine * dy);
                    // Samples that fall off the source keep the fallback color instead of reading
                    // past its edges.
                    if (sourceX >= 0
                            && sourceY >= 0
                            && sourceX < source.getWidth()
                            && sourceY < source.getHeight()) {
                        color = source.getPixel(sourceX, sourceY);
                    }
                }
                destination.setPixel(x, y, color);
            }
        }
        // Sends the rebuilt pixels to the GPU; without this the new image is never shown.
        texture.upload();
    }

    @Override
    public void close() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(TEXTURE_ID);
            texture = null;
            // A later ensure registers a fresh texture, and this makes it draw into it.
            renderedGeneration = Long.MIN_VALUE;
        }
    }
}
