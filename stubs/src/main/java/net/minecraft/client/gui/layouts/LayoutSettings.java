// Stand-in for Minecraft's LayoutSettings (not the real game): padding and alignment of one child.
package net.minecraft.client.gui.layouts;

public final class LayoutSettings {
    int paddingTop;
    int paddingBottom;
    float xAlignment;

    public LayoutSettings paddingTop(int padding) {
        this.paddingTop = padding;
        return this;
    }

    public LayoutSettings paddingBottom(int padding) {
        this.paddingBottom = padding;
        return this;
    }

    public LayoutSettings alignHorizontallyCenter() {
        this.xAlignment = 0.5F;
        return this;
    }
}
