// Stand-in for Minecraft's KeyMapping (not the real game): only the members this mod calls, plus the keyboard's part.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named binding with a click count and a down state, fed by the keyboard while no screen is open. */
public final class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        ALL.put(name, this);
        MAP.computeIfAbsent(key, ignored -> new ArrayList<>()).add(this);
    }

    /** A key went down: one click for every mapping bound to it. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) mapping.clickCount++;
    }

    /** A key went down or up. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) mapping.setDown(down);
    }

    /** Rebuilds the key-to-mapping lookup after bindings changed. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) {
            MAP.computeIfAbsent(mapping.key, ignored -> new ArrayList<>()).add(mapping);
        }
    }

    public String getName() {
        return name;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** The bound key as options.txt stores it. */
    public String saveString() {
        // Writes a bare name such as "o", or the decimal code for an unnamed key, while the game
        // writes the key's full name, such as "key.keyboard.o".
        return InputConstants.keyName(key.value());
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public boolean matches(InputConstants.Key key) {
        return this.key.equals(key);
    }

    public boolean matches(KeyEvent event) {
        return key.type() == InputConstants.Type.KEYSYM && key.value() == event.key();
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return key.type() == InputConstants.Type.MOUSE && key.value() == event.button();
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
