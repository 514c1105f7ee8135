// Stand-in for Minecraft's AbstractSliderButton (not the real game): a 0..1 slider set by clicking or dragging.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A click or drag at x sets the value to (x - (left + 4)) / (width - 8), clamped to 0..1; a
 * changed value calls applyValue, and updateMessage follows every time.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    private static final int HANDLE_WIDTH = 8;

    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /**
     * The arrow keys do not move this slider, unlike Minecraft's, where Left and Right step the
     * value while the slider is focused.
     */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event);
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double deltaX, double deltaY) {
        setValueFromMouse(event);
    }

    private void setValueFromMouse(MouseButtonEvent event) {
        setValue((event.x() - (getX() + HANDLE_WIDTH / 2)) / (getWidth() - HANDLE_WIDTH));
    }

    private void setValue(double value) {
        double previous = this.value;
        this.value = Math.clamp(value, 0.0, 1.0);
        if (previous != this.value) {
            applyValue();
        }
        updateMessage();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBox(graphics, 0xFF303030);
        int handleX = getX() + (int) (value * (getWidth() - HANDLE_WIDTH));
        graphics.fill(handleX, getY(), handleX + HANDLE_WIDTH, getBottom(), isHovered ? 0xFFFFFFFF : 0xFFA0A0A0);
        extractCenteredMessage(graphics);
    }
}
