// Stand-in for Minecraft's Level (not the real game): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");

    private final ResourceKey<Level> dimension;
    private final boolean hasSkyLight;
    protected final ChunkGenerator generator;
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, long seed) {
        this.dimension = dimension;
        // Only the nether key turns sky light off in this stub, while the game reads whether a
        // dimension has sky light from its dimension type.
        this.hasSkyLight = !dimension.equals(NETHER);
        this.generator = new ChunkGenerator(seed, dimension.equals(NETHER));
    }

    private static ResourceKey<Level> dimensionKey(String name) {
        return ResourceKey.create(Identifier.withDefaultNamespace("dimension"), Identifier.withDefaultNamespace(name));
    }

    /** The chunk holding the given chunk coordinates, loaded or not. */
    public abstract LevelChunk getChunk(int chunkX, int chunkZ);

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** Advances the world clocks by one tick. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDefaultClockTime() {
        return dayTime;
    }

    public int getMinY() {
        return generator.minY();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z);
    }

    public boolean canSeeSky(BlockPos pos) {
        return hasSkyLight && pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).column(pos.getX(), pos.getZ()).biome();
    }

    /** Sky light 15 under open sky, less at night, none underground or in the nether; no block light. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        if (!canSeeSky(pos)) return 0;
        double sun = Math.cos((Math.floorMod(dayTime, 24000L) - 6000) / 24000.0 * 2 * Math.PI);
        // No rain or thunder term enters this darkening, unlike the game's sky darken, which grows
        // in bad weather.
        int skyDarken = Math.clamp(Math.round((0.25 - sun) * 22), 0, 11);
        return 15 - skyDarken;
    }

    /** The Y a player stands at in the column at x, z. */
    public int standingY(int x, int z) {
        return getChunk(x >> 4, z >> 4).column(x, z).standingY();
    }
}
