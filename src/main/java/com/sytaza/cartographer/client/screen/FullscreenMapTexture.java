/*
 * Owns a single 256 by 256 GPU texture that displays the fullscreen map. ensure creates and
 * registers the texture on first use and paints a placeholder pattern, and upload and clear both
 * call it first, so either one can be the first call. upload copies colour arrays into the
 * texture's pixel buffer and pushes them to the GPU. close releases the registration and forgets
 * the texture, so a later ensure builds a fresh one.
 */
package com.sytaza.cartographer.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.sytaza.cartographer.CartographerMod;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

final class FullscreenMapTexture implements AutoCloseable {
    static final int SIZE = 256;

    private static final Identifier TEXTURE_ID = CartographerMod.id("terrain/fullscreen_map");
    private static final int UNKNOWN_DARK = 0xFF11171C;
    private static final int UNKNOWN_LIGHT = 0xFF182126;
    private static final int UNKNOWN_GRID = 0xFF202A30;

    private DynamicTexture texture;

    /**
     * Registration under the fixed identifier happens only on creation; later calls return the
     * same instance.
     */
    DynamicTexture ensure(Minecraft client) {
        Objects.requireNonNull(client, "client");
        if (texture == null) {
            texture = new DynamicTexture("307 Studios Cartographer fullscreen map", SIZE, SIZE, true);
            client.getTextureManager().register(TEXTURE_ID, texture);
            drawUnknown();
        }
        return texture;
    }

    /**
     * Both arrays must hold exactly SIZE*SIZE cells in row-major order, matching how the loop
     * below indexes them.
     */
    void upload(Minecraft client, int[] colors, boolean[] explored) {
        if (colors.length != SIZE * SIZE
            || explored.length != SIZE * SIZE) {
            throw new IllegalArgumentException("Fullscreen map arrays must contain 65536 cells");
        }
        DynamicTexture target = ensure(client);
        NativeImage pixels = target.getPixels();
        // Without a CPU-side pixel buffer the upload is skipped silently rather than failing.
        if (pixels == null) return;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int index = y * SIZE + x;
                pixels.setPixel(x, y, colorForUpload(colors[index], explored[index]));
            }
        }
        target.upload();
    }

    void clear(Minecraft client) {
        ensure(client);
        drawUnknown();
    }

    private void drawUnknown() {
        NativeImage pixels = texture.getPixels();
        if (pixels == null) return;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                pixels.setPixel(x, y, unknownColor(x, y));
            }
        }
        texture.upload();
    }

    /**
     * Lines every 32 pixels draw a grid over a checkerboard of 16-pixel squares; for (33,17) the
     * square indices 2 and 1 sum to odd, giving the light shade.
     */
    private static int unknownColor(int x, int y) {
        if (x % 32 == 0 || y % 32 == 0) return UNKNOWN_GRID;
        return (((x >> 4) + (y >> 4)) & 1) == 0 ? UNKNOWN_DARK : UNKNOWN_LIGHT;
    }

    /**
     * The top byte is always forced to full alpha and the incoming alpha is discarded.
     */
    static int colorForUpload(int argb, boolean explored) {
        return 0xFF000000 | (argb & 0x00FFFFFF);
    }

    @Override
    public void close() {
        if (texture != null) {
            // The release goes through the global client instance rather than the one passed to
            // ensure.
            Minecraft.getInstance().getTextureManager().release(TEXTURE_ID);
            texture = null;
        }
    }
}
