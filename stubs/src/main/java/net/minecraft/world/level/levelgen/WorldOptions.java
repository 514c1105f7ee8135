// Stand-in for Minecraft's WorldOptions (not the real game): only the members this mod calls.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed) {
}
