// Stand-in for Minecraft's Entity (not the real game): only the members this mod calls.
package net.minecraft.world.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public abstract class Entity {
    private static int created;

    private final UUID uuid;
    private final String name;
    private final double eyeHeight;
    private double x;
    private double y;
    private double z;
    private float yRot;

    /** The UUID is derived from the creation order, so a run is repeatable. */
    protected Entity(String name, double eyeHeight) {
        // Minecraft gives each entity a random UUID instead.
        this.uuid = UUID.nameUUIDFromBytes(("entity " + created++).getBytes(StandardCharsets.UTF_8));
        this.name = name;
        this.eyeHeight = eyeHeight;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getEyeY() {
        return y + eyeHeight;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    /** Degrees; 0 faces south (+Z), 90 west. */
    public float getYRot() {
        return yRot;
    }

    public float getViewYRot(float partialTick) {
        // partialTick is ignored; Minecraft interpolates between the previous and current yaw
        // unless it is 1.
        return yRot;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean isAlive() {
        return true;
    }
}
