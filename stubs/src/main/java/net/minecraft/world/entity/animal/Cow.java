// Stand-in for Minecraft's Cow (not the real game): a passive mob for the stand-in world.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Mob;

public final class Cow extends Mob {
    public Cow() {
        super("Cow", 1.3);
    }
}
