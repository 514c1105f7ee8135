// Stand-in for Minecraft's AbstractLayout (not the real game): moving the layout moves its children along.
package net.minecraft.client.gui.layouts;

public abstract class AbstractLayout implements Layout {
    private int x;
    private int y;
    protected int width;
    protected int height;

    @Override
    public void setX(int x) {
        int delta = x - this.x;
        visitChildren(child -> child.setX(child.getX() + delta));
        this.x = x;
    }

    @Override
    public void setY(int y) {
        int delta = y - this.y;
        visitChildren(child -> child.setY(child.getY() + delta));
        this.y = y;
    }

    @Override
    public void arrangeElements() {
        Layout.super.arrangeElements();
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
