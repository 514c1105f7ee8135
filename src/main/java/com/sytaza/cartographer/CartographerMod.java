package com.sytaza.cartographer;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Main entrypoint shared by client and server code. */
public final class CartographerMod implements ModInitializer {
    /**
     * Also the namespace for every identifier made by id(), so changing it renames all of them,
     * including the HUD layer id.
     */
    public static final String MOD_ID = "studios307_cartographer";
    public static final String MOD_NAME = "307 Studios - Cartographer";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("{} initialized.", MOD_NAME);
    }

    /** Creates an Identifier in this mod namespace. */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
