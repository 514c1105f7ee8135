// Stand-in for Minecraft's LivingEntity (not the real game): only the members this mod calls.
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
    private float health = 20.0F;

    protected LivingEntity(String name, double eyeHeight) {
        super(name, eyeHeight);
    }

    public void setHealth(float health) {
        // No clamp to zero and the maximum health here, unlike Minecraft.
        this.health = health;
    }

    @Override
    public boolean isAlive() {
        return health > 0.0F;
    }
}
