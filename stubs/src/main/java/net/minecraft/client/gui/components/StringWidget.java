// Stand-in for Minecraft's StringWidget (not the real game): one line of text, cut at its maximum width.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;

    public StringWidget(Component message, Font font) {
        super(0, 0, font.width(message), font.lineHeight, message);
        this.font = font;
        this.active = false;
    }

    public StringWidget setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    @Override
    public int getWidth() {
        return Math.min(font.width(getMessage()), maxWidth);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
        graphics.text(font, getMessage(), getX(), getY(), COLOR_TEXT);
        graphics.disableScissor();
    }
}
