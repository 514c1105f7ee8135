// Stand-in for Minecraft's DynamicTexture (not the real game): CPU pixels that upload() copies to the view.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTextureView;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    /**
     * The label is ignored in this stub; Minecraft uses it to name the GPU texture.
     */
    public DynamicTexture(String label, int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        this.textureView = new GpuTextureView(width, height);
    }

    /** Null once closed. */
    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        if (pixels != null && textureView != null) {
            textureView.write(pixels.getPixels());
        }
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
