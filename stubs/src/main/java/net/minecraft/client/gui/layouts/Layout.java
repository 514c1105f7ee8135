// Stand-in for Minecraft's Layout (not the real game): an element that places child elements.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public interface Layout extends LayoutElement {
    void visitChildren(Consumer<LayoutElement> consumer);

    @Override
    default void visitWidgets(Consumer<AbstractWidget> consumer) {
        visitChildren(child -> child.visitWidgets(consumer));
    }

    /** Arranges nested layouts first; implementations then place their children. */
    default void arrangeElements() {
        visitChildren(child -> {
            if (child instanceof Layout layout) {
                layout.arrangeElements();
            }
        });
    }
}
