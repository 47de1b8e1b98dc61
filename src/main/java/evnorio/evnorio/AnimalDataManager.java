/*
 * Keeps an in-memory map from entity UUID to AnimalData and creates entries lazily, with hunger
 * filled to the configured cap. It also works out display names: first the entity's own custom
 * name, then a MythicMobs name through the plugin's compatibility layer, then a type name from
 * config or derived from the enum. updateMaxHungerForAll reapplies the config cap to existing
 * entries but only ever raises it. getDataMap exposes the live map, so changes made through it
 * affect the manager.
 */
package evnorio.evnorio;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

public class AnimalDataManager {
    /**
     * ConcurrentHashMap rejects null keys and values, so UUIDs and data passed in must be
     * non-null.
     */
    private final Map<UUID, AnimalData> animalDataMap = new ConcurrentHashMap<>();
    private final JavaPlugin plugin;
    
    public AnimalDataManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }
    
    public AnimalData getAnimalData(UUID uuid) {
        return animalDataMap.get(uuid);
    }
    
    public void setAnimalData(UUID uuid, AnimalData data) {
        animalDataMap.put(uuid, data);
    }
    
    public AnimalData createAnimalData(UUID uuid) {
        // A new animal starts full (hunger equals the cap), at level 1, with zero feeds, bond and
        // resources; the cap is 20 when the config key is absent.
        int maxHunger = plugin.getConfig().getInt("max-hunger-cap", 20);
        AnimalData data = new AnimalData(maxHunger, maxHunger, 1, 0, 0, 0);
        // Replaces any existing entry for this UUID; getOrCreateAnimalData checks first so it
        // doesn't reset stored data.
        animalDataMap.put(uuid, data);
        return data;
    }
    
    public void removeAnimalData(UUID uuid) {
        animalDataMap.remove(uuid);
    }
    
    public String getAnimalDisplayName(Animals animal) {
        // Check for custom name first
        if (animal.getCustomName() != null) {
            return animal.getCustomName();
        }
        
        // Check for MythicMob
        try {
            // The cast requires the plugin to be EvnoRio. Any failure here, including a bad
            // cast, is logged and falls through to the default name.
            PluginCompatibility compatibility = ((EvnoRio)plugin).getCompatibility();
            if (compatibility != null && compatibility.isMythicMobsEnabled() && 
                compatibility.isMythicMob(animal)) {
                String mythicName = compatibility.getMythicMobDisplayName(animal);
                if (mythicName != null && !mythicName.isEmpty()) {
                    return mythicName;
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting MythicMob display name: " + e.getMessage());
        }
        
        return getDefaultAnimalName(animal.getType());
    }
    
    public String getDefaultAnimalName(EntityType type) {
        // For ZOMBIE_HORSE this reads "animals.zombie_horse.display_name" and falls back to
        // "zombie horse".
        return plugin.getConfig().getString(
            "animals." + type.name().toLowerCase() + ".display_name", 
            type.name().toLowerCase().replace('_', ' ')
        );
    }
    
    public AnimalData getOrCreateAnimalData(UUID uuid) {
        AnimalData data = getAnimalData(uuid);
        if (data == null) {
            data = createAnimalData(uuid);
        }
        return data;
    }
    
    public boolean hasAnimalData(UUID uuid) {
        return animalDataMap.containsKey(uuid);
    }
    
    public int getTrackedAnimalsCount() {
        return animalDataMap.size();
    }
    
    /**
     * Returns the backing map itself rather than a copy, so puts or removals through it change the
     * tracked set.
     */
    public Map<UUID, AnimalData> getDataMap() {
        return animalDataMap;
    }
    
    public void clearAll() {
        animalDataMap.clear();
    }
    
    public void updateMaxHungerForAll() {
        int newMaxHunger = plugin.getConfig().getInt("max-hunger-cap", 20);
        
        animalDataMap.values().forEach(data -> {
            // Caps already at or above the new value are left alone. For example, a cap of 20 with
            // a config of 30 becomes 30, while a cap of 40 stays 40.
            if (data.getMaxHunger() < newMaxHunger) {
                data.setMaxHunger(newMaxHunger);
                if (data.getHunger() > newMaxHunger) {
                    data.setHunger(newMaxHunger);
                }
            }
        });
    }
}
