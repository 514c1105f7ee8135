// Stand-in for Minecraft's ScrollableLayout (not the real game): shows a layout in a clipped area the wheel scrolls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;

/**
 * The one widget this layout gives to a screen is its container: as wide as the content (at
 * least the minimum width) plus a scrollbar strip on the right, and as high as the content up to
 * the maximum height. The container draws the content's widgets clipped to itself and passes
 * input on to them; the wheel over it scrolls by 10 px a notch.
 */
public class ScrollableLayout implements Layout {
    private static final int SCROLLBAR_RESERVE = 10;
    private static final int SCROLL_RATE = 10;

    private final Layout content;
    private final Container container = new Container();
    private int minWidth;
    private int maxHeight;

    public ScrollableLayout(Minecraft minecraft, Layout content, int maxHeight, ReserveStrategy reserveStrategy) {
        this.content = content;
        this.maxHeight = maxHeight;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    public void arrangeElements() {
        content.arrangeElements();
        container.setWidth(Math.max(content.getWidth(), minWidth) + SCROLLBAR_RESERVE);
        container.setHeight(Math.min(content.getHeight(), maxHeight));
        container.setScroll(container.scroll);
    }

    @Override
    public void visitChildren(Consumer<LayoutElement> consumer) {
        consumer.accept(container);
    }

    @Override
    public void setX(int x) {
        container.setX(x);
    }

    @Override
    public void setY(int y) {
        container.setY(y);
    }

    @Override
    public int getX() {
        return container.getX();
    }

    @Override
    public int getY() {
        return container.getY();
    }

    @Override
    public int getWidth() {
        return container.getWidth();
    }

    @Override
    public int getHeight() {
        return container.getHeight();
    }

    public enum ReserveStrategy {
        RIGHT
    }

    private final class Container extends AbstractWidget implements ContainerEventHandler {
        private GuiEventListener focused;
        private boolean dragging;
        private int scroll;

        Container() {
            super(0, 0, 0, 0, CommonComponents.EMPTY);
        }

        void setHeight(int height) {
            this.height = height;
        }

        void setScroll(int scroll) {
            this.scroll = Math.clamp(scroll, 0, Math.max(0, content.getHeight() - getHeight()));
            content.setX(getX());
            content.setY(getY() - this.scroll);
        }

        @Override
        public void setX(int x) {
            super.setX(x);
            content.setX(x);
        }

        @Override
        public void setY(int y) {
            super.setY(y);
            content.setY(y - scroll);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            List<AbstractWidget> widgets = new ArrayList<>();
            content.visitWidgets(widgets::add);
            return widgets;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.enableScissor(getX(), getY(), getRight(), getBottom());
            for (GuiEventListener child : children()) {
                ((AbstractWidget) child).extractRenderState(graphics, mouseX, mouseY, partialTick);
            }
            graphics.disableScissor();
            int contentHeight = content.getHeight();
            if (contentHeight > getHeight()) {
                int barHeight = Math.max(16, getHeight() * getHeight() / contentHeight);
                int barY = getY() + scroll * (getHeight() - barHeight) / (contentHeight - getHeight());
                graphics.fill(getRight() - 6, getY(), getRight(), getBottom(), 0xFF000000);
                graphics.fill(getRight() - 6, barY, getRight(), barY + barHeight, 0xFF808080);
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            return isMouseOver(event.x(), event.y()) && ContainerEventHandler.super.mouseClicked(event, doubleClick);
        }

        /**
         * Dragging the scrollbar does not scroll in this stub, unlike Minecraft's scrollable
         * container, where dragging the bar moves the content.
         */
        @Override
        public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
            return ContainerEventHandler.super.mouseDragged(event, deltaX, deltaY);
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            return ContainerEventHandler.super.mouseReleased(event);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            if (ContainerEventHandler.super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
            setScroll(scroll - (int) Math.round(verticalAmount * SCROLL_RATE));
            return true;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            return ContainerEventHandler.super.keyPressed(event);
        }

        @Override
        public boolean charTyped(CharacterEvent event) {
            return ContainerEventHandler.super.charTyped(event);
        }

        @Override
        public boolean isDragging() {
            return dragging;
        }

        @Override
        public void setDragging(boolean dragging) {
            this.dragging = dragging;
        }

        @Override
        public GuiEventListener getFocused() {
            return focused;
        }

        @Override
        public void setFocused(GuiEventListener focused) {
            if (this.focused != null && this.focused != focused) {
                this.focused.setFocused(false);
            }
            if (focused != null) {
                focused.setFocused(true);
            }
            this.focused = focused;
        }

        /** Losing the focus takes it from the focused child too. */
        @Override
        public void setFocused(boolean focused) {
            super.setFocused(focused);
            if (!focused) {
                setFocused(null);
            }
        }
    }
}
