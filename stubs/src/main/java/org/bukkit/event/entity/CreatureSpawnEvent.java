// Stand-in for the Minecraft server's API (Bukkit): a creature is about to spawn.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Carries no spawn reason, unlike Bukkit's.
 */
public class CreatureSpawnEvent extends Event implements Cancellable {
    private final LivingEntity entity;

    public CreatureSpawnEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() { return entity; }
}
