// Stand-in for Minecraft's LocalPlayer (not the real game): only the members this mod calls.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public final class LocalPlayer extends Player {
    public LocalPlayer(String name) {
        super(name);
    }
}
