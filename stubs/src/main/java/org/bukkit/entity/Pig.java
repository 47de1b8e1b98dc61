// Stand-in for the Minecraft server's API (Bukkit): a pig, which can wear a saddle.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Pig extends Animals {
    private boolean saddle;

    public Pig(int entityId, UUID uuid, Location location) {
        super(entityId, uuid, EntityType.PIG, location);
    }

    public boolean hasSaddle() { return saddle; }
    public void setSaddle(boolean saddle) { this.saddle = saddle; }
}
