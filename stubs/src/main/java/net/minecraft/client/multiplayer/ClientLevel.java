// Stand-in for Minecraft's ClientLevel (not the real game): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final ClientChunkCache chunkSource;
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel(Minecraft minecraft, ResourceKey<Level> dimension, long seed) {
        super(dimension, seed);
        this.minecraft = minecraft;
        this.chunkSource = new ClientChunkCache(minecraft, this);
    }

    ChunkGenerator generator() {
        return generator;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // Any chunk is generated here, in view or not, whereas Minecraft's client level gives an
        // empty chunk for one it has not received.
        return chunkSource.chunk(chunkX, chunkZ);
    }

    /** Places an entity (not the local player) in this level. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** The local player while it is in this level, then the other entities. */
    public Iterable<Entity> entitiesForRendering() {
        List<Entity> all = new ArrayList<>();
        if (minecraft.level == this && minecraft.player != null) all.add(minecraft.player);
        all.addAll(entities);
        return all;
    }
}
