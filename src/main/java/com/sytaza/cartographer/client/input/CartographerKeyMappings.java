/*
 * Registers the mod's keyboard bindings under one controls category and moves an outdated settings
 * binding back to its default. Each public mapping is built and registered through the Fabric
 * key-mapping helper when the class initializes, with a GLFW key code as its default. initialize()
 * changes something only when the settings mapping still matches the legacy key, and its return
 * value reports whether it did.
 */
package com.sytaza.cartographer.client.input;

import com.mojang.blaze3d.platform.InputConstants;
import com.sytaza.cartographer.CartographerMod;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import org.lwjgl.glfw.GLFW;

public final class CartographerKeyMappings {
    /**
     * Declared above the mappings on purpose: static fields initialize in textual order and
     * register reads this field, so placing it lower would hand each mapping a null category.
     */
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(CartographerMod.id("controls"));
    /** Former settings binding; a settings mapping still bound to it is reset to the current default. */
    private static final InputConstants.Key LEGACY_SETTINGS_KEY = InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_O);

    /**
     * Each default is a GLFW key code; players can rebind these, so the code given here is only
     * the initial and reset key.
     */
    public static final KeyMapping TOGGLE_MINIMAP = register("key.studios307_cartographer.toggle_minimap", GLFW.GLFW_KEY_H);
    public static final KeyMapping FULL_MAP = register("key.studios307_cartographer.full_map", GLFW.GLFW_KEY_M);
    public static final KeyMapping OPEN_SETTINGS = register("key.studios307_cartographer.open_settings", GLFW.GLFW_KEY_APOSTROPHE);
    public static final KeyMapping QUICK_WAYPOINT = register("key.studios307_cartographer.quick_waypoint", GLFW.GLFW_KEY_B);
    public static final KeyMapping OPEN_WAYPOINTS = register("key.studios307_cartographer.open_waypoints", GLFW.GLFW_KEY_U);
    public static final KeyMapping EXPAND = register("key.studios307_cartographer.expand", GLFW.GLFW_KEY_Z);
    public static final KeyMapping ZOOM_IN = register("key.studios307_cartographer.zoom_in", GLFW.GLFW_KEY_EQUAL);
    public static final KeyMapping ZOOM_OUT = register("key.studios307_cartographer.zoom_out", GLFW.GLFW_KEY_MINUS);
    public static final KeyMapping TOGGLE_ORIENTATION = register("key.studios307_cartographer.toggle_orientation", GLFW.GLFW_KEY_N);
    public static final KeyMapping CYCLE_SHAPE = register("key.studios307_cartographer.cycle_shape", GLFW.GLFW_KEY_LEFT_BRACKET);
    public static final KeyMapping CYCLE_SIZE = register("key.studios307_cartographer.cycle_size", GLFW.GLFW_KEY_RIGHT_BRACKET);

    private CartographerKeyMappings() {
    }

    /**
     * Returns true only when the settings mapping was still on the legacy key and has been moved
     * to its default. A second call returns false unless the mapping is rebound to that key.
     * resetMapping rebuilds the key-to-mapping lookup so the new key takes effect.
     */
    public static boolean initialize() {
        if (!OPEN_SETTINGS.matches(LEGACY_SETTINGS_KEY)) {
            return false;
        }
        OPEN_SETTINGS.setKey(OPEN_SETTINGS.getDefaultKey());
        KeyMapping.resetMapping();
        return true;
    }

    /**
     * Each field keeps the instance that the helper returns, not the one built here.
     */
    private static KeyMapping register(String translationKey, int keyCode) {
        return KeyMappingHelper.registerKeyMapping(
                new KeyMapping(translationKey, InputConstants.Type.KEYSYM, keyCode, CATEGORY));
    }
}
