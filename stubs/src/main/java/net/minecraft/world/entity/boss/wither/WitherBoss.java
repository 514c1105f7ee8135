// Stand-in for Minecraft's WitherBoss (not the real game): only the members this mod calls.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

public final class WitherBoss extends Mob implements Enemy {
    public WitherBoss() {
        super("Wither", 3.0);
    }
}
