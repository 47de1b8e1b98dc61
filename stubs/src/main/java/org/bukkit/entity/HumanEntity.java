// Stand-in for the Minecraft server's API (Bukkit): a human with an inventory and an open inventory view.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView craftingView = new InventoryView(new Inventory(this, 5, "Crafting"), inventory, "Crafting");
    private InventoryView openView;

    public HumanEntity(int entityId, UUID uuid, EntityType type, Location location) {
        super(entityId, uuid, type, location);
    }

    public PlayerInventory getInventory() { return inventory; }

    /** The open view, or the player's own "Crafting" view when nothing is open. */
    public InventoryView getOpenInventory() { return openView != null ? openView : craftingView; }

    /**
     * No InventoryOpenEvent or InventoryCloseEvent fires here, unlike Bukkit.
     */
    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(top, inventory, top.getTitle());
        return openView;
    }

    public void closeInventory() {
        openView = null;
    }
}
