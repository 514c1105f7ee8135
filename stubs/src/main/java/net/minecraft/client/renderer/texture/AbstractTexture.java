// Stand-in for Minecraft's AbstractTexture (not the real game): a texture view and a sampler.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    private static final GpuSampler NEAREST = new GpuSampler();

    protected GpuTextureView textureView;

    public GpuTextureView getTextureView() {
        return textureView;
    }

    public GpuSampler getSampler() {
        return NEAREST;
    }

    @Override
    public void close() {
        if (textureView != null) {
            textureView.close();
            textureView = null;
        }
    }
}
