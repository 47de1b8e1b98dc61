// Stand-in for the Minecraft server's API (Bukkit): a click on a slot of an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final HumanEntity who;
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot) {
        this.view = view;
        this.who = who;
        this.rawSlot = rawSlot;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return who; }
    public int getRawSlot() { return rawSlot; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public ItemStack getCurrentItem() { return view.getItem(rawSlot); }
}
