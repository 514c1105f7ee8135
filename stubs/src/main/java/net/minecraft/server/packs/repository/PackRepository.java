// Stand-in for Minecraft's PackRepository (not the real game): only the members this mod calls.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;

/** The selected resource packs, in order. */
public final class PackRepository {
    private List<String> selected = List.of("vanilla");

    public Collection<String> getSelectedIds() {
        return selected;
    }

    public void setSelected(Collection<String> ids) {
        selected = List.copyOf(ids);
    }
}
