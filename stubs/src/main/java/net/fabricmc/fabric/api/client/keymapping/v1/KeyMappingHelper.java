// Stand-in for Fabric API's KeyMappingHelper (not the real API): only the members this mod calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /** Adds the mapping to the game options, which apply the binding saved in options.txt. */
    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        Minecraft.getInstance().options.addKeyMapping(keyMapping);
        return keyMapping;
    }
}
