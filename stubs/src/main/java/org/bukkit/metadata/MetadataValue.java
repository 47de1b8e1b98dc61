// Stand-in for the Minecraft server's API (Bukkit): a metadata value set by a plug-in.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    boolean asBoolean();

    Plugin getOwningPlugin();
}
