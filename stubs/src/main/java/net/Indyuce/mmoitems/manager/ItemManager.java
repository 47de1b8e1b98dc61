// Stand-in for the MMOItems plug-in: the items of each type, which the user defines.
package net.Indyuce.mmoitems.manager;

import java.util.HashMap;
import java.util.Map;

import net.Indyuce.mmoitems.api.Type;
import net.Indyuce.mmoitems.api.item.mmoitem.MMOItem;

import org.bukkit.inventory.ItemStack;

public class ItemManager {
    private final Map<String, MMOItem> items = new HashMap<>();

    public void define(Type type, String id, ItemStack item) {
        items.put(type.getId() + ":" + id, new MMOItem(item));
    }

    /** The item, or null for an unknown type or id. */
    public MMOItem getMMOItem(Type type, String id) {
        return type == null ? null : items.get(type.getId() + ":" + id);
    }
}
