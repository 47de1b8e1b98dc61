// Stand-in for the Minecraft server's API (Bukkit): a grid of item slots with an owner and a title.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private static final int MAX_STACK = 64;
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return slots.length; }
    public String getTitle() { return title; }

    /** The stack in the slot, or null when it is empty (a stack used up to 0 empties its slot). */
    public ItemStack getItem(int slot) {
        ItemStack item = slots[slot];
        if (item != null && (item.getAmount() <= 0 || item.getType() == Material.AIR)) slots[slot] = item = null;
        return item;
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    /** Adds to similar stacks, then to empty slots, 64 a stack; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int s = 0; s < slots.length && amount > 0; s++) {
                ItemStack here = getItem(s);
                if (here != null && here.isSimilar(items[i]) && here.getAmount() < MAX_STACK) {
                    int moved = Math.min(amount, MAX_STACK - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int s = 0; s < slots.length && amount > 0; s++) {
                if (getItem(s) == null) {
                    ItemStack put = items[i].clone();
                    put.setAmount(Math.min(amount, MAX_STACK));
                    slots[s] = put;
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** Takes the amount of each similar stack across slots; returns what could not be taken. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int s = 0; s < slots.length && amount > 0; s++) {
                ItemStack here = getItem(s);
                if (here != null && here.isSimilar(items[i])) {
                    int taken = Math.min(amount, here.getAmount());
                    here.setAmount(here.getAmount() - taken);
                    amount -= taken;
                    getItem(s);
                }
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        int count = 0;
        for (int s = 0; s < slots.length; s++) {
            ItemStack here = getItem(s);
            if (here != null && here.isSimilar(item)) count += here.getAmount();
        }
        return count >= amount;
    }
}
