// Stand-in for the MythicMobs plug-in: a living mythic mob and its mob type.
package io.lumine.mythic.core.mobs;

import org.bukkit.entity.Entity;

public class ActiveMob {
    private final Entity entity;
    private final String mobType;

    public ActiveMob(Entity entity, String mobType) {
        this.entity = entity;
        this.mobType = mobType;
    }

    public Entity getEntity() { return entity; }
    public String getMobType() { return mobType; }
}
