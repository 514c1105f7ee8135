// Stand-in for Fabric API's HudElementRegistry (not the real API): only the members this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The HUD layers in drawing order; the stand-in game draws nothing for its own (vanilla) layers. */
public final class HudElementRegistry {
    /**
     * Only the chat layer exists here, so attaching before any other vanilla id throws, whereas
     * Fabric API accepts every id in its VanillaHudElements.
     */
    private static final List<Layer> LAYERS = new ArrayList<>(List.of(new Layer(VanillaHudElements.CHAT, null)));

    private HudElementRegistry() {
    }

    public static void attachElementBefore(Identifier beforeThis, Identifier identifier, HudElement element) {
        for (int index = 0; index < LAYERS.size(); index++) {
            if (LAYERS.get(index).id().equals(beforeThis)) {
                LAYERS.add(index, new Layer(identifier, element));
                return;
            }
        }
        throw new IllegalArgumentException("No HUD element " + beforeThis);
    }

    /** Called by the game for each frame while a world is open. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Layer layer : LAYERS) {
            if (layer.element() != null) layer.element().render(graphics, deltaTracker);
        }
    }

    private record Layer(Identifier id, HudElement element) {
    }
}
