// Stand-in for the Minecraft server's API (Bukkit): the hand an interaction comes from.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
