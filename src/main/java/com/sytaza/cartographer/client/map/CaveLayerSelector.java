package com.sytaza.cartographer.client.map;

import com.sytaza.cartographer.client.map.cache.TerrainMapLayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Chooses the surface or cave layer for the player's position. A cave layer is only chosen
 * when cave mapping is enabled and the player is below the surface without sky access.
 */
public final class CaveLayerSelector {
    /**
     * The player's feet must be at least this far below the heightmap surface. For example, with
     * the surface at 70, the feet must be at Y 66 or lower.
     */
    private static final int UNDERGROUND_DEPTH = 4;

    private CaveLayerSelector() {
    }

    public static TerrainMapLayer select(Minecraft client, boolean caveMappingEnabled) {
        // A disabled setting or a missing client, level or player always yields the surface layer.
        if (!caveMappingEnabled || client == null || client.level == null || client.player == null) {
            return TerrainMapLayer.SURFACE;
        }
        return classify(client.level, client.player.getX(), client.player.getY(), client.player.getEyeY(), client.player.getZ());
    }

    public static TerrainMapLayer classify(ClientLevel level, double x, double y, double eyeY, double z) {
        if (level == null) {
            return TerrainMapLayer.SURFACE;
        }
        BlockPos feet = BlockPos.containing(x, y, z);
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet.getX(), feet.getZ());
        BlockPos eyes = BlockPos.containing(x, eyeY, z);
        // Both tests must pass. A player deep under an overhang who can still see sky from eye
        // level stays on the surface layer.
        boolean underground = feet.getY() <= surfaceY - UNDERGROUND_DEPTH && !level.canSeeSky(eyes);
        return underground ? TerrainMapLayer.caveAt(feet.getY()) : TerrainMapLayer.SURFACE;
    }
}
