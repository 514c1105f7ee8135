// Stand-in for Minecraft's Zombie (not the real game): a hostile mob for the stand-in world.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Mob;

public final class Zombie extends Mob implements Enemy {
    public Zombie() {
        super("Zombie", 1.74);
    }
}
