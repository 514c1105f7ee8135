// Stand-in for Minecraft's HeaderAndFooterLayout (not the real game): a footer band at the bottom of a screen.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

/** Footer children are centred in the band of footer height at the bottom of the screen. */
public final class HeaderAndFooterLayout implements Layout {
    private final Screen screen;
    private final List<LayoutElement> footer = new ArrayList<>();
    private int headerHeight;
    private final int footerHeight;

    public HeaderAndFooterLayout(Screen screen, int headerHeight, int footerHeight) {
        this.screen = screen;
        this.headerHeight = headerHeight;
        this.footerHeight = footerHeight;
    }

    public <T extends LayoutElement> T addToFooter(T child) {
        footer.add(child);
        return child;
    }

    /**
     * The header height is only stored here; Minecraft's layout also centres header children in
     * that top band and places its contents between header and footer.
     */
    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public int getFooterHeight() {
        return footerHeight;
    }

    @Override
    public void arrangeElements() {
        Layout.super.arrangeElements();
        int top = screen.height - footerHeight;
        for (LayoutElement child : footer) {
            child.setX((screen.width - child.getWidth()) / 2);
            child.setY(top + (footerHeight - child.getHeight()) / 2);
        }
    }

    @Override
    public void visitChildren(Consumer<LayoutElement> consumer) {
        footer.forEach(consumer);
    }

    @Override
    public void setX(int x) {
    }

    @Override
    public void setY(int y) {
    }

    @Override
    public int getX() {
        return 0;
    }

    @Override
    public int getY() {
        return 0;
    }

    @Override
    public int getWidth() {
        return screen.width;
    }

    @Override
    public int getHeight() {
        return screen.height;
    }
}
