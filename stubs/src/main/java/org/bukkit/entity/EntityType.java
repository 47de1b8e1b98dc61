// Stand-in for the Minecraft server's API (Bukkit): entity types.
package org.bukkit.entity;

/**
 * Only these types exist here, while Bukkit's enum lists every entity type.
 */
public enum EntityType {
    COW, MUSHROOM_COW, PIG, SHEEP, CHICKEN, GOAT, PANDA, RABBIT, HORSE, LLAMA, DONKEY, MULE, WOLF, CAT, BAT, PARROT,
    PLAYER, DROPPED_ITEM
}
