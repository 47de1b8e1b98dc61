// Stand-in for the Minecraft server's API (Bukkit): a llama.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Llama extends Tameable {
    public Llama(int entityId, UUID uuid, Location location) {
        super(entityId, uuid, EntityType.LLAMA, location);
    }
}
