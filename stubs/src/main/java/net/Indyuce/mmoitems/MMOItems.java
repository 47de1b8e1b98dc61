// Stand-in for the MMOItems plug-in: the plug-in itself, with its type and item managers.
package net.Indyuce.mmoitems;

import net.Indyuce.mmoitems.manager.ItemManager;
import net.Indyuce.mmoitems.manager.TypeManager;

import org.bukkit.plugin.Plugin;

public class MMOItems implements Plugin {
    public static MMOItems plugin;
    private final TypeManager types = new TypeManager();
    private final ItemManager items = new ItemManager();

    /** A fresh instance when installed, none otherwise. */
    public static void reset(boolean installed) {
        plugin = installed ? new MMOItems() : null;
    }

    public TypeManager getTypes() { return types; }
    public ItemManager getItems() { return items; }

    @Override
    public String getName() { return "MMOItems"; }

    @Override
    public boolean isEnabled() { return true; }
}
