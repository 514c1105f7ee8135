// Stand-in for Minecraft's MenuTabBar (not the real game): a row of tab buttons across the top of a screen.
package net.minecraft.client.gui.components.tabs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;

/**
 * The bar is 24 px high and as wide as the screen; the buttons share min(400, width) - 28 px,
 * centred. Clicking a button selects its tab; Ctrl+Tab (Ctrl+Shift+Tab) selects the next
 * (previous) tab and Ctrl+1..9 a tab by number.
 */
public class MenuTabBar extends AbstractContainerEventHandler implements Renderable, NarratableEntry {
    private static final int HEIGHT = 24;

    private final TabManager tabManager;
    private final List<Tab> tabs;
    private final List<TabButton> buttons = new ArrayList<>();
    private int width;

    private MenuTabBar(TabManager tabManager, int width, List<Tab> tabs) {
        this.tabManager = tabManager;
        this.tabs = tabs;
        for (Tab tab : tabs) {
            buttons.add(new TabButton(tab));
        }
        arrangeElements(width);
    }

    public static Builder builder(TabManager tabManager, int width) {
        return new Builder(tabManager, width);
    }

    public void arrangeElements(int width) {
        this.width = width;
        int rowWidth = Math.min(400, width) - 28;
        int buttonWidth = rowWidth / tabs.size();
        int x = (width - buttonWidth * tabs.size()) / 2;
        for (TabButton button : buttons) {
            button.setX(x);
            button.setY(0);
            button.setWidth(buttonWidth);
            x += buttonWidth;
        }
    }

    public ScreenRectangle getRectangle() {
        return new ScreenRectangle(0, 0, width, HEIGHT);
    }

    public void selectTab(int index, boolean playClickSound) {
        tabManager.setCurrentTab(tabs.get(index), playClickSound);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if ((event.modifiers() & GLFW.GLFW_MOD_CONTROL) == 0) {
            return false;
        }
        int current = tabs.indexOf(tabManager.getCurrentTab());
        int index = -1;
        if (event.key() == GLFW.GLFW_KEY_TAB) {
            int step = (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1;
            index = Math.floorMod(current + step, tabs.size());
        } else if (event.key() >= GLFW.GLFW_KEY_1 && event.key() <= GLFW.GLFW_KEY_9) {
            index = event.key() - GLFW.GLFW_KEY_1;
        }
        if (index < 0 || index >= tabs.size()) {
            return false;
        }
        selectTab(index, true);
        return true;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return getRectangle().containsPoint((int) Math.floor(mouseX), (int) Math.floor(mouseY));
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return buttons;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draws flat colour fills, where Minecraft draws a textured header separator and tab
        // button sprites.
        graphics.fill(0, 0, width, HEIGHT, 0xFF101010);
        graphics.horizontalLine(0, width - 1, HEIGHT - 1, 0xFF606060);
        for (TabButton button : buttons) {
            button.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    public static final class Builder {
        private final TabManager tabManager;
        private final int width;
        private final List<Tab> tabs = new ArrayList<>();

        private Builder(TabManager tabManager, int width) {
            this.tabManager = tabManager;
            this.width = width;
        }

        public Builder addTabs(Tab... tabs) {
            this.tabs.addAll(List.of(tabs));
            return this;
        }

        public MenuTabBar build() {
            return new MenuTabBar(tabManager, width, List.copyOf(tabs));
        }
    }

    /** Shows its tab's title; the selected tab is drawn lighter and underlined. */
    private final class TabButton extends AbstractWidget {
        private final Tab tab;

        TabButton(Tab tab) {
            super(0, 0, 0, HEIGHT, tab.getTabTitle());
            this.tab = tab;
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            tabManager.setCurrentTab(tab, true);
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            boolean selected = tabManager.getCurrentTab() == tab;
            extractBox(graphics, selected ? 0xFF404040 : 0xFF202020);
            if (selected) {
                graphics.fill(getX() + 2, getBottom() - 3, getRight() - 2, getBottom() - 1, 0xFFFFFFFF);
            }
            extractCenteredMessage(graphics);
        }
    }
}
