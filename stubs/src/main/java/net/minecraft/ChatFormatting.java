// Stand-in for Minecraft's ChatFormatting (not the real game): only the members this mod calls.
package net.minecraft;

public enum ChatFormatting {
    GOLD(0xFFAA00),
    RED(0xFF5555),
    YELLOW(0xFFFF55),
    BOLD(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    /** The RGB colour, or null for a format such as BOLD. */
    public Integer getColor() {
        return color;
    }

    public boolean isColor() {
        return color != null;
    }
}
