// Stand-in for Minecraft's Mob (not the real game): only the members this mod calls.
package net.minecraft.world.entity;

public abstract class Mob extends LivingEntity {
    protected Mob(String name, double eyeHeight) {
        super(name, eyeHeight);
    }
}
