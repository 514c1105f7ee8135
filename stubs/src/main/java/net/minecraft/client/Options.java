// Stand-in for Minecraft's Options (not the real game): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game options, kept in options.txt in the game folder, one {@code name:value} a line:
 * {@code renderDistance:12}, and {@code key_<mapping name>:<key>} for each key mapping, the key by
 * name ({@code o}, {@code apostrophe}, {@code left_bracket}...) or by GLFW key code ({@code 79}).
 * Read at start, written by save(); lines the stand-in does not use are kept.
 */
public final class Options {
    private static final Logger LOGGER = LoggerFactory.getLogger("Options");

    private final Path file;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    public int renderDistance = 12;

    public Options(File gameDirectory) {
        file = gameDirectory.toPath().resolve("options.txt");
        if (Files.isRegularFile(file)) {
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) values.put(line.substring(0, colon), line.substring(colon + 1).trim());
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        if (values.containsKey("renderDistance")) renderDistance = Integer.parseInt(values.get("renderDistance"));
    }

    public int getEffectiveRenderDistance() {
        // Always the client's own setting; the game lowers it to the server's view distance when
        // that is smaller.
        return renderDistance;
    }

    /** Registers a mapping and gives it the key saved for it, if any. */
    public void addKeyMapping(KeyMapping mapping) {
        keyMappings.add(mapping);
        String saved = values.get("key_" + mapping.getName());
        // Every saved key is read back as a keyboard key, so a mouse binding is lost here, while
        // the game restores both from names such as "key.keyboard.o" and "key.mouse.left".
        int keyCode = saved == null ? -1 : InputConstants.keyCode(saved);
        if (keyCode >= 0) {
            mapping.setKey(InputConstants.Type.KEYSYM.getOrCreate(keyCode));
            KeyMapping.resetMapping();
        }
    }

    public void save() {
        values.put("renderDistance", Integer.toString(renderDistance));
        for (KeyMapping mapping : keyMappings) values.put("key_" + mapping.getName(), mapping.saveString());
        List<String> lines = new ArrayList<>();
        values.forEach((name, value) -> lines.add(name + ":" + value));
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.error("Failed to save options", exception);
        }
    }
}
