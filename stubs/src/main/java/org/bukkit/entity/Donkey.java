// Stand-in for the Minecraft server's API (Bukkit): a donkey.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Donkey extends Tameable {
    public Donkey(int entityId, UUID uuid, Location location) {
        super(entityId, uuid, EntityType.DONKEY, location);
    }
}
