// Stand-in for Minecraft's GpuSampler (not the real game): opaque; the stand-in always samples nearest.
package com.mojang.blaze3d.textures;

public class GpuSampler {
}
