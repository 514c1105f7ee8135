// Stand-in for Minecraft's AbstractButton (not the real game): a widget pressed by a click or Enter/Space.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter, Space and keypad Enter press the button silently in this stub, while Minecraft
        // also plays the button click sound.
        if (isActive() && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_SPACE
                || event.key() == GLFW.GLFW_KEY_KP_ENTER)) {
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBox(graphics, active ? 0xFF5A5A5A : 0xFF2C2C2C);
        extractCenteredMessage(graphics);
    }
}
