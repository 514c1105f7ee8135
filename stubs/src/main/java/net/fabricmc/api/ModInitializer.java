// Stand-in for Fabric Loader's ModInitializer (not the real loader): only the members this mod calls.
package net.fabricmc.api;

/** A "main" entrypoint named in fabric.mod.json. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
