// Stand-in for the Minecraft server's API (Bukkit): a mule.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Mule extends Tameable {
    public Mule(int entityId, UUID uuid, Location location) {
        super(entityId, uuid, EntityType.MULE, location);
    }
}
