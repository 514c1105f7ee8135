// Stand-in for Minecraft's TabManager (not the real game): swaps the current tab's widgets in and out of a screen.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;

public class TabManager {
    private final Consumer<AbstractWidget> addWidget;
    private final Consumer<AbstractWidget> removeWidget;
    private Tab currentTab;
    private ScreenRectangle tabArea;

    public TabManager(Consumer<AbstractWidget> addWidget, Consumer<AbstractWidget> removeWidget) {
        this.addWidget = addWidget;
        this.removeWidget = removeWidget;
    }

    /** Lays out the current tab in the new area. */
    public void setTabArea(ScreenRectangle area) {
        this.tabArea = area;
        if (currentTab != null) {
            currentTab.doLayout(area);
        }
    }

    /** The old tab's widgets leave the screen, the new tab's join it and are laid out. */
    public void setCurrentTab(Tab tab, boolean playClickSound) {
        // playClickSound is never read here; Minecraft's TabManager plays the button click sound
        // when it is true and the tab changes.
        if (currentTab == tab) {
            return;
        }
        if (currentTab != null) {
            currentTab.visitChildren(removeWidget);
        }
        currentTab = tab;
        tab.visitChildren(addWidget);
        if (tabArea != null) {
            tab.doLayout(tabArea);
        }
    }

    public Tab getCurrentTab() {
        return currentTab;
    }
}
