// Stand-in for Fabric Loader's FabricLoaderImpl (not the real loader): finds the mods and runs their entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private Path gameDir = Path.of("run");

    private FabricLoaderImpl() {
    }

    /** Set by the launcher before any mod class is loaded. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        Path configDir = gameDir.resolve("config");
        try {
            Files.createDirectories(configDir);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return configDir;
    }

    /**
     * Reads every fabric.mod.json on the classpath and runs the "main" entrypoints of all mods,
     * then their "client" entrypoints, as the client does.
     */
    public void invokeEntrypoints() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "main")) {
                ((ModInitializer) instantiate(name)).onInitialize();
            }
        }
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "client")) {
                ((ClientModInitializer) instantiate(name)).onInitializeClient();
            }
        }
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> names = new ArrayList<>();
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has(kind)) {
            for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                // Only "value" is read from the object form and its "adapter" is ignored, unlike
                // Fabric Loader, which hands the entry to the named language adapter.
                names.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
            }
        }
        return names;
    }

    /**
     * Only a class with a no-argument constructor can be created here; Fabric's default language
     * adapter also accepts "Class::method" and "Class::field" references, which Class.forName
     * rejects.
     */
    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create entrypoint " + className, exception);
        }
    }
}
