// Stand-in for the Minecraft server's API (Bukkit): an animal that can be tamed (and, for wolves and cats, sit).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Tameable extends Animals {
    private boolean tamed;
    private boolean sitting;
    private HumanEntity owner;

    public Tameable(int entityId, UUID uuid, EntityType type, Location location) {
        super(entityId, uuid, type, location);
    }

    public boolean isTamed() { return tamed; }
    public void setTamed(boolean tamed) { this.tamed = tamed; }
    public HumanEntity getOwner() { return owner; }
    public void setOwner(HumanEntity owner) { this.owner = owner; }
    /**
     * Any tameable can sit here, while Bukkit puts sitting on Sittable.
     */
    public boolean isSitting() { return sitting; }
    public void setSitting(boolean sitting) { this.sitting = sitting; }
}
