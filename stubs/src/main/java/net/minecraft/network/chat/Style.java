// Stand-in for Minecraft's Style (not the real game): the colour (RGB, null for none) and bold flag.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold) {
    public static final Style EMPTY = new Style(null, false);

    public Style applyFormat(ChatFormatting format) {
        // Only colour and bold are kept; Minecraft also applies italic and the other formats, and
        // RESET gives an empty style.
        return format.isColor() ? new Style(format.getColor(), bold) : new Style(color, bold || format == ChatFormatting.BOLD);
    }
}
