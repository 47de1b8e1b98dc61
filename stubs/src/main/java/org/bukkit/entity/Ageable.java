// Stand-in for the Minecraft server's API (Bukkit): a creature that can be a baby.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Ageable extends LivingEntity {
    /**
     * Only a baby flag is kept here, while Bukkit's Ageable also has a numeric age.
     */
    private boolean baby;

    public Ageable(int entityId, UUID uuid, EntityType type, Location location) {
        super(entityId, uuid, type, location);
    }

    public void setBaby() { baby = true; }
    public void setAdult() { baby = false; }
    public boolean isAdult() { return !baby; }
}
