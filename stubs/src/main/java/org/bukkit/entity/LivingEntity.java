// Stand-in for the Minecraft server's API (Bukkit): an entity with health, AI and a movement speed.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public class LivingEntity extends Entity {
    private double health = 10;
    private boolean ai = true;
    private final AttributeInstance speed = new AttributeInstance(0.2);

    public LivingEntity(int entityId, UUID uuid, EntityType type, Location location) {
        super(entityId, uuid, type, location);
    }

    public double getHealth() { return health; }
    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }

    /**
     * Negative health becomes 0 here, whereas Bukkit throws IllegalArgumentException outside 0 to
     * max health.
     */
    public void setHealth(double health) {
        this.health = Math.max(0, health);
        if (this.health == 0) remove();
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.GENERIC_MOVEMENT_SPEED ? speed : null;
    }
}
