// Stand-in for Minecraft's ChunkGenerator (not the real game): a small deterministic terrain for the stand-in world.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Terrain from value noise on the seed. Overworld (Y -64..319): hills around Y 66 with sea at Y 62,
 * ocean, beach, plains, forest (leaf bushes), desert, snowy plains, stony peaks and snowy slopes,
 * and hollow caves, floors between Y 2 and Y 26, 3 to 12 blocks high, under about half the land. Nether (Y 0..127):
 * netherrack floor around Y 36 over a lava sea at Y 31, soul sand valleys, a netherrack ceiling
 * around Y 100 and a bedrock roof.
 */
public final class ChunkGenerator {
    /**
     * The game's overworld reports sea level 63, one above the top water block, while here 62 is
     * the top water Y itself, as 31 is the top lava Y in the nether.
     */
    public static final int SEA_LEVEL = 62;
    private static final int LAVA_LEVEL = 31;
    private static final Holder<Biome> OCEAN = Biome.holder("ocean");
    private static final Holder<Biome> BEACH = Biome.holder("beach");
    private static final Holder<Biome> PLAINS = Biome.holder("plains");
    private static final Holder<Biome> FOREST = Biome.holder("forest");
    private static final Holder<Biome> DESERT = Biome.holder("desert");
    private static final Holder<Biome> SNOWY_PLAINS = Biome.holder("snowy_plains");
    private static final Holder<Biome> STONY_PEAKS = Biome.holder("stony_peaks");
    private static final Holder<Biome> SNOWY_SLOPES = Biome.holder("snowy_slopes");
    private static final Holder<Biome> NETHER_WASTES = Biome.holder("nether_wastes");
    private static final Holder<Biome> SOUL_SAND_VALLEY = Biome.holder("soul_sand_valley");

    private final long seed;
    private final boolean nether;

    public ChunkGenerator(long seed, boolean nether) {
        this.seed = seed;
        this.nether = nether;
    }

    public int minY() {
        return nether ? 0 : -64;
    }

    public int maxY() {
        return nether ? 127 : 319;
    }

    /**
     * Builds a whole chunk at once from per-column rules, while the game's generator fills a
     * ChunkAccess over several generation steps.
     */
    public LevelChunk generate(int chunkX, int chunkZ) {
        Column[] columns = new Column[256];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) columns[z * 16 + x] = column(chunkX * 16 + x, chunkZ * 16 + z);
        }
        return new LevelChunk(minY(), maxY(), columns);
    }

    Column column(int x, int z) {
        return nether ? netherColumn(x, z) : overworldColumn(x, z);
    }

    private Column overworldColumn(int x, int z) {
        int surface = (int) Math.floor(66 + 20 * fbm(1, x / 128.0, z / 128.0) + 5 * fbm(2, x / 32.0, z / 32.0));
        double temperature = fbm(3, x / 256.0, z / 256.0);
        Holder<Biome> biome;
        BlockState top;
        BlockState filler = Blocks.DIRT;
        int leavesTop = Integer.MIN_VALUE;
        if (surface < SEA_LEVEL - 2) {
            biome = OCEAN;
            top = filler = surface < 52 ? Blocks.GRAVEL : Blocks.SAND;
        } else if (surface <= SEA_LEVEL + 1) {
            biome = BEACH;
            top = filler = Blocks.SAND;
        } else if (surface >= 88) {
            biome = SNOWY_SLOPES;
            top = Blocks.SNOW_BLOCK;
            filler = Blocks.STONE;
        } else if (surface >= 82) {
            biome = STONY_PEAKS;
            top = filler = Blocks.STONE;
        } else if (temperature > 0.3) {
            biome = DESERT;
            top = filler = Blocks.SAND;
        } else if (temperature < -0.3) {
            biome = SNOWY_PLAINS;
            top = Blocks.SNOW_BLOCK;
        } else if (fbm(4, x / 64.0, z / 64.0) > 0.1) {
            biome = FOREST;
            top = Blocks.GRASS_BLOCK;
            long bush = hash(5, x, z) >>> 40;
            if (bush % 9 == 0) leavesTop = surface + 1 + (int) (bush % 3);
        } else {
            biome = PLAINS;
            top = Blocks.GRASS_BLOCK;
        }
        int caveFloor = Integer.MIN_VALUE;
        int caveRoof = Integer.MIN_VALUE;
        double cave = fbm(6, x / 40.0, z / 40.0);
        if (cave > 0.0) {
            caveFloor = 14 + (int) Math.floor(12 * fbm(7, x / 64.0, z / 64.0));
            caveRoof = Math.min(caveFloor + 3 + (int) (cave * 12), surface - 6);
        }
        int waterTop = surface < SEA_LEVEL ? SEA_LEVEL : Integer.MIN_VALUE;
        return new Column(biome, top, filler, Blocks.STONE, surface, waterTop, Blocks.WATER, leavesTop,
                caveFloor, caveRoof, maxY() + 1, minY(), maxY());
    }

    private Column netherColumn(int x, int z) {
        int floor = 36 + (int) Math.floor(14 * fbm(8, x / 48.0, z / 48.0));
        int ceiling = 100 + (int) Math.floor(10 * fbm(9, x / 40.0, z / 40.0));
        boolean soulSand = fbm(10, x / 160.0, z / 160.0) > 0.2;
        int lavaTop = floor < LAVA_LEVEL ? LAVA_LEVEL : Integer.MIN_VALUE;
        return new Column(soulSand ? SOUL_SAND_VALLEY : NETHER_WASTES, soulSand ? Blocks.SOUL_SAND : Blocks.NETHERRACK,
                Blocks.NETHERRACK, Blocks.NETHERRACK, floor, lavaTop, Blocks.LAVA, Integer.MIN_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE, ceiling, minY(), maxY());
    }

    /** Fractal value noise in about -1..1. */
    private double fbm(int salt, double x, double z) {
        double sum = 0;
        double amplitude = 1;
        double total = 0;
        for (int octave = 0; octave < 3; octave++) {
            sum += amplitude * valueNoise(salt * 8 + octave, x, z);
            total += amplitude;
            amplitude *= 0.5;
            x *= 2;
            z *= 2;
        }
        return sum / total;
    }

    private double valueNoise(int salt, double x, double z) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fz = smooth(z - z0);
        double top = lerp(fx, lattice(salt, x0, z0), lattice(salt, x0 + 1, z0));
        double bottom = lerp(fx, lattice(salt, x0, z0 + 1), lattice(salt, x0 + 1, z0 + 1));
        return lerp(fz, top, bottom);
    }

    private double lattice(int salt, int x, int z) {
        return (hash(salt, x, z) >>> 11) * 0x1.0p-52 - 1.0;
    }

    private long hash(int salt, int x, int z) {
        long h = seed ^ salt * 0xD1B54A32D192ED03L ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
        return h ^ h >>> 31;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /**
     * One block column: bedrock at minY (and at maxY under a ceiling), {@code deep} below the
     * filler, {@code filler} for 3 blocks under {@code top} at {@code surface}, fluid up to
     * {@code fluidTop}, leaves up to {@code leavesTop}, air from caveFloor to below caveRoof, and
     * the deep block from {@code ceiling} up.
     */
    public record Column(Holder<Biome> biome, BlockState top, BlockState filler, BlockState deep, int surface,
            int fluidTop, BlockState fluid, int leavesTop, int caveFloor, int caveRoof, int ceiling, int minY, int maxY) {
        public BlockState blockAt(int y) {
            if (y < minY || y > maxY) return Blocks.VOID_AIR;
            if (y == minY) return Blocks.BEDROCK;
            if (y >= ceiling) return y == maxY ? Blocks.BEDROCK : deep;
            if (y >= caveFloor && y < caveRoof) return Blocks.CAVE_AIR;
            if (y == surface) return top;
            if (y < surface) return y >= surface - 3 ? filler : deep;
            if (y <= fluidTop) return fluid;
            if (y <= leavesTop) return Blocks.OAK_LEAVES;
            return Blocks.AIR;
        }

        /**
         * Scans down from the column's top on every call, while the game keeps heightmaps stored
         * in the chunk and updates them as blocks change.
         */
        public int height(Heightmap.Types type) {
            int y = ceiling <= maxY ? maxY : Math.max(surface, Math.max(fluidTop, leavesTop));
            while (y >= minY && !type.isOpaque(blockAt(y))) y--;
            return y + 1;
        }

        /** Where a player stands in this column: on the ground, or on the fluid over it. */
        public int standingY() {
            return Math.max(surface, fluidTop) + 1;
        }
    }
}
