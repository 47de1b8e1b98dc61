package evnorio.evnorio;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Crutch system for managing AnimalData fallback storage
 * Provides backup storage and cleanup for animal hunger data
 */
public class EvnoRioCrutch {

    private static final Logger LOGGER = Logger.getLogger(EvnoRioCrutch.class.getName());
    private static final String FALLBACK_FILE_NAME = "fallback_base.yml";
    private static final String ANIMALS_PATH = "animals";
    /**
     * Ticks at 20 per second, so 12000 ticks is a 600-second wait before the first run and between
     * runs.
     */
    private static final long MAINTENANCE_DELAY = 12000L; // 600 seconds
    private static final long MAINTENANCE_PERIOD = 12000L; // 600 seconds

    private final EvnoRio plugin;
    private final FileConfiguration fallbackDataBase;
    private final File fallbackDataBaseFile;

    private volatile boolean isSaving = false;

    public EvnoRioCrutch(EvnoRio plugin) {
        this.plugin = plugin;
        this.fallbackDataBaseFile = new File(plugin.getDataFolder(), FALLBACK_FILE_NAME);
        this.fallbackDataBase = setupFallbackDataBase();
        startMaintenanceTasks();
    }

    /**
     * Initializes the fallback database file and configuration
     * @return FileConfiguration instance
     */
    private FileConfiguration setupFallbackDataBase() {
        // A failed create is only logged, and loading then goes ahead and yields an empty
        // configuration.
        if (!fallbackDataBaseFile.exists()) {
            createFallbackFile();
        }
        return YamlConfiguration.loadConfiguration(fallbackDataBaseFile);
    }

    /**
     * Creates the fallback database file and necessary directories
     */
    private void createFallbackFile() {
        try {
            File dataFolder = plugin.getDataFolder();
            // Checks exists() first so that mkdirs() returning false for an existing folder is not
            // reported as a failure.
            if (!dataFolder.exists() && !dataFolder.mkdirs()) {
                LOGGER.warning("Failed to create plugin data folder");
            }

            if (fallbackDataBaseFile.createNewFile()) {
                LOGGER.info("Created new fallback database file: " + FALLBACK_FILE_NAME);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to create fallback database file", e);
        }
    }

    /**
     * Saves animal data to the fallback storage
     * @param id UUID of the animal
     * @param data AnimalData to save
     */
    public synchronized void saveToFallback(UUID id, AnimalData data) {
        if (id == null) {
            LOGGER.warning("Attempted to save data with null UUID");
            return;
        }

        final String basePath = ANIMALS_PATH + "." + id.toString();

        if (data == null) {
            // Setting a path to null removes the whole animal section, including its sub-keys.
            fallbackDataBase.set(basePath, null);
        } else {
            saveAnimalData(basePath, data);
        }

        saveFallbackDataBaseAsync();
    }

    /**
     * Saves individual animal data properties
     * @param basePath Base configuration path for the animal
     * @param data AnimalData to save
     */
    private void saveAnimalData(String basePath, AnimalData data) {
        fallbackDataBase.set(basePath + ".hunger", data.getHunger());
        fallbackDataBase.set(basePath + ".maxHunger", data.getMaxHunger());
        fallbackDataBase.set(basePath + ".level", data.getLevel());
        fallbackDataBase.set(basePath + ".feedCount", data.getFeedCount());
        fallbackDataBase.set(basePath + ".bondLevel", data.getBondLevel());
        fallbackDataBase.set(basePath + ".resourceCount", data.getResourceCount());

        // A null name or color removes the key, so a value stored earlier does not come back on
        // load.
        fallbackDataBase.set(basePath + ".customName", data.getCustomName());

        if (data.getNameColor() != null) {
            // Stored by enum constant name so ChatColor.valueOf can read it back on load.
            fallbackDataBase.set(basePath + ".nameColor", data.getNameColor().name());
        } else {
            fallbackDataBase.set(basePath + ".nameColor", null);
        }
    }

    /**
     * Asynchronously saves the fallback database to file
     * @return CompletableFuture that completes when save is done
     */
    private synchronized CompletableFuture<Void> saveFallbackDataBaseAsync() {
        // Only one async write runs at a time; a call made while one is pending writes nothing
        // itself and returns an already completed future. Changes and the write all hold this
        // object's lock, and the write clears isSaving before letting it go, so the pending write
        // has not begun yet and still takes the change along.
        if (isSaving) {
            return CompletableFuture.completedFuture(null);
        }

        isSaving = true;
        CompletableFuture<Void> future = new CompletableFuture<>();

        new BukkitRunnable() {
            @Override
            public void run() {
                synchronized (EvnoRioCrutch.this) {
                    try {
                        // Runs off the main thread, holding the lock that changes to the same
                        // in-memory configuration take.
                        fallbackDataBase.save(fallbackDataBaseFile);
                        LOGGER.fine("Fallback data saved successfully");
                        future.complete(null);
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "Failed to save fallback database", e);
                        future.completeExceptionally(e);
                    } finally {
                        // Cleared in finally so that a failed write does not block every later
                        // save.
                        isSaving = false;
                    }
                }
            }
        }.runTaskAsynchronously(plugin);

        return future;
    }

    /**
     * Starts automatic maintenance tasks
     */
    void startMaintenanceTasks() {
        new BukkitRunnable() {
            @Override
            public void run() {
                performMaintenance();
            }
        }.runTaskTimer(plugin, MAINTENANCE_DELAY, MAINTENANCE_PERIOD);

        LOGGER.info("Maintenance task scheduled: every " + (MAINTENANCE_PERIOD / 20) + " seconds");
    }

    /**
     * Performs maintenance cleanup of orphaned entity data
     */
    private void performMaintenance() {
        int removedCount = 0;
        Map<UUID, AnimalData> cache = plugin.getAnimalDataCache();

        Iterator<Map.Entry<UUID, AnimalData>> iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, AnimalData> entry = iterator.next();
            UUID entityId = entry.getKey();

            // Iterating the live cache map, so entries are dropped through the iterator; removing
            // them from the map directly during the loop could throw
            // ConcurrentModificationException.
            if (shouldRemoveEntity(entityId)) {
                // Save to fallback before removing from cache
                AnimalData data = plugin.getAnimalData(entityId);
                // A null from getAnimalData clears the entity's fallback entry instead of writing
                // one.
                saveToFallback(entityId, data);

                // Called before iterator.remove(), so the plugin's own removal runs while this
                // iteration is still open on the same map.
                plugin.removeAnimalData(entityId);

                iterator.remove();
                removedCount++;
            }
        }

        if (removedCount > 0) {
            LOGGER.info("Maintenance completed: removed " + removedCount + " orphaned entities");
        } else {
            LOGGER.fine("Maintenance completed: no orphaned entities found");
        }
    }

    /**
     * Determines if an entity should be removed from cache
     * @param entityId UUID of the entity
     * @return true if the entity should be removed
     */
    private boolean shouldRemoveEntity(UUID entityId) {
        Entity entity = Bukkit.getEntity(entityId);
        // Missing, no longer an Animals instance, or invalid (dead or unloaded) all count as
        // orphaned.
        return entity == null || !(entity instanceof Animals) || !entity.isValid();
    }

    public Map<UUID, AnimalData> getAnimalDataCache() {
        return plugin.getAnimalDataCache();
    }

    /**
     * Loads animal data from fallback storage
     * @param id UUID of the animal to load
     * @return AnimalData if found, null otherwise
     */
    public AnimalData loadFromFallback(UUID id) {
        if (id == null) {
            return null;
        }

        final String basePath = ANIMALS_PATH + "." + id.toString();

        // Entries are read back with defaults, so an entry missing some fields still loads, for
        // example maxHunger 100 and level 1.
        if (!fallbackDataBase.contains(basePath)) {
            return null;
        }

        try {
            int hunger = fallbackDataBase.getInt(basePath + ".hunger", 0);
            int maxHunger = fallbackDataBase.getInt(basePath + ".maxHunger", 100);
            int level = fallbackDataBase.getInt(basePath + ".level", 1);
            int feedCount = fallbackDataBase.getInt(basePath + ".feedCount", 0);
            int bondLevel = fallbackDataBase.getInt(basePath + ".bondLevel", 0);
            int resourceCount = fallbackDataBase.getInt(basePath + ".resourceCount", 0);

            AnimalData data = new AnimalData(hunger, maxHunger, level, feedCount, bondLevel, resourceCount);

            if (fallbackDataBase.contains(basePath + ".customName")) {
                data.setCustomName(fallbackDataBase.getString(basePath + ".customName"));
            }

            if (fallbackDataBase.contains(basePath + ".nameColor")) {
                try {
                    String colorName = fallbackDataBase.getString(basePath + ".nameColor");
                    data.setNameColor(ChatColor.valueOf(colorName));
                } catch (IllegalArgumentException e) {
                    LOGGER.warning("Invalid color name for entity " + id + ", using default");
                }
            }

            return data;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to load data for entity " + id, e);
            return null;
        }
    }

    /**
     * Removes entity data from fallback storage
     * @param id UUID of the entity to remove
     */
    public synchronized void removeFromFallback(UUID id) {
        if (id == null) {
            return;
        }

        final String basePath = ANIMALS_PATH + "." + id.toString();
        fallbackDataBase.set(basePath, null);
        saveFallbackDataBaseAsync();

        LOGGER.fine("Removed entity " + id + " from fallback storage");
    }

    /**
     * Forces a synchronous save operation (use only on plugin disable)
     */
    public synchronized void forceSaveSync() {
        try {
            // Runs on the calling thread and ignores isSaving. It takes the same lock as the async
            // write, so the two never write the file at once.
            fallbackDataBase.save(fallbackDataBaseFile);
            LOGGER.info("Fallback data force-saved on shutdown");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to force-save fallback database", e);
        }
    }

    /**
     * Gets the current number of entities in fallback storage
     * @return Number of stored entities
     */
    public int getFallbackCount() {
        if (!fallbackDataBase.contains(ANIMALS_PATH)) {
            return 0;
        }

        // Counts only direct child keys, meaning one per stored animal UUID.
        return fallbackDataBase.getConfigurationSection(ANIMALS_PATH).getKeys(false).size();
    }

    /**
     * Clears all fallback data
     */
    public synchronized void clearFallback() {
        fallbackDataBase.set(ANIMALS_PATH, null);
        saveFallbackDataBaseAsync();
        LOGGER.info("Fallback storage cleared");
    }
}
