// Stand-in for Minecraft's MouseButtonEvent (not the real game): GUI-scaled position and button (0 left, 1 right).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
