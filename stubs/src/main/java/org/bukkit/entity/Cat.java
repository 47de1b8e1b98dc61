// Stand-in for the Minecraft server's API (Bukkit): a cat.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Cat extends Tameable {
    public Cat(int entityId, UUID uuid, Location location) {
        super(entityId, uuid, EntityType.CAT, location);
    }
}
