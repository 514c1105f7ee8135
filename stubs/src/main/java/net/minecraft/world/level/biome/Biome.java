// Stand-in for Minecraft's Biome (not the real game): only the members this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The stand-in world's biomes carry nothing but their key, in a Holder. */
public final class Biome {
    private Biome() {
    }

    public static Holder<Biome> holder(String name) {
        return new Holder.Reference<>(
                ResourceKey.create(Identifier.withDefaultNamespace("worldgen/biome"), Identifier.withDefaultNamespace(name)),
                new Biome());
    }
}
