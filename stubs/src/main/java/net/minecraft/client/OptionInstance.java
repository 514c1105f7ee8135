// Stand-in for Minecraft's OptionInstance (not the real game): only the nested type this mod uses.
package net.minecraft.client;

import net.minecraft.client.gui.components.Tooltip;

public final class OptionInstance<T> {
    private OptionInstance() {
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }
}
