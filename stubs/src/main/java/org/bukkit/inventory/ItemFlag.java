// Stand-in for the Minecraft server's API (Bukkit): tooltip parts an item hides.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES
}
