// Stand-in for Minecraft's RemotePlayer (not the real game): another player in the stand-in world.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public final class RemotePlayer extends Player {
    public RemotePlayer(String name) {
        super(name);
    }
}
