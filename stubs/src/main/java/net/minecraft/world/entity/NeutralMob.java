// Stand-in for Minecraft's NeutralMob (not the real game): only the members this mod calls.
package net.minecraft.world.entity;

public interface NeutralMob {
}
