// Stand-in for the Minecraft server's API (Bukkit): an item stack lying in the world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack stack;

    public Item(int entityId, UUID uuid, Location location, ItemStack stack) {
        super(entityId, uuid, EntityType.DROPPED_ITEM, location);
        this.stack = stack.clone();
    }

    public ItemStack getItemStack() { return stack.clone(); }
}
