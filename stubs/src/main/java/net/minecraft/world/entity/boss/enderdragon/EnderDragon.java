// Stand-in for Minecraft's EnderDragon (not the real game): only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

public final class EnderDragon extends Mob implements Enemy {
    public EnderDragon() {
        super("Ender Dragon", 6.0);
    }
}
