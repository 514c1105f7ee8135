// Stand-in for Minecraft's Heightmap (not the real game): only the members this mod calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {
    }

    /** A column's height for a type is one above its highest block the type counts. */
    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        MOTION_BLOCKING_NO_LEAVES(state -> !state.isAir() && state != Blocks.OAK_LEAVES);

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) {
            this.counts = counts;
        }

        /**
         * Tests the state directly; the game's isOpaque() takes no argument and returns the
         * predicate itself.
         */
        public boolean isOpaque(BlockState state) {
            return counts.test(state);
        }
    }
}
