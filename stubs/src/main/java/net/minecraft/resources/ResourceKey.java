// Stand-in for Minecraft's ResourceKey (not the real game): only the members this mod calls.
package net.minecraft.resources;

/** The id of an entry (a dimension, a biome...) in the registry named by {@code registry}. */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(Identifier registry, Identifier identifier) {
        return new ResourceKey<>(registry, identifier);
    }
}
