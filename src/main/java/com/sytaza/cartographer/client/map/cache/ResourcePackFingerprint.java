package com.sytaza.cartographer.client.map.cache;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * The ordered set of selected resource packs terrain was drawn under. Two captures of the same
 * selection are equal; the order counts, because a later pack overrides an earlier one.
 */
public record ResourcePackFingerprint(List<String> packIds) {
    /** No packs selected. */
    public static final ResourcePackFingerprint DEFAULT = new ResourcePackFingerprint(List.of());

    public ResourcePackFingerprint {
        packIds = List.copyOf(packIds);
    }

    /** Reads the game's selected packs; called on the client thread. */
    public static ResourcePackFingerprint capture(Minecraft client) {
        return new ResourcePackFingerprint(List.copyOf(client.getResourcePackRepository().getSelectedIds()));
    }

    /**
     * Lowercase hex of the first 16 SHA-256 bytes over the ids, each ended by a NUL, so the key is
     * safe as a directory name and the same on every run.
     */
    public String storageKey() {
        StringBuilder text = new StringBuilder();
        for (String packId : packIds) {
            text.append(packId).append('\0');
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 16);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Every supported Java runtime must provide SHA-256", exception);
        }
    }
}
