// Stand-in for Fabric Loader's ClientModInitializer (not the real loader): only the members this mod calls.
package net.fabricmc.api;

/** A "client" entrypoint named in fabric.mod.json. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
