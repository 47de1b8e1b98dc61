// Stand-in for the Minecraft server's API (Bukkit): one flat world (solid ground below y=64, air above) that holds
// entities and settable blocks, and saves its living entities on stop.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Donkey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Mule;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

public class World {
    public static final int GROUND = 64;
    private final String name;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<String, Material> blocks = new HashMap<>();
    private int nextEntityId = 1;

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /**
     * Always the same fixed point, where Bukkit gives the world's set spawn.
     */
    public Location getSpawnLocation() {
        return new Location(this, 0.5, GROUND, 0.5);
    }

    public Material getBlockType(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, y < GROUND - 1 ? Material.DIRT : y == GROUND - 1 ? Material.GRASS_BLOCK : Material.AIR);
    }

    public void setBlockType(int x, int y, int z, Material type) {
        blocks.put(x + "," + y + "," + z, type);
    }

    public boolean isSolid(double x, double y, double z) {
        return getBlockType((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).isSolid();
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getHighestBlockAt(Location location) {
        int x = (int) Math.floor(location.getX()), z = (int) Math.floor(location.getZ()), y = 255;
        while (y > 0 && !getBlockType(x, y, z).isSolid()) y--;
        return getBlockAt(x, y, z);
    }

    /** The valid entities, in spawn order. */
    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity e : entities.values()) if (e.isValid()) list.add(e);
        return list;
    }

    public <T extends Entity> List<T> getEntitiesByClass(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Entity e : getEntities()) if (type.isInstance(e)) list.add(type.cast(e));
        return list;
    }

    public Entity getEntity(UUID uuid) {
        Entity e = entities.get(uuid);
        return e != null && e.isValid() ? e : null;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type, null);
    }

    /** Makes the type's class, lets beforeSpawn prepare it, then fires CreatureSpawnEvent; a cancelled spawn is not added. */
    public Entity spawn(Location location, EntityType type, Consumer<Entity> beforeSpawn) {
        Entity entity = create(UUID.randomUUID(), type, location);
        if (beforeSpawn != null) beforeSpawn.accept(entity);
        if (entity instanceof LivingEntity living && Bukkit.getPluginManager().callEvent(new CreatureSpawnEvent(living)).isCancelled()) {
            return entity;
        }
        return add(entity);
    }

    /**
     * Drops at the exact location given, unlike Bukkit, which adds a small random offset.
     */
    public Item dropItemNaturally(Location location, ItemStack item) {
        return (Item) add(new Item(nextEntityId++, UUID.randomUUID(), location, item));
    }

    public Player addPlayer(String playerName, boolean op) {
        Location at = getSpawnLocation().add(1, 0, 0);
        return (Player) add(new Player(nextEntityId++, UUID.nameUUIDFromBytes(playerName.getBytes()), playerName, at, op));
    }

    private Entity create(UUID uuid, EntityType type, Location at) {
        int id = nextEntityId++;
        return switch (type) {
            case PIG -> new Pig(id, uuid, at);
            case LLAMA -> new Llama(id, uuid, at);
            case DONKEY -> new Donkey(id, uuid, at);
            case MULE -> new Mule(id, uuid, at);
            case WOLF -> new Wolf(id, uuid, at);
            case CAT -> new Cat(id, uuid, at);
            default -> new Animals(id, uuid, type, at);
        };
    }

    private Entity add(Entity entity) {
        entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    /**
     * Empty, so nothing is sent to any player, unlike Bukkit, which shows the particles to nearby
     * players.
     */
    public void spawnParticle(Particle particle, Location location, int count) { }

    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz) { }

    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double speed) { }

    /**
     * Empty, unlike Bukkit, which plays the sound to players nearby.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { }

    /** One tick of every entity: vehicles move before their riders. */
    public void tick() {
        for (Entity e : getEntities()) if (e.getVehicle() == null) e.tick();
        for (Entity e : getEntities()) if (e.getVehicle() != null) e.tick();
    }

    /** Writes the living non-player entities (uuid, type, location, custom name, baby). */
    public void save(File file) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Entity e : getEntities()) {
            if (!(e instanceof LivingEntity) || e instanceof Player) continue;
            String p = e.getUniqueId().toString();
            Location l = e.getLocation();
            yaml.set(p + ".type", e.getType().name());
            yaml.set(p + ".location", List.of(l.getX(), l.getY(), l.getZ()));
            yaml.set(p + ".name", e.getCustomName());
            yaml.set(p + ".baby", e instanceof Ageable a && !a.isAdult());
        }
        yaml.save(file);
    }

    /** Brings back what save wrote, without spawn events. */
    public void load(File file) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String key : yaml.getKeys(false)) {
            ConfigurationSection s = yaml.getConfigurationSection(key);
            List<?> l = s.getList("location");
            Location at = new Location(this, ((Number) l.get(0)).doubleValue(), ((Number) l.get(1)).doubleValue(), ((Number) l.get(2)).doubleValue());
            Entity e = add(create(UUID.fromString(key), EntityType.valueOf(s.getString("type")), at));
            e.setCustomName(s.getString("name"));
            if (s.getBoolean("baby") && e instanceof Ageable a) a.setBaby();
        }
    }
}
