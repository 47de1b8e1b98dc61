// Stand-in for the MMOItems plug-in: an item defined under a type and an id.
package net.Indyuce.mmoitems.api.item.mmoitem;

import net.Indyuce.mmoitems.api.item.build.ItemStackBuilder;

import org.bukkit.inventory.ItemStack;

public class MMOItem {
    private final ItemStack template;

    public MMOItem(ItemStack template) {
        this.template = template.clone();
    }

    public ItemStackBuilder newBuilder() {
        return new ItemStackBuilder(template);
    }
}
