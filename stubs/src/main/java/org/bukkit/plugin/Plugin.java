// Stand-in for the Minecraft server's API (Bukkit): a loaded plug-in.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
