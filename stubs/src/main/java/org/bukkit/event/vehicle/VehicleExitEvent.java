// Stand-in for the Minecraft server's API (Bukkit): a living entity left the entity it rode.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class VehicleExitEvent extends Event implements Cancellable {
    private final Entity vehicle;
    private final LivingEntity exited;

    public VehicleExitEvent(Entity vehicle, LivingEntity exited) {
        this.vehicle = vehicle;
        this.exited = exited;
    }

    public Entity getVehicle() { return vehicle; }
    public LivingEntity getExited() { return exited; }
}
