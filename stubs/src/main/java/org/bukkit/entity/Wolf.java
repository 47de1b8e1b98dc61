// Stand-in for the Minecraft server's API (Bukkit): a wolf.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Wolf extends Tameable {
    public Wolf(int entityId, UUID uuid, Location location) {
        super(entityId, uuid, EntityType.WOLF, location);
    }
}
