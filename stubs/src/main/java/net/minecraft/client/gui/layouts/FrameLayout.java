// Stand-in for Minecraft's FrameLayout (not the real game): only the static alignment this mod calls.
package net.minecraft.client.gui.layouts;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public final class FrameLayout {
    private FrameLayout() {
    }

    /** deltaX/deltaY 0 puts the element at the left/top of the rectangle, 1 at the right/bottom. */
    public static void alignInRectangle(LayoutElement element, ScreenRectangle rectangle, float deltaX, float deltaY) {
        element.setX(rectangle.left() + (int) (deltaX * (rectangle.width() - element.getWidth())));
        element.setY(rectangle.top() + (int) (deltaY * (rectangle.height() - element.getHeight())));
    }
}
