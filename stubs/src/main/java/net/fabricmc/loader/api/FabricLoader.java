// Stand-in for Fabric Loader's FabricLoader (not the real loader): only the members this mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** The game folder given to the launcher. */
    Path getGameDir();

    /** The game folder's config/, created when missing. */
    Path getConfigDir();
}
