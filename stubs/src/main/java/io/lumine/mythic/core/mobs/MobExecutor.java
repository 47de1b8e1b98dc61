// Stand-in for the MythicMobs plug-in: its mob manager, which tells which entities are active mobs.
package io.lumine.mythic.core.mobs;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public class MobExecutor {
    private final Map<UUID, ActiveMob> active = new HashMap<>();

    /** Spawns an entity of the type that is an active mob of mobType from before its spawn event. */
    public ActiveMob spawnMob(String mobType, EntityType type, Location at) {
        Entity entity = at.getWorld().spawn(at, type, e -> active.put(e.getUniqueId(), new ActiveMob(e, mobType)));
        return active.get(entity.getUniqueId());
    }

    /** An active mob is one this manager spawned whose entity is still in the world. */
    public boolean isActiveMob(UUID uuid) {
        ActiveMob mob = active.get(uuid);
        return mob != null && mob.getEntity().isValid();
    }

    public ActiveMob getMythicMobInstance(LivingEntity entity) {
        return isActiveMob(entity.getUniqueId()) ? active.get(entity.getUniqueId()) : null;
    }
}
