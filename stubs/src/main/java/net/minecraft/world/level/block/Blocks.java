// Stand-in for Minecraft's Blocks (not the real game): the few blocks the stand-in world is made of.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/**
 * Each constant here is a BlockState, while the game's Blocks holds Block objects whose states
 * come from defaultBlockState().
 */
public final class Blocks {
    public static final BlockState AIR = air("air");
    public static final BlockState CAVE_AIR = air("cave_air");
    public static final BlockState VOID_AIR = air("void_air");
    public static final BlockState STONE = solid("stone", MapColor.STONE);
    public static final BlockState GRASS_BLOCK = solid("grass_block", MapColor.GRASS);
    public static final BlockState DIRT = solid("dirt", MapColor.DIRT);
    public static final BlockState SAND = solid("sand", MapColor.SAND);
    public static final BlockState GRAVEL = solid("gravel", MapColor.STONE);
    public static final BlockState SNOW_BLOCK = solid("snow_block", MapColor.SNOW);
    public static final BlockState OAK_LEAVES = solid("oak_leaves", MapColor.PLANT);
    public static final BlockState BEDROCK = solid("bedrock", MapColor.STONE);
    public static final BlockState NETHERRACK = solid("netherrack", MapColor.NETHER);
    public static final BlockState SOUL_SAND = solid("soul_sand", MapColor.COLOR_BROWN);
    public static final BlockState WATER = new BlockState("water", MapColor.WATER, false, FluidState.SOURCE);
    public static final BlockState LAVA = new BlockState("lava", MapColor.FIRE, false, FluidState.SOURCE);

    private Blocks() {
    }

    private static BlockState air(String name) {
        return new BlockState(name, MapColor.NONE, true, FluidState.EMPTY);
    }

    private static BlockState solid(String name, MapColor color) {
        return new BlockState(name, color, false, FluidState.EMPTY);
    }
}
