// Stand-in for the Minecraft server's API (Bukkit): an event whose effect a handler can cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
