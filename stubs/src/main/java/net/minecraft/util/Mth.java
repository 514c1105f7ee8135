// Stand-in for Minecraft's Mth (not the real game): only the members this mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static float sin(float value) {
        // Exact here; Minecraft's Mth.sin and Mth.cos read a lookup table.
        return (float) Math.sin(value);
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
