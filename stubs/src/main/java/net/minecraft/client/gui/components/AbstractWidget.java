// Stand-in for Minecraft's AbstractWidget (not the real game): a rectangle with a message that takes input.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A left click inside the bounds of an active, visible widget calls onClick; drags and the
 * release that follow call onDrag and onRelease.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener, LayoutElement, NarratableEntry {
    protected static final int COLOR_TEXT = 0xFFFFFFFF;
    protected static final int COLOR_INACTIVE_TEXT = 0xFFA0A0A0;

    private int x;
    private int y;
    protected int width;
    protected int height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;
    private int tabOrderGroup;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (visible) {
            isHovered = mouseX >= getX() && mouseY >= getY() && mouseX < getRight() && mouseY < getBottom();
            extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
            if (isHovered && tooltip != null && graphics.containsPointInScissor(mouseX, mouseY)) {
                graphics.setTooltipForNextFrame(Minecraft.getInstance().font, tooltip.message(), mouseX, mouseY);
            }
        }
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /** A filled box, outlined white when hovered or focused. */
    protected void extractBox(GuiGraphicsExtractor graphics, int fill) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), fill);
        graphics.outline(getX(), getY(), getWidth(), getHeight(), isHovered || isFocused() ? 0xFFFFFFFF : 0xFF000000);
    }

    /** The message centred in the widget and cut at its sides, grey when inactive. */
    protected void extractCenteredMessage(GuiGraphicsExtractor graphics) {
        graphics.enableScissor(getX() + 2, getY(), getRight() - 2, getBottom());
        graphics.centeredText(Minecraft.getInstance().font, getMessage(),
                getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, active ? COLOR_TEXT : COLOR_INACTIVE_TEXT);
        graphics.disableScissor();
    }

    /**
     * No sound is played on a click in this stub, unlike Minecraft, which plays the button click
     * sound before calling onClick.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0 && isMouseOver(event.x(), event.y())) {
            onClick(event, doubleClick);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (event.button() == 0) {
            onDrag(event, deltaX, deltaY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) {
            onRelease(event);
            return true;
        }
        return false;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    protected void onDrag(MouseButtonEvent event, double deltaX, double deltaY) {
    }

    public void onRelease(MouseButtonEvent event) {
    }

    public boolean isActive() {
        return visible && active;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return isActive() && mouseX >= getX() && mouseY >= getY() && mouseX < getRight() && mouseY < getBottom();
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> consumer) {
        consumer.accept(this);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void setX(int x) {
        this.x = x;
    }

    @Override
    public void setY(int y) {
        this.y = y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getRight() {
        return getX() + getWidth();
    }

    public int getBottom() {
        return getY() + getHeight();
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public void setTabOrderGroup(int tabOrderGroup) {
        this.tabOrderGroup = tabOrderGroup;
    }
}
