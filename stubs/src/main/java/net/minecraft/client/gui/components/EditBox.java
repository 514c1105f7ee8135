// Stand-in for Minecraft's EditBox (not the real game): a one-line text field, edited at its end.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * While focused, typed characters are appended (up to the maximum length) and Backspace removes
 * the last one. Every change, including setValue, is reported to the responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void insertText(String text) {
        int room = maxLength - value.length();
        value = value + (text.length() > room ? text.substring(0, Math.max(0, room)) : text);
        changed();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isActive() || !isFocused()) {
            return false;
        }
        if (event.codepoint() >= ' ' && event.codepoint() != 127) {
            insertText(event.codepointAsString());
        }
        return true;
    }

    /**
     * Only Backspace is handled in this stub, while Minecraft's EditBox also handles Delete, the
     * arrow keys, Home, End and the copy, cut and paste shortcuts.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (isActive() && isFocused() && event.key() == GLFW.GLFW_KEY_BACKSPACE) {
            if (!value.isEmpty()) {
                value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
                changed();
            }
            return true;
        }
        return false;
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0xFF000000);
        int textY = getY() + (getHeight() - 8) / 2;
        graphics.enableScissor(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1);
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, getX() + 4, textY, 0xFF808080);
        } else {
            graphics.text(font, value, getX() + 4, textY, textColor);
            if (isFocused()) {
                int cursorX = getX() + 4 + font.width(value);
                graphics.fill(cursorX, textY + 8, cursorX + 5, textY + 9, textColor);
            }
        }
        graphics.disableScissor();
    }
}
