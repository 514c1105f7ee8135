// Stand-in for Minecraft's ContainerEventHandler (not the real game): passes input on to children.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * A click goes to the child under the cursor, which then takes the focus (and, for the left
 * button, starts a drag); drags and the matching release go to the focused child, keys and
 * characters to the focused child, the wheel to the child under the cursor.
 */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    boolean isDragging();

    void setDragging(boolean dragging);

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    default Optional<GuiEventListener> getChildAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            if (child.isMouseOver(mouseX, mouseY)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    @Override
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        Optional<GuiEventListener> child = getChildAt(event.x(), event.y());
        if (child.isEmpty() || !child.get().mouseClicked(event, doubleClick)) {
            return false;
        }
        setFocused(child.get());
        if (event.button() == 0) {
            setDragging(true);
        }
        return true;
    }

    @Override
    default boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && isDragging()) {
            setDragging(false);
            if (getFocused() != null) {
                return getFocused().mouseReleased(event);
            }
        }
        return false;
    }

    @Override
    default boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return getFocused() != null && isDragging() && event.button() == 0
                && getFocused().mouseDragged(event, deltaX, deltaY);
    }

    @Override
    default boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return getChildAt(mouseX, mouseY)
                .filter(child -> child.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount))
                .isPresent();
    }

    @Override
    default boolean keyPressed(KeyEvent event) {
        return getFocused() != null && getFocused().keyPressed(event);
    }

    @Override
    default boolean charTyped(CharacterEvent event) {
        return getFocused() != null && getFocused().charTyped(event);
    }
}
