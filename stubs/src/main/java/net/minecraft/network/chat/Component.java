// Stand-in for Minecraft's Component (not the real game): only the members this mod calls.
package net.minecraft.network.chat;

public interface Component {
    /** The text with translations resolved and arguments filled in. */
    String getString();

    Style getStyle();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
