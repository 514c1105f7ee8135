// Stand-in for Minecraft's Wolf (not the real game): a tamable, neutral mob for the stand-in world.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;

public final class Wolf extends TamableAnimal implements NeutralMob {
    public Wolf() {
        super("Wolf", 0.68);
    }
}
