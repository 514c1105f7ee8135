// Stand-in for Minecraft's ItemEntity (not the real game): a dropped item, named after the item.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;

public final class ItemEntity extends Entity {
    public ItemEntity(String itemName) {
        super(itemName, 0.2125);
    }
}
