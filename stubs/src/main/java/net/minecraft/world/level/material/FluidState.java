// Stand-in for Minecraft's FluidState (not the real game): only the members this mod calls.
package net.minecraft.world.level.material;

/**
 * Only emptiness is kept, while the game's fluid states also carry a fluid type and level.
 */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(true);
    public static final FluidState SOURCE = new FluidState(false);

    private final boolean empty;

    private FluidState(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }
}
