// Stand-in for Minecraft's TamableAnimal (not the real game): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class TamableAnimal extends Mob {
    private UUID owner;

    protected TamableAnimal(String name, double eyeHeight) {
        super(name, eyeHeight);
    }

    public void tame(LivingEntity owner) {
        // Only the owner is stored; Minecraft also marks the animal as tamed.
        this.owner = owner.getUUID();
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return entity.getUUID().equals(owner);
    }
}
