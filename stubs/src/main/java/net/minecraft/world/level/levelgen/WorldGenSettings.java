// Stand-in for Minecraft's WorldGenSettings (not the real game): only the members this mod calls.
package net.minecraft.world.level.levelgen;

/**
 * Carries only the options, while the game's record also holds the world's dimensions.
 */
public record WorldGenSettings(WorldOptions options) {
}
