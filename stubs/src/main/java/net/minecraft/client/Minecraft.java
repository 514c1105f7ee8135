// Stand-in for Minecraft's Minecraft (not the real game): only the members this mod calls, plus the game's tick and frame.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The game: options, GUI, and once joined, a world of two generated levels (overworld and nether)
 * with the local player and a few entities near the spawn. Singleplayer unless a server is given;
 * a server or realm is not contacted, it shows the same generated world.
 */
public final class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public ClientLevel level;
    public LocalPlayer player;
    private final TextureManager textureManager = new TextureManager();
    private final PackRepository resourcePackRepository = new PackRepository();
    private final ServerData currentServer;
    private final IntegratedServer singleplayerServer;
    private final long seed;
    private final Map<ResourceKey<Level>, ClientLevel> levels = new LinkedHashMap<>();
    private int spawnX;

    public Minecraft(File gameDirectory, ServerData server, long seed) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory);
        this.currentServer = server;
        this.seed = seed;
        this.singleplayerServer = server == null
                ? new IntegratedServer(gameDirectory.toPath().resolve("saves").resolve("New World"), seed)
                : null;
        this.gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Opens the world: the player at the spawn (the first land east of 0, 0) and a few entities around it. */
    public void joinWorld() {
        if (singleplayerServer != null) {
            try {
                Files.createDirectories(singleplayerServer.getWorldPath(LevelResource.ROOT));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        levels.put(Level.OVERWORLD, new ClientLevel(this, Level.OVERWORLD, seed));
        levels.put(Level.NETHER, new ClientLevel(this, Level.NETHER, seed));
        ClientLevel overworld = levels.get(Level.OVERWORLD);
        while (overworld.standingY(spawnX, 0) <= ChunkGenerator.SEA_LEVEL + 1 && spawnX < 4096) spawnX += 16;
        player = new LocalPlayer("Player");
        respawn();
        Wolf wolf = new Wolf();
        wolf.tame(player);
        place(overworld, new Zombie(), 6, 4);
        place(overworld, new Cow(), -7, 5);
        place(overworld, wolf, 3, -6);
        place(overworld, new RemotePlayer("Alex"), 12, -9);
        place(overworld, new ItemEntity("Diamond"), 2, 3);
    }

    private void place(ClientLevel target, Entity entity, int dx, int dz) {
        entity.setPos(spawnX + dx + 0.5, target.standingY(spawnX + dx, dz), dz + 0.5);
        target.addEntity(entity);
    }

    /** Back to life at the spawn in the overworld. */
    public void respawn() {
        player.setHealth(20.0F);
        level = levels.get(Level.OVERWORLD);
        player.setPos(spawnX + 0.5, level.standingY(spawnX, 0), 0.5);
    }

    /** Moves the player to the level with this dimension id, standing at the same X and Z; false when there is none. */
    public boolean changeDimension(String dimensionId) {
        for (ClientLevel candidate : levels.values()) {
            if (candidate.dimension().identifier().toString().equals(dimensionId)) {
                level = candidate;
                player.setPos(player.getX(), level.standingY(player.getBlockX(), player.getBlockZ()), player.getZ());
                return true;
            }
        }
        return false;
    }

    /** One client tick, in the game's order: the open screen, the world clocks, then the END_CLIENT_TICK listeners. */
    public void tick() {
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        for (ClientLevel each : levels.values()) each.tickTime();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame: the HUD elements while in a world, then the open screen. */
    public GuiGraphicsExtractor extractFrame(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Gui.WIDTH, Gui.HEIGHT);
        if (level != null) HudElementRegistry.render(graphics, DeltaTracker.ONE);
        Screen screen = gui.screen();
        if (screen != null) screen.extractRenderState(graphics, mouseX, mouseY, 1.0F);
        graphics.drawDeferredTooltip();
        return graphics;
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }

    /** The stand-in draws one frame per tick, at 20 ticks a second. */
    public int getFps() {
        // The game reports how many frames it actually drew in the last second instead of a fixed
        // number.
        return 20;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }
}
