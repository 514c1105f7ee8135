// Stand-in for Minecraft's MapColor (not the real game): only the members this mod calls, with the game's palette values.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor COLOR_BROWN = new MapColor(26, 0x664C33);
    public static final MapColor NETHER = new MapColor(35, 0x700200);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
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
        LOW(180),
        NORMAL(220),
        HIGH(255),
        LOWEST(135);

        public final int modifier;

        Brightness(int modifier) {
            this.modifier = modifier;
        }
    }
}
