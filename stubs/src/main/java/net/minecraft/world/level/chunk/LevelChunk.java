// Stand-in for Minecraft's LevelChunk (not the real game): only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** 16 by 16 generated columns; positions are world positions, only their low 4 bits of X and Z count. */
public final class LevelChunk implements BlockGetter {
    private final int minY;
    private final int maxY;
    private final ChunkGenerator.Column[] columns;

    /**
     * Blocks are always read from the generated columns and cannot be set, while the game's chunk
     * stores its blocks and lets them change.
     */
    public LevelChunk(int minY, int maxY, ChunkGenerator.Column[] columns) {
        this.minY = minY;
        this.maxY = maxY;
        this.columns = columns;
    }

    public ChunkGenerator.Column column(int x, int z) {
        return columns[(z & 15) * 16 + (x & 15)];
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return column(pos.getX(), pos.getZ()).blockAt(pos.getY());
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return column(x, z).height(type);
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return maxY;
    }
}
