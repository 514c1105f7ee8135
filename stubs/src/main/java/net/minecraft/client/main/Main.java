// Stand-in for Minecraft's Main (not the real game): starts the stand-in game, loads the mods, and plays commands.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;

/**
 * {@code Main [GAME_DIR] [--server ADDRESS | --realm ADDRESS]} (GAME_DIR defaults to run/) loads
 * the mods named in fabric.mod.json on the classpath, opens the generated world with the player in
 * it, then reads commands from standard input, one a line, until {@code quit} or end of input:
 * <pre>
 * tick N              N client ticks at 20 a second, a frame drawn after each (HUD, then the open screen)
 * move X Y Z [YAW]    puts the player there
 * press KEY           with no screen open: the key goes down (one click for its mappings) and up;
 *                     with a screen open: the screen's keyPressed. Mods read clicks in their tick
 *                     handler, so a press with no screen takes effect at the next tick.
 * hold KEY            as press, but the key stays down (KeyMapping.isDown) until release KEY
 * click X Y, drag X1 Y1 X2 Y2, scroll X Y AMOUNT, type TEXT   mouse and typed text, to the open screen
 * die, respawn, dimension ID (minecraft:overworld, minecraft:the_nether), packs ID...
 * screenshot FILE     the last frame as PNG, then the texts drawn in it, one a line
 * quit                CLIENT_STOPPING, then exit
 * </pre>
 * KEY is a name: a-z, 0-9, apostrophe, equal, minus, left_bracket, right_bracket, escape, home,
 * enter, backspace, tab, space, left, right, up, down, f1-f12... After each command the open
 * screen's class name, or "none", is printed; an unknown or malformed command is reported and
 * skipped; blank lines are ignored. Mouse positions are in the 640 by 360 GUI space. The world is
 * described in Minecraft.joinWorld and ChunkGenerator. The mods keep state in statics, so run one
 * game per JVM.
 */
public final class Main {
    private static final long WORLD_SEED = 1_234_567L;
    /** The game runs 20 ticks a second; the mod's worker threads have that time too. */
    private static final long TICK_NANOS = 50_000_000L;

    private final Minecraft minecraft;
    private final PrintStream out;
    private GuiGraphicsExtractor frame;
    private int mouseX = Gui.WIDTH / 2;
    private int mouseY = Gui.HEIGHT / 2;

    private Main(Minecraft minecraft, PrintStream out) {
        this.minecraft = minecraft;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        // The game directory is a bare first argument here; Minecraft's Main takes it with
        // --gameDir.
        boolean hasGameDir = args.length > 0 && !args[0].startsWith("--");
        run(Path.of(hasGameDir ? args[0] : "run"),
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
                System.out,
                Arrays.copyOfRange(args, hasGameDir ? 1 : 0, args.length));
    }

    public static void run(Path gameDir, BufferedReader in, PrintStream out, String... options) throws IOException {
        ServerData server = null;
        for (int index = 0; index < options.length; index += 2) {
            ServerData.Type type = switch (options[index]) {
                case "--server" -> ServerData.Type.OTHER;
                case "--realm" -> ServerData.Type.REALM;
                // An unknown option fails here; Minecraft's Main accepts unrecognized options and
                // only logs them as ignored.
                default -> throw new IllegalArgumentException("Unknown option " + options[index]);
            };
            server = new ServerData("Server", options[index + 1], type);
        }
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        Minecraft minecraft = new Minecraft(gameDir.toFile(), server, WORLD_SEED);
        FabricLoaderImpl.INSTANCE.invokeEntrypoints();
        minecraft.joinWorld();
        Main game = new Main(minecraft, out);
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            if (!game.execute(line.trim())) break;
            Screen screen = minecraft.gui.screen();
            out.println(screen == null ? "none" : screen.getClass().getSimpleName());
        }
        minecraft.stop();
    }

    /** Runs one command; false for quit. */
    private boolean execute(String line) throws IOException {
        String[] words = line.split("\\s+");
        Screen screen = minecraft.gui.screen();
        int arguments = switch (words[0]) {
            case "tick", "press", "hold", "release", "dimension", "screenshot" -> 1;
            case "click" -> 2;
            case "move", "scroll" -> 3;
            case "drag" -> 4;
            default -> 0;
        };
        try {
            if (words.length <= arguments) throw new BadCommand("missing arguments");
            switch (words[0]) {
                case "quit" -> {
                    return false;
                }
                case "tick" -> {
                    for (int count = (int) number(words[1]); count > 0; count--) {
                        long next = System.nanoTime() + TICK_NANOS;
                        minecraft.tick();
                        // One frame is drawn per tick; Minecraft renders frames on their own
                        // schedule, usually several between ticks.
                        frame = minecraft.extractFrame(mouseX, mouseY);
                        LockSupport.parkNanos(next - System.nanoTime());
                    }
                }
                case "move" -> {
                    minecraft.player.setPos(number(words[1]), number(words[2]), number(words[3]));
                    if (words.length > 4) minecraft.player.setYRot((float) number(words[4]));
                }
                case "press", "hold" -> {
                    int key = key(words[1]);
                    if (screen != null) {
                        // The screen gets only keyPressed, with scancode and modifiers 0, so no
                        // release follows and Ctrl or Shift combinations never reach it.
                        screen.keyPressed(new KeyEvent(key, 0, 0));
                    } else {
                        InputConstants.Key input = InputConstants.Type.KEYSYM.getOrCreate(key);
                        KeyMapping.set(input, true);
                        KeyMapping.click(input);
                        if (words[0].equals("press")) KeyMapping.set(input, false);
                    }
                }
                case "release" -> KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(key(words[1])), false);
                case "click" -> {
                    MouseButtonEvent event = pointer(words[1], words[2]);
                    if (screen != null) {
                        screen.mouseClicked(event, false);
                        screen.mouseReleased(event);
                    }
                }
                case "drag" -> {
                    MouseButtonEvent start = pointer(words[1], words[2]);
                    MouseButtonEvent end = pointer(words[3], words[4]);
                    if (screen != null) {
                        screen.mouseClicked(start, false);
                        screen.mouseDragged(end, end.x() - start.x(), end.y() - start.y());
                        screen.mouseReleased(end);
                    }
                }
                case "scroll" -> {
                    MouseButtonEvent at = pointer(words[1], words[2]);
                    double amount = number(words[3]);
                    if (screen != null) screen.mouseScrolled(at.x(), at.y(), 0, amount);
                }
                case "type" -> {
                    String text = line.substring(Math.min(line.length(), 5));
                    if (screen != null) text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
                }
                case "die" -> minecraft.player.setHealth(0.0F);
                case "respawn" -> minecraft.respawn();
                case "dimension" -> {
                    String id = words[1].contains(":") ? words[1] : "minecraft:" + words[1];
                    if (!minecraft.changeDimension(id)) out.println("unknown dimension: " + words[1]);
                }
                case "packs" -> minecraft.getResourcePackRepository().setSelected(Arrays.asList(words).subList(1, words.length));
                case "screenshot" -> {
                    if (frame == null) frame = minecraft.extractFrame(mouseX, mouseY);
                    Path file = Path.of(words[1]).toAbsolutePath();
                    Files.createDirectories(file.getParent());
                    frame.writePng(file);
                    frame.drawnTexts().forEach(out::println);
                }
                default -> out.println("unknown command: " + line);
            }
        } catch (BadCommand exception) {
            out.println("bad command: " + line + " (" + exception.getMessage() + ")");
        }
        return true;
    }

    private static int key(String name) {
        int key = InputConstants.keyCode(name);
        if (key < 0) throw new BadCommand("unknown key " + name);
        return key;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException exception) {
            throw new BadCommand("not a number: " + text);
        }
    }

    /** A left-button event at X, Y, which also becomes the mouse position for the next frames. */
    private MouseButtonEvent pointer(String x, String y) {
        MouseButtonEvent event = new MouseButtonEvent(number(x), number(y), 0);
        mouseX = (int) event.x();
        mouseY = (int) event.y();
        return event;
    }

    private static final class BadCommand extends RuntimeException {
        BadCommand(String message) {
            super(message);
        }
    }
}
