// Stand-in for Minecraft's GpuTextureView (not the real game): the "GPU side" copy of a texture's pixels.
package com.mojang.blaze3d.textures;

import java.awt.image.BufferedImage;

/** Holds what was last uploaded; drawing reads from here, never from the CPU-side image. */
public class GpuTextureView {
    private final BufferedImage image;
    private boolean closed;

    public GpuTextureView(int width, int height) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public void write(int[] argb) {
        image.setRGB(0, 0, image.getWidth(), image.getHeight(), argb, 0, image.getWidth());
    }

    public BufferedImage image() {
        if (closed) {
            throw new IllegalStateException("Texture view is closed");
        }
        return image;
    }

    public void close() {
        closed = true;
    }
}
