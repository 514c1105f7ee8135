// Stand-in for Minecraft's LinearLayout (not the real game): stacks children in a row or column with spacing.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A column is as wide as its widest child; a narrower child sits at its horizontal alignment. A
 * row is as high as its tallest child with padding. Vertical padding applies in both.
 */
public final class LinearLayout extends AbstractLayout {
    private final boolean vertical;
    private final List<Child> children = new ArrayList<>();
    private int spacing;

    private LinearLayout(boolean vertical) {
        this.vertical = vertical;
    }

    public static LinearLayout vertical() {
        return new LinearLayout(true);
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(false);
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public <T extends LayoutElement> T addChild(T child) {
        return addChild(child, settings -> {
        });
    }

    public <T extends LayoutElement> T addChild(T child, Consumer<LayoutSettings> settings) {
        LayoutSettings childSettings = new LayoutSettings();
        settings.accept(childSettings);
        children.add(new Child(child, childSettings));
        return child;
    }

    @Override
    public void visitChildren(Consumer<LayoutElement> consumer) {
        children.forEach(child -> consumer.accept(child.element()));
    }

    @Override
    public void arrangeElements() {
        super.arrangeElements();
        int across = 0;
        for (Child child : children) {
            across = Math.max(across, vertical ? child.element().getWidth() : child.outerHeight());
        }
        int along = 0;
        for (int index = 0; index < children.size(); index++) {
            Child child = children.get(index);
            LayoutElement element = child.element();
            if (index > 0) {
                along += spacing;
            }
            if (vertical) {
                element.setX(getX() + Math.round((across - element.getWidth()) * child.settings().xAlignment));
                element.setY(getY() + along + child.settings().paddingTop);
                along += child.outerHeight();
            } else {
                element.setX(getX() + along);
                element.setY(getY() + child.settings().paddingTop);
                along += element.getWidth();
            }
        }
        width = vertical ? across : along;
        height = vertical ? along : across;
    }

    private record Child(LayoutElement element, LayoutSettings settings) {
        int outerHeight() {
            return settings.paddingTop + element.getHeight() + settings.paddingBottom;
        }
    }
}
