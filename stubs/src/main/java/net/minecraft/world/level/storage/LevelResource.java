// Stand-in for Minecraft's LevelResource (not the real game): only the members this mod calls.
package net.minecraft.world.level.storage;

/** A file or folder inside a world's save folder. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
