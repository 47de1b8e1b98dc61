// Stand-in for the Minecraft server's API (Bukkit): a farm animal; the plain class of every type without its own.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Animals extends Ageable {
    public Animals(int entityId, UUID uuid, EntityType type, Location location) {
        super(entityId, uuid, type, location);
    }
}
