// Stand-in for Minecraft's Player (not the real game): only the members this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
    protected Player(String name) {
        super(name, 1.62);
    }
}
