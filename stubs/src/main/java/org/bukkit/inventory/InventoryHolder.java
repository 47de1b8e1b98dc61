// Stand-in for the Minecraft server's API (Bukkit): what owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
}
