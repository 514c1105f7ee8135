// Stand-in for Minecraft's MultiLineTextWidget (not the real game): text wrapped at spaces to a maximum width.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** As wide as its widest line and one line height per line; empty text has no lines. */
public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;
    private int maxRows = Integer.MAX_VALUE;
    private boolean centered;

    public MultiLineTextWidget(Component message, Font font) {
        super(0, 0, 0, 0, message);
        this.font = font;
        this.active = false;
    }

    public MultiLineTextWidget setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public MultiLineTextWidget setMaxRows(int maxRows) {
        this.maxRows = maxRows;
        return this;
    }

    public MultiLineTextWidget setCentered(boolean centered) {
        this.centered = centered;
        return this;
    }

    @Override
    public int getWidth() {
        int widest = 0;
        for (String line : lines()) {
            widest = Math.max(widest, font.width(line));
        }
        return widest;
    }

    @Override
    public int getHeight() {
        return lines().size() * font.lineHeight;
    }

    /**
     * A single word wider than maxWidth is never broken here and stays as one overlong line, while
     * Minecraft's font splitter breaks such a word inside itself.
     */
    private List<String> lines() {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : getMessage().getString().split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(joined) > maxWidth) {
                lines.add(line);
                line = word;
            } else {
                line = joined;
            }
        }
        if (!line.isEmpty()) {
            lines.add(line);
        }
        return lines.size() > maxRows ? lines.subList(0, maxRows) : lines;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Integer styleColor = getMessage().getStyle().color();
        int color = styleColor == null ? COLOR_TEXT : 0xFF000000 | styleColor;
        int y = getY();
        for (String line : lines()) {
            int x = centered ? getX() + (getWidth() - font.width(line)) / 2 : getX();
            graphics.text(font, line, x, y, color);
            y += font.lineHeight;
        }
    }
}
