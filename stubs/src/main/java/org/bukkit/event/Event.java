// Stand-in for the Minecraft server's API (Bukkit): an event handed to listeners.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    /** Only events that implement Cancellable are ever cancelled. */
    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
