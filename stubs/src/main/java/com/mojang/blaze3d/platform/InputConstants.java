// Stand-in for Minecraft's InputConstants (not the real game): only the members this mod calls, plus key names.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    /** Key names as the launcher and options.txt write them: "a".."z", "0".."9", "apostrophe", "escape"... */
    private static final Map<String, Integer> KEYS_BY_NAME = new LinkedHashMap<>();

    static {
        for (char letter = 'a'; letter <= 'z'; letter++) KEYS_BY_NAME.put(String.valueOf(letter), GLFW.GLFW_KEY_A + letter - 'a');
        for (char digit = '0'; digit <= '9'; digit++) KEYS_BY_NAME.put(String.valueOf(digit), GLFW.GLFW_KEY_0 + digit - '0');
        for (int f = 1; f <= 12; f++) KEYS_BY_NAME.put("f" + f, GLFW.GLFW_KEY_F1 + f - 1);
        Object[] named = {
            "space", GLFW.GLFW_KEY_SPACE, "apostrophe", GLFW.GLFW_KEY_APOSTROPHE, "comma", GLFW.GLFW_KEY_COMMA,
            "minus", GLFW.GLFW_KEY_MINUS, "period", GLFW.GLFW_KEY_PERIOD, "slash", GLFW.GLFW_KEY_SLASH,
            "semicolon", GLFW.GLFW_KEY_SEMICOLON, "equal", GLFW.GLFW_KEY_EQUAL, "left_bracket", GLFW.GLFW_KEY_LEFT_BRACKET,
            "backslash", GLFW.GLFW_KEY_BACKSLASH, "right_bracket", GLFW.GLFW_KEY_RIGHT_BRACKET,
            "grave_accent", GLFW.GLFW_KEY_GRAVE_ACCENT, "escape", GLFW.GLFW_KEY_ESCAPE, "enter", GLFW.GLFW_KEY_ENTER,
            "tab", GLFW.GLFW_KEY_TAB, "backspace", GLFW.GLFW_KEY_BACKSPACE, "insert", GLFW.GLFW_KEY_INSERT,
            "delete", GLFW.GLFW_KEY_DELETE, "right", GLFW.GLFW_KEY_RIGHT, "left", GLFW.GLFW_KEY_LEFT,
            "down", GLFW.GLFW_KEY_DOWN, "up", GLFW.GLFW_KEY_UP, "page_up", GLFW.GLFW_KEY_PAGE_UP,
            "page_down", GLFW.GLFW_KEY_PAGE_DOWN, "home", GLFW.GLFW_KEY_HOME, "end", GLFW.GLFW_KEY_END,
            "left_shift", GLFW.GLFW_KEY_LEFT_SHIFT, "left_control", GLFW.GLFW_KEY_LEFT_CONTROL,
            "left_alt", GLFW.GLFW_KEY_LEFT_ALT
        };
        for (int index = 0; index < named.length; index += 2) KEYS_BY_NAME.put((String) named[index], (Integer) named[index + 1]);
    }

    private InputConstants() {
    }

    /** The GLFW key code for a key name or a decimal code, or -1 when unknown. */
    public static int keyCode(String name) {
        // Accepts bare names such as "a" or a two- or three-digit code, while the game's
        // InputConstants.getKey takes full names such as "key.keyboard.a", the form options.txt
        // stores.
        String key = name.toLowerCase(Locale.ROOT);
        if (KEYS_BY_NAME.containsKey(key)) return KEYS_BY_NAME.get(key);
        return key.matches("\\d{2,3}") ? Integer.parseInt(key) : -1;
    }

    /** The key name for a GLFW key code, or the code itself when it has no name. */
    public static String keyName(int keyCode) {
        for (Map.Entry<String, Integer> entry : KEYS_BY_NAME.entrySet()) {
            if (entry.getValue() == keyCode) return entry.getKey();
        }
        return Integer.toString(keyCode);
    }

    public enum Type {
        KEYSYM,
        MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int keyCode) {
            return keys.computeIfAbsent(keyCode, code -> new Key(this, code));
        }
    }

    public record Key(Type type, int value) {
        /** As the controls screen shows it: the printed character ("M", "'", "="), else the key's name ("Escape"). */
        public Component getDisplayName() {
            String name = keyName(value);
            if (type == Type.KEYSYM && value > GLFW.GLFW_KEY_SPACE && value <= GLFW.GLFW_KEY_GRAVE_ACCENT) {
                return Component.literal(Character.toString(value));
            }
            String[] words = name.split("_");
            StringBuilder display = new StringBuilder();
            for (String word : words) {
                if (!display.isEmpty()) display.append(' ');
                display.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return Component.literal(display.toString());
        }
    }
}
