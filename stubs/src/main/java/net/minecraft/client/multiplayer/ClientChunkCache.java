// Stand-in for Minecraft's ClientChunkCache (not the real game): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Generates chunks on demand; the client "holds" those within render distance of the player. */
public final class ClientChunkCache {
    private final Minecraft minecraft;
    private final ClientLevel level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    ClientChunkCache(Minecraft minecraft, ClientLevel level) {
        this.minecraft = minecraft;
        this.level = level;
    }

    /** Null for a chunk the client does not hold (outside render distance), unless create is true. */
    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean create) {
        // With create true this stub generates a full chunk from the level's generator, unlike
        // Minecraft, whose client cache returns a placeholder empty chunk for one it does not
        // hold.
        return create || isInView(chunkX, chunkZ) ? chunk(chunkX, chunkZ) : null;
    }

    LevelChunk chunk(int chunkX, int chunkZ) {
        int viewWidth = 2 * minecraft.options.getEffectiveRenderDistance() + 1;
        if (chunks.size() > Math.max(4096, 2 * viewWidth * viewWidth)) {
            chunks.keySet().removeIf(key -> !isInView((int) (key >> 32), (int) (long) key));
        }
        return chunks.computeIfAbsent((long) chunkX << 32 | chunkZ & 0xFFFFFFFFL,
                ignored -> level.generator().generate(chunkX, chunkZ));
    }

    private boolean isInView(int chunkX, int chunkZ) {
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level != level) return false;
        int distance = minecraft.options.getEffectiveRenderDistance();
        return Math.abs(chunkX - (player.getBlockX() >> 4)) <= distance
                && Math.abs(chunkZ - (player.getBlockZ() >> 4)) <= distance;
    }
}
