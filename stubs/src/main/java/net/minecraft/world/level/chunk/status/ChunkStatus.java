// Stand-in for Minecraft's ChunkStatus (not the real game): only the members this mod calls.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {
    }
}
