// Stand-in for Minecraft's BlockState (not the real game): only the members this mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    private final String name;
    private final MapColor mapColor;
    private final boolean air;
    private final FluidState fluidState;

    public BlockState(String name, MapColor mapColor, boolean air, FluidState fluidState) {
        this.name = name;
        this.mapColor = mapColor;
        this.air = air;
        this.fluidState = fluidState;
    }

    public boolean isAir() {
        return air;
    }

    public FluidState getFluidState() {
        return fluidState;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return mapColor;
    }

    @Override
    public String toString() {
        // Uses a fixed minecraft namespace and never lists properties, unlike Minecraft, which
        // appends them in brackets.
        return "Block{minecraft:" + name + "}";
    }
}
