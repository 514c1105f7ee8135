// Stand-in for Minecraft's MapColor (not the real game): only the members this mod calls, with the game's palette values.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor GRASS = new MapColor(0x7FB238);
    public static final MapColor SAND = new MapColor(0xF7E9A3);
    public static final MapColor FIRE = new MapColor(0xFF0000);
    public static final MapColor PLANT = new MapColor(0x007C00);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WATER = new MapColor(0x4040FF);
    public static final MapColor COLOR_BROWN = new MapColor(0x664C33);
    public static final MapColor NETHER = new MapColor(0x700200);

    private final int col;

    private MapColor(int col) {
        this.col = col;
    }

    /** Opaque ARGB of this colour at the given shade; 0 for NONE. */
    public int calculateARGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int red = (col >> 16 & 0xFF) * brightness.modifier / 255;
        int green = (col >> 8 & 0xFF) * brightness.modifier / 255;
        int blue = (col & 0xFF) * brightness.modifier / 255;
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    public enum Brightness {
        /**
         * Only NORMAL exists in this stub; the game also has LOW, HIGH and LOWEST shades.
         */
        NORMAL(220);

        public final int modifier;

        Brightness(int modifier) {
            this.modifier = modifier;
        }
    }
}
