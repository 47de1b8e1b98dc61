/*
 * Keeps per-animal home zones and pulls animals back into them. A player first selects an animal.
 * The set subcommand then stages a center and a clamped radius, optionally with a particle
 * outline, and confirm turns that staged entry into HomeData in homeDataMap, while cancel drops
 * it. A repeating task checks every animal in loaded worlds once per second and teleports any that
 * stand outside their square zone to a standing spot found inside it. Homes are read from and
 * written to the plugin's data store as "world,x,y,z" plus a radius, and a config-driven inventory
 * menu sets or removes a home using the default radius.
 */
package evnorio.evnorio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Управляет системой домов для животных, включая конфигурацию, команды,
 * отображение GUI и логику ограничения передвижения.
 * Этот класс полностью инкапсулирует функционал "Animal Home".
 */
public class AnimalHomeManager {

    private final EvnoRio plugin;
    /**
     * Home zones keyed by animal UUID. The enforcement task, the GUI and getHomeData read it;
     * assignHome, removeHome and loadAllHomeData write it.
     */
    private final Map<UUID, HomeData> homeDataMap = new ConcurrentHashMap<>();
    /**
     * Staged set result per player. X and Z are the animal's position at set time, and Y holds the
     * clamped radius rather than a height. While an entry is present, the preview task keeps
     * running.
     */
    private final Map<UUID, Location> pendingHomeSelection = new HashMap<>();
    /**
     * Animal each player staged a zone for; confirm only proceeds when the currently selected
     * animal has this UUID.
     */
    private final Map<UUID, UUID> pendingHomeAnimal = new HashMap<>();
    /**
     * At most one preview task per player, because set cancels the previous one before storing a
     * new one.
     */
    private final Map<UUID, BukkitRunnable> activeVisualizations = new HashMap<>();
    
    // Кэш для конфигурации
    private int defaultRadius;
    /**
     * Bounds for radii typed into set. loadConfig keeps minRadius at least 1 and maxRadius at
     * least minRadius.
     */
    private int maxRadius;
    private int minRadius;
    private boolean preventTeleportOut;
    /**
     * When true, the enforcement task messages the animal's online lastOwner after each return.
     */
    private boolean showMessageOnLeaveAttempt;
    private boolean enableVisualPreview;
    /**
     * Enum name passed to Particle.valueOf on every draw; an unknown name falls back to
     * VILLAGER_HAPPY.
     */
    private String visualParticleType;
    // Опция для квадратной визуализации
    private boolean useSquareVisualization;

    // Кэш для GUI
    private String guiTitle;
    private int guiSize;
    private Material guiDecorationMaterial;
    /**
     * Slots that receive the decoration item, unless a configured button already occupies them.
     */
    private List<Integer> guiDecorationSlots;
    /**
     * Button configs keyed by their name under animal_home_gui.items. The keys set_home,
     * remove_home, back_button and status_display get special handling.
     */
    private final Map<String, HomeGUIItemConfig> guiItemConfigs = new HashMap<>();

    // Внутренний класс для хранения данных о предмете с учетом всех параметров
    private static class HomeGUIItemConfig {
        final Material material;
        final int customModelData;
        final int slot;
        final String display;
        final List<String> lore;

        /**
         * Reads one button section. material is null when the name matches no Material, and
         * createHomeGUIItem replaces that with STONE; a customModelData of 0 means none is
         * applied.
         */
        HomeGUIItemConfig(ConfigurationSection config) {
            this.material = Material.matchMaterial(config.getString("material", "STONE"));
            this.customModelData = config.getInt("customModelData", 0);
            this.slot = config.getInt("slot", 0);
            this.display = config.getString("display", " ");
            this.lore = config.getStringList("lore");
        }
    }

    /**
     * Order matters here. loadConfig sets defaultRadius before loadAllHomeData uses it for records
     * without a radius, and enforcement starts only after homes are loaded.
     */
    public AnimalHomeManager(EvnoRio plugin) {
        this.plugin = plugin;
        loadConfig();
        loadAllHomeData();
        startBoundaryEnforcement();
    }

    /**
     * Загружает и кэширует настройки из config.yml.
     */
    public void loadConfig() {
        // --- Основные настройки дома ---
        defaultRadius = plugin.getConfig().getInt("animal-home.default-radius", 8);
        maxRadius = plugin.getConfig().getInt("animal-home.max-radius", 32);
        minRadius = plugin.getConfig().getInt("animal-home.min-radius", 3);
        preventTeleportOut = plugin.getConfig().getBoolean("animal-home.prevent-teleport-out", true);
        showMessageOnLeaveAttempt = plugin.getConfig().getBoolean("animal-home.show-message-on-leave-attempt", false);
        enableVisualPreview = plugin.getConfig().getBoolean("animal-home.enable-visual-preview", true);
        visualParticleType = plugin.getConfig().getString("animal-home.visual-particle-type", "VILLAGER_HAPPY");
        // Опция для квадратной визуализации
        useSquareVisualization = plugin.getConfig().getBoolean("animal-home.use-square-visualization", false);


        // --- Гарантируем, что радиусы имеют валидные значения ---
        minRadius = Math.max(1, minRadius);
        // Example: min-radius 0 and max-radius -5 become 1 and 1, while min 3 and max 32 stay
        // unchanged.
        maxRadius = Math.max(minRadius, maxRadius);
        
        // --- Перезагрузка настроек GUI ---
        ConfigurationSection guiConfig = plugin.getConfig().getConfigurationSection("animal_home_gui");
        if (guiConfig != null) {
            guiTitle = ChatColor.translateAlternateColorCodes('&', guiConfig.getString("title", "&c&lAnimal Home"));
            guiSize = guiConfig.getInt("size", 27);
            
            // matchMaterial returns null for an unknown name, which the next check turns into gray
            // glass panes.
            guiDecorationMaterial = Material.matchMaterial(guiConfig.getString("decoration.material", "GRAY_STAINED_GLASS_PANE"));
            if (guiDecorationMaterial == null) {
                guiDecorationMaterial = Material.GRAY_STAINED_GLASS_PANE;
            }
            guiDecorationSlots = guiConfig.getIntegerList("decoration.slots");
            if (guiDecorationSlots.isEmpty()) {
                // По умолчанию декорируется рамка инвентаря
                guiDecorationSlots = new ArrayList<>();
                // Default frame is the top and bottom rows plus the first and last column. For
                // size 27 that is slots 0 to 8, 9, 17 and 18 to 26, twenty slots in all.
                for(int i = 0; i < guiSize; i++) {
                    if (i < 9 || i >= guiSize - 9 || i % 9 == 0 || i % 9 == 8) {
                        guiDecorationSlots.add(i);
                    }
                }
            }

            ConfigurationSection itemsConfig = guiConfig.getConfigurationSection("items");
            if (itemsConfig != null) {
                // Entries are put by key without clearing the map first, so a reload replaces
                // buttons that share a key.
                for (String key : itemsConfig.getKeys(false)) {
                    guiItemConfigs.put(key, new HomeGUIItemConfig(itemsConfig.getConfigurationSection(key)));
                }
            }
        } else {
            // Only title and size get fallbacks here; buttons and decoration are set only from the
            // section.
            plugin.getLogger().warning("Configuration section 'animal_home_gui' not found in config.yml! GUI will not work.");
            guiTitle = "Animal Home (Error)";
            guiSize = 27;
        }
    }

    /**
     * Handles the /animalhome subcommands and returns true on every path, so Bukkit never prints
     * the command's usage text; unknown subcommands print help instead.
     */
    public boolean handleCommand(Player player, String[] args) {
        if (!plugin.isPremiumAnimalHomeEnabled()) {
            player.sendMessage(ChatColor.RED + "This feature is only available in the premium version!");
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            showHelp(player);
            return true;
        }

        Animals target = plugin.getAnimalFromMetadataPublic(player);
        // Cancel needs no animal, so a selection that died or despawned can still be cancelled.
        if ((target == null || !target.isValid()) && !args[0].equalsIgnoreCase("cancel")) {
            player.sendMessage(ChatColor.RED + "First, right-click an animal to select it!");
            return true;
        }

        if (args[0].equalsIgnoreCase("set")) {
            if (args.length < 2) {
                player.sendMessage(ChatColor.RED + "Usage: /animalhome set <radius>");
                return true;
            }
            // A non-number yields -1 and is rejected. A typed -1 is rejected the same way, while
            // other negatives reach the clamp below.
            int providedRadius = parseInt(args[1], -1);
            if (providedRadius == -1) {
                player.sendMessage(ChatColor.RED + "Invalid radius: " + args[1]);
                return true;
            }
            // Clamps into minRadius..maxRadius. With 3 and 32, an input of 50 becomes 32, while 0
            // and -7 both become 3.
            final int finalRadius = Math.max(minRadius, Math.min(maxRadius, providedRadius));
            // Сохраняем центр как константу для использования в анонимном классе
            final Location center = target.getLocation();
            // Радиус временно хранится в Y-координате ожидающей точки
            Location pendingLoc = center.clone();
            pendingLoc.setY(finalRadius);
            pendingHomeSelection.put(player.getUniqueId(), pendingLoc);
            pendingHomeAnimal.put(player.getUniqueId(), target.getUniqueId());

            // Отменяем предыдущую задачу визуализации, если она была
            BukkitRunnable previousTask = activeVisualizations.remove(player.getUniqueId());
            if (previousTask != null) {
                previousTask.cancel();
            }

            // With preview disabled the selection is still staged, and confirm works the same.
            if (enableVisualPreview) {
                // Создаем новую задачу для визуализации
                // Используем final переменные для использования в анонимном классе
                BukkitRunnable visualizationTask = new BukkitRunnable() {
                    @Override
                    public void run() {
                        // The task ends itself once the player goes offline or confirm or cancel
                        // has removed the staged entry.
                        if (player.isOnline() && pendingHomeSelection.containsKey(player.getUniqueId())) {
                            visualizeHomeZone(player, center, finalRadius);
                        } else {
                            cancel();
                            activeVisualizations.remove(player.getUniqueId());
                        }
                    }
                };
                // First draw is immediate (delay 0), then once per second.
                visualizationTask.runTaskTimer(plugin, 0L, 20L); // Обновляем каждую секунду (20 тиков)
                
                activeVisualizations.put(player.getUniqueId(), visualizationTask);
            }
            
            player.sendMessage(ChatColor.GREEN + "Home zone visualized with radius: " + finalRadius + " blocks. Use /animalhome confirm to apply or /animalhome cancel to stop visualization.");
            return true;
        }

        if (args[0].equalsIgnoreCase("confirm")) {
            // Removing the entry here means a second confirm reports that nothing is pending. It
            // also makes the running visualization task stop itself on its next tick. A zone set
            // for another animal than the one selected now stays pending and is not confirmed.
            Location pendingData = target.getUniqueId().equals(pendingHomeAnimal.get(player.getUniqueId()))
                ? pendingHomeSelection.remove(player.getUniqueId()) : null;
            if (pendingData == null) {
                player.sendMessage(ChatColor.RED + "No pending home zone to confirm!");
                return true;
            }
            // Recovers the radius that set stored in Y. The cast truncates, but set stored an int,
            // so nothing is lost.
            final int finalRadius = (int) pendingData.getY(); // Получаем радиус из Y координаты
            // Создаем Location для центра
            final Location center = pendingData.clone();
            // The zone's height becomes the animal's height at confirm time. isInside ignores Y,
            // so this height only feeds findSafeReturn and the saved record.
            center.setY(target.getLocation().getY());
            
            // Отменяем задачу визуализации, если она активна
            BukkitRunnable task = activeVisualizations.remove(player.getUniqueId());
            if (task != null) {
                task.cancel();
            }
            
            // Replaces any earlier home of this animal and persists it.
            assignHome(target, center, finalRadius);
            player.sendMessage(ChatColor.GREEN + "Home assigned! Radius: " + finalRadius + " blocks.");
            return true;
        }

        if (args[0].equalsIgnoreCase("cancel")) {
            // Cancel does not check which animal was staged; it clears whatever selection this
            // player has pending.
            Location center = pendingHomeSelection.remove(player.getUniqueId());
            if (center == null) {
                player.sendMessage(ChatColor.RED + "No pending home zone to cancel!");
                return true;
            }
            
            // Отменяем задачу визуализации, если она активна
            BukkitRunnable task = activeVisualizations.remove(player.getUniqueId());
            if (task != null) {
                task.cancel();
            }
            
            player.sendMessage(ChatColor.YELLOW + "Home zone visualization cancelled.");
            return true;
        }

        if (args[0].equalsIgnoreCase("remove")) {
            // Runs whether or not the animal has a home, and the success message is sent either
            // way.
            removeHome(target.getUniqueId());
            player.sendMessage(ChatColor.GREEN + "Animal home removed.");
            return true;
        }

        showHelp(player);
        return true;
    }

    private void showHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "=== Animal Home (Premium) ===");
        player.sendMessage(ChatColor.AQUA + "/animalhome set [radius]" + ChatColor.GRAY + " — visualize home zone");
        player.sendMessage(ChatColor.AQUA + "/animalhome confirm" + ChatColor.GRAY + " — confirm and assign");
        player.sendMessage(ChatColor.AQUA + "/animalhome cancel" + ChatColor.GRAY + " — stop visualization");
        player.sendMessage(ChatColor.AQUA + "/animalhome remove" + ChatColor.GRAY + " — remove home");
    }

    /**
     * Визуализирует зону дома, отображая частицы по контуру.
     */
    private void visualizeHomeZone(Player player, Location center, int radius) {
        World world = center.getWorld();

        // Draws the four sides of the square that isInside tests, 0.1 above the center height.
        if (useSquareVisualization) {
            // Квадратная визуализация
            // Линии вдоль оси Z (север / юг)
            for (int x = -radius; x <= radius; x += 2 * radius) {
                Location loc1 = new Location(world, center.getX() + x, center.getY() + 0.1, center.getZ() - radius);
                Location loc2 = new Location(world, center.getX() + x, center.getY() + 0.1, center.getZ() + radius);
                spawnParticleLine(player, loc1, loc2, 1); // 1 частица на блок
            }

            // Линии вдоль оси X (запад / восток)
            for (int z = -radius; z <= radius; z += 2 * radius) {
                Location loc1 = new Location(world, center.getX() - radius, center.getY() + 0.1, center.getZ() + z);
                Location loc2 = new Location(world, center.getX() + radius, center.getY() + 0.1, center.getZ() + z);
                spawnParticleLine(player, loc1, loc2, 1);
            }
        } else {
            // Круговая визуализация
            final double angleStep = Math.PI / 16.0; // Примерно 0.1963
            List<Location> particles = new ArrayList<>();
            for (int i = 0; i < 32; i++) {
                double angle = i * angleStep;
                double x = center.getX() + (Math.cos(angle) * radius);
                double z = center.getZ() + (Math.sin(angle) * radius);
                particles.add(new Location(world, x, center.getY() + 0.1, z));
            }
            
            Particle particle = getValidParticle(visualParticleType);
            for (Location loc : particles) {
                // spawnParticle on a Player shows the particle only to that player. Count 1 with
                // zero offset and zero speed keeps it in place.
                player.spawnParticle(particle, loc, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Хелпер-метод для спавна линии частиц между двумя точками,
     * видимой только указанному игроку.
     */
    private void spawnParticleLine(Player player, Location start, Location end, int particlesPerBlock) {
        // Тип частиц берется из конфига
        Particle particle = getValidParticle(visualParticleType);
        World world = start.getWorld();
        
        // Расчёт длины линии
        double distance = start.distance(end);
        // Step vector of length 1/particlesPerBlock along the line from start to end.
        Vector vector = end.toVector().subtract(start.toVector()).normalize().multiply(1.0 / particlesPerBlock);
        
        Location current = start.clone();
        // Example: radius 8 gives a 16-block side, so with one particle per block d runs 0 to 16
        // and draws 17 particles, the last one at the end point.
        for (double d = 0; d <= distance; d += 1.0 / particlesPerBlock) {
            player.spawnParticle(particle, current, 1, 0, 0, 0, 0);
            current.add(vector);
        }
    }
    /**
     * Возвращает валидную частицу Particle, основываясь на строковом значении из конфига.
     * Если строка неверная, возвращает дефолтное значение.
     */
    private Particle getValidParticle(String configParticleName) {
        try {
            // valueOf needs the exact upper-case enum constant name. An invalid name logs a
            // warning on every call, which means once per draw.
            return Particle.valueOf(configParticleName);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid particle type in config: " + configParticleName + ". Using VILLAGER_HAPPY as fallback.");
            return Particle.VILLAGER_HAPPY;
        }
    }
    /**
     * Назначает дом животному и сохраняет это в данных.
     */
    public void assignHome(Animals animal, Location center, int radius) {
        // put replaces any existing home. Persisting is handed to the plugin with the animal's
        // UUID.
        homeDataMap.put(animal.getUniqueId(), new HomeData(center, radius));
        plugin.saveAnimalHomeDataPublic(animal.getUniqueId());
    }

    /**
     * Удаляет дом и его данные.
     */
    public void removeHome(UUID animalId) {
        // Also persists through the plugin, so the removal reaches the data store immediately.
        homeDataMap.remove(animalId);
        plugin.saveAnimalHomeDataPublic(animalId);
    }

    /**
     * Запускает периодическую задачу для проверки границ домов.
     */
    void startBoundaryEnforcement() {
        // Задача будет выполняться каждые 20 тиков (1 секунда)
        new BukkitRunnable() {
            @Override
            public void run() {
                // The task keeps being scheduled while the feature is disabled and simply skips
                // work.
                if (!plugin.isPremiumAnimalHomeEnabled()) return;

                for (World world : Bukkit.getWorlds()) {
                    // Используем getEntitiesByClass для более узкой выборки
                    for (Animals animal : world.getEntitiesByClass(Animals.class)) {
                        UUID id = animal.getUniqueId();
                        HomeData home = homeDataMap.get(id);
                        // getEntitiesByClass only returns entities in loaded chunks, so animals in
                        // unloaded areas are neither checked nor returned.
                        if (home != null && animal.isValid() && !home.isInside(animal.getLocation())) {
                            // The return spot is computed anew on every return, scanning up to
                            // (2r+1)^2 columns.
                            Location safe = findSafeReturn(home);
                            // Телепортируем сущность
                            animal.teleport(safe);
                            plugin.logDebug("Animal " + id + " returned to home zone.");
                            
                            if (showMessageOnLeaveAttempt) {
                                // Владелец определяется через метаданные "lastOwner".
                                // Если владельца нет в сети или метаданных нет, сообщение не отправляется.
                                if (animal.hasMetadata("lastOwner")) {
                                    Player owner = (Player) animal.getMetadata("lastOwner").get(0).value();
                                    if (owner != null && owner.isOnline()) {
                                        owner.spigot().sendMessage(new TextComponent(ChatColor.RED + "Your animal tried to leave its home zone!"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L); // Начало через 20 тиков, повтор каждые 20 тиков
    }

    /**
     * Находит безопасную точку для возврата животного внутри зоны дома.
     */
    private Location findSafeReturn(HomeData home) {
        // Scans columns row by row, starting at the corner with the smallest X and Z, and returns
        // the first column whose top is air over a solid block. The animal therefore usually lands
        // near that corner rather than at the center. Radius 8 means up to 289 columns.
        Location center = home.getCenter();
        World world = center.getWorld();
        int radius = home.getRadius();

        // Перебираем квадратную область вокруг центра
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                Location potentialSpot = center.clone().add(dx, 0, dz);
                // Точка над самым высоким блоком на данных координатах. X and Z stay those of the
                // candidate, which is inside the zone; the block's corner may not be.
                Location safeY = potentialSpot.clone();
                // getHighestBlockAt gives the topmost non-air block in the column, and one above
                // it is the standing spot.
                safeY.setY(world.getHighestBlockAt(potentialSpot).getLocation().getY() + 1);
                // Проверяем блок и блок под ним
                if (safeY.getBlock().isEmpty() && safeY.clone().subtract(0, 1, 0).getBlock().getType().isSolid()) {
                    return safeY;
                }
            }
        }

        // Если безопасная точка не найдена, возвращаем центр на высоте не ниже 64
        return new Location(world, center.getX(), Math.max(64, center.getY()), center.getZ());
    }

    /**
     * Загружает данные о домах из файла конфигурации при запуске.
     */
    public void loadAllHomeData() {
        // Clearing first means a reload drops homes that no longer exist in the store.
        homeDataMap.clear(); // Очищаем перед загрузкой
        plugin.getDataBasePublic().getKeys(false).forEach(key -> {
            // Пропускаем "nextAnimalId" и записи без секции home
            if (!key.equals("nextAnimalId") && plugin.getDataBasePublic().contains(key + ".home")) {
                try {
                    UUID uuid = UUID.fromString(key);
                    String centerStr = plugin.getDataBasePublic().getString(key + ".home.center");
                    // A record without a radius gets the current defaultRadius.
                    int radius = plugin.getDataBasePublic().getInt(key + ".home.radius", defaultRadius);
                    
                    Location center = deserializeLocation(centerStr);
                    // A record whose world is not loaded, or whose center fails to parse, is
                    // skipped without a log line.
                    if (center != null) {
                        homeDataMap.put(uuid, new HomeData(center, radius));
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to load home for " + key + ": " + e.getMessage());
                }
            }
        });
    }

    /**
     * Сохраняет все данные о домах в файл.
     */
    public void saveAllHomeData() {
        // Writes each home currently in the map under "<uuid>.home.center" and
        // "<uuid>.home.radius", then saves once at the end.
        for (Map.Entry<UUID, HomeData> entry : homeDataMap.entrySet()) {
            String path = entry.getKey().toString() + ".home";
            plugin.getDataBasePublic().set(path + ".center", serializeLocation(entry.getValue().getCenter()));
            plugin.getDataBasePublic().set(path + ".radius", entry.getValue().getRadius());
        }
        plugin.saveDataBaseSilentlyPublic();
    }

    public boolean isPremiumEnabled() {
        return plugin.isPremiumAnimalHomeEnabled();
    }

    /**
     * Picks one of two message keys depending on whether the feature is enabled, and resolves it
     * for this player.
     */
    public String getPremiumMessage(Player player) {
        if (isPremiumEnabled()) {
            return plugin.getMessage(player, "animal_home_gui_premium_info");
        } else {
            return plugin.getMessage(player, "animal_home_gui_premium_locked");
        }
    }
    
    // --- Вспомогательные методы ---
    
    private String serializeLocation(Location loc) {
        // Format is world,x,y,z, matching the comma split in deserializeLocation. Yaw and pitch
        // are not kept.
        return loc.getWorld().getName() + "," + loc.getX() + "," + loc.getY() + "," + loc.getZ();
    }

    private Location deserializeLocation(String str) {
        if (str == null) return null;
        String[] p = str.split(",");
        // Fewer than four parts yields null, and any parts after the fourth are ignored.
        if (p.length < 4) return null;
        try {
            World w = Bukkit.getWorld(p[0]);
            if (w == null) return null;
            return new Location(w, Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns def for anything Integer.parseInt rejects, including null and values outside int
     * range.
     */
    private int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
    
    /**
     * Внутренний класс для хранения данных о доме.
     * Хранит центр и радиус дома.
     */
    public static class HomeData {
        private final Location center;
        private final int radius;
        
        public HomeData(Location center, int radius) {
            // Copies the center so later changes to the caller's Location do not move the zone;
            // getCenter copies again for the same reason.
            this.center = center.clone();
            this.radius = radius;
        }
        
        public boolean isInside(Location loc) {
            // Square test on X and Z only, edges included. With center x 100 and radius 8, x 108
            // is inside and 108.1 is outside. Height is ignored, and a location in another world
            // is always outside.
            return loc.getWorld().equals(center.getWorld()) && Math.abs(loc.getX() - center.getX()) <= radius && Math.abs(loc.getZ() - center.getZ()) <= radius;
        }

        public Location getCenter() {
            return center.clone();
        }
        
        public int getRadius() {
            return radius;
        }
    }

    /**
     * Открывает GUI для управления домом животного.
     * Отрисовывает кнопки на основе config.yml.
     */
    public void openHomeGUI(Player player, Animals animal) {
        AnimalData data = plugin.getAnimalData(animal.getUniqueId());
        // Without the plugin's data record for this animal the menu is not opened, because
        // placeholders need it.
        if (data == null) {
            plugin.logDebug("Cannot open home GUI, animal data is null.");
            return;
        }

        // Title and size are the cached config values. Bukkit requires the size to be a multiple
        // of 9.
        Inventory gui = Bukkit.createInventory(null, guiSize, guiTitle);

        // Заполняем слоты для предметов из кэша конфигурации
        for (Map.Entry<String, HomeGUIItemConfig> entry : guiItemConfigs.entrySet()) {
            HomeGUIItemConfig itemConfig = entry.getValue();
            ItemStack item = createHomeGUIItem(itemConfig, animal, data);
            gui.setItem(itemConfig.slot, item);
        }

        // Заполняем декоративные слоты
        ItemStack decorItem = new ItemStack(guiDecorationMaterial);
        ItemMeta meta = decorItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            decorItem.setItemMeta(meta);
        }
        for (int slot : guiDecorationSlots) {
            // Не перезаписываем слоты, где уже что-то есть
            if (gui.getItem(slot) == null) {
                gui.setItem(slot, decorItem);
            }
        }

        player.openInventory(gui);
    }

    /**
     * Обрабатывает клик по GUI дома.
     */
    public void handleHomeGUIClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        // Raw slots below guiSize are the menu's own slots. Clicks in the player's inventory have
        // higher raw numbers and match no button unless a button slot is configured that high.
        int slot = event.getRawSlot();
        Animals animal = plugin.getAnimalFromMetadataPublic(player);
        if (animal == null || !animal.isValid()) {
            player.closeInventory();
            player.sendMessage(ChatColor.RED + "Animal not found or is invalid.");
            return;
        }

        // Обработка клика по кнопкам на основе slot, который берется из конфигурации
        HomeGUIItemConfig setConfig = guiItemConfigs.get("set_home");
        if (setConfig != null && slot == setConfig.slot) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
            // The menu path uses defaultRadius as it is, without the min/max clamp that the
            // command applies.
            assignHome(animal, animal.getLocation(), defaultRadius);
            player.sendMessage(ChatColor.GREEN + "Home set at animal's current location with radius " + defaultRadius + ".");
            plugin.refreshGUI(player, animal);
            return;
        }

        HomeGUIItemConfig removeConfig = guiItemConfigs.get("remove_home");
        if (removeConfig != null && slot == removeConfig.slot) {
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 1f);
            removeHome(animal.getUniqueId());
            player.sendMessage(ChatColor.YELLOW + "Animal home has been removed.");
            plugin.refreshGUI(player, animal);
            return;
        }

        HomeGUIItemConfig backConfig = guiItemConfigs.get("back_button");
        if (backConfig != null && slot == backConfig.slot) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1f);
            plugin.openSecondPageGUI(player, animal);
            return;
        }
    }
    
    /**
     * Создает ItemStack для GUI, используя данные из кэша.
     */
    private ItemStack createHomeGUIItem(HomeGUIItemConfig config, Animals animal, AnimalData data) {
        Material mat = config.material;
        // A null material comes from a name matchMaterial could not resolve in HomeGUIItemConfig.
        if (mat == null) {
            plugin.getLogger().warning("Неверный материал в 'animal_home_gui.items' для слота " + config.slot + ". Используется STONE.");
            mat = Material.STONE;
        }
        
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Name and each lore line pass through the plugin's placeholder processing with this
            // animal and its data.
            String displayName = plugin.processEnhancedPlaceholders(config.display, animal, data);
            meta.setDisplayName(displayName);

            List<String> lore = config.lore.stream()
                .map(line -> plugin.processEnhancedPlaceholders(line, animal, data))
                .collect(Collectors.toList());
            meta.setLore(lore);
            
            if (config.customModelData != 0) {
                meta.setCustomModelData(config.customModelData);
            }
            
            // Особая логика для отображения статуса
            HomeGUIItemConfig statusConfig = guiItemConfigs.get("status_display");
            if (statusConfig != null && config.slot == statusConfig.slot) {
                if (homeDataMap.containsKey(animal.getUniqueId())) {
                    // A DURABILITY enchant hidden by HIDE_ENCHANTS gives the item a glint without
                    // an enchant line.
                    meta.addEnchant(Enchantment.DURABILITY, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                }
            }
            // Особая логика для кнопки удаления
            HomeGUIItemConfig removeConfig = guiItemConfigs.get("remove_home");
            if (removeConfig != null && config.slot == removeConfig.slot) {
                if (homeDataMap.containsKey(animal.getUniqueId())) {
                    meta.addEnchant(Enchantment.DURABILITY, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                }
            }

            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Возвращает данные о доме для указанного UUID животного.
     */
    public HomeData getHomeData(UUID animalId) {
        // Returns null when the animal has no home.
        return homeDataMap.get(animalId);
    }

    /**
     * Возвращает радиус дома по умолчанию.
     */
    public int getDefaultRadius() {
        // Returns the value cached by the last loadConfig; it is not clamped by minRadius or
        // maxRadius.
        return defaultRadius;
    }
}
