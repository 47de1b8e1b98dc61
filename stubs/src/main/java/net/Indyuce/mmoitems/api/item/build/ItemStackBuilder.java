// Stand-in for the MMOItems plug-in: builds a new ItemStack of an item.
package net.Indyuce.mmoitems.api.item.build;

import org.bukkit.inventory.ItemStack;

public class ItemStackBuilder {
    private final ItemStack template;

    public ItemStackBuilder(ItemStack template) {
        this.template = template;
    }

    public ItemStack build() {
        return template.clone();
    }
}
