// Stand-in for Minecraft's IntegratedServer (not the real game): only the members this mod calls.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;

/** The singleplayer world: its save folder and seed. */
public final class IntegratedServer {
    private final Path worldDirectory;
    private final WorldGenSettings worldGenSettings;

    public IntegratedServer(Path worldDirectory, long seed) {
        this.worldDirectory = worldDirectory;
        this.worldGenSettings = new WorldGenSettings(new WorldOptions(seed));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.id());
    }

    public WorldGenSettings getWorldGenSettings() {
        return worldGenSettings;
    }
}
