// Stand-in for Minecraft's DeltaTracker (not the real game): only the members this mod calls.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    /** The stand-in draws one frame at the end of each tick, so the partial tick is always 1. */
    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
