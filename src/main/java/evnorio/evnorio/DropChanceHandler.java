/*
 * Decides which item an animal yields when killed, and gives text that describes that decision.
 * getDrop works in tiers: garbage when data is missing or the level is below kill.required-level,
 * then a custom drop from CustomDropManager, then (for menu kills) a general chance roll that can
 * still give garbage, and finally a level-weighted roll that gives a rare or standard item. The
 * bond level decides between rare and standard and sets the size of the rare stack. Every drop
 * material is resolved through getMaterialSafely, which falls back to DIRT. The info methods
 * repeat the same order of checks as text.
 */
package evnorio.evnorio;

import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.inventory.ItemStack;

public class DropChanceHandler {
    private static final Logger LOGGER = Logger.getLogger("EvnoRio.DropChanceHandler");
    private final EvnoRio plugin;
    /**
     * Drives the general chance check, the level roll and every random amount.
     */
    private final Random random = new Random();
    
    public DropChanceHandler(EvnoRio plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Основной метод получения дропа с приоритетом: кастомные предметы → стандартные
     */
    public ItemStack getDrop(Animals animal, AnimalData data, boolean fromMenu) {
        String animalType = animal.getType().name().toLowerCase();
        
        // Получаем требуемый уровень из конфига
        int requiredLevel = plugin.getConfig().getInt("kill.required-level", 2);
        
        // Если у животного недостаточно уровня, дропаем "мусор"
        if (data == null || data.getLevel() < requiredLevel) {
            // Returning here when data is null keeps the later data.getBondLevel and data.getLevel
            // calls from failing.
            return getGarbageDrop(animal);
        }
        
        // Приоритет 1: Пробуем получить кастомный дроп
        CustomDropManager customDropManager = plugin.getCustomDropManager();
        if (customDropManager != null && customDropManager.hasCustomDrops(animal, true)) {
            // A null result, whether from no roll or from a caught error, falls through to the
            // standard path.
            ItemStack customDrop = customDropManager.getCustomDrop(animal, true);
            if (customDrop != null) {
                return customDrop;
            }
        }
        
        // Приоритет 2: Стандартный дроп (если нет кастомного)
        // Проверяем общий шанс дропа
        double generalDropChance = plugin.getConfig().getDouble("kill.drop-chance", 1.0);
        // nextDouble is in [0, 1), so the default of 1.0 never gives garbage, while 0.3 gives
        // garbage about 70% of the time. The check applies only when fromMenu is true.
        if (fromMenu && random.nextDouble() > generalDropChance) {
            return getGarbageDrop(animal);
        }
        
        // Получаем бонус за уровень связи
        int bondLevel = data.getBondLevel();
        int rareDropThreshold = plugin.getConfig().getInt("bond.thresholds.rare-drops", 75);
        boolean shouldGetRareDrop = bondLevel >= rareDropThreshold;
        
        // Шанс на основе уровня животного
        int level = data.getLevel();
        // The roll is in [0, 100) and is compared to running totals of the per-level percentages
        // below.
        double roll = random.nextDouble() * 100;
        
        double cumulative = 0;
        // Example: level 3, chances 10/20/30 and a roll of 25. At i=1 the total is 10, below the
        // roll; at i=2 the total is 30, and level 3 ≥ 2, so the drop is chosen here.
        for (int i = 1; i <= 5; i++) {
            double levelChance = plugin.getConfig().getDouble("drop.chances." + i, 0);
            cumulative += levelChance;
            
            if (level >= i && roll <= cumulative) {
                return shouldGetRareDrop ? getRareDrop(animal, data) : getStandardDrop(animal);
            }
        }
        
        // When no tier matches, the result is still a standard drop, so the roll only decides
        // whether a rare drop is possible.
        return getStandardDrop(animal);
    }
    
    /**
     * Возвращает "мусор" - дроп для животных ниже требуемого уровня
     */
    private ItemStack getGarbageDrop(Animals animal) {
        String animalType = animal.getType().name().toLowerCase();
        
        // Пытаемся получить мусорный дроп из конфига
        String garbageItem = plugin.getConfig().getString("kill.garbage_drops." + animalType, "DIRT");
        
        // Количество мусора (1-2 штуки)
        int amount = 1 + random.nextInt(2);
        
        // An unknown name in kill.garbage_drops falls back to DIRT instead of failing.
        Material material = getMaterialSafely(garbageItem);
        return new ItemStack(material, amount);
    }
    
    /**
     * Возвращает редкий дроп для высокой связи
     */
    private ItemStack getRareDrop(Animals animal, AnimalData data) {
        String animalType = animal.getType().name().toLowerCase();
        
        // Пытаемся получить редкий дроп из конфига
        String rareItem = plugin.getConfig().getString("kill.rare_drops." + animalType, "DIAMOND");
        
        // Количество зависит от уровня связи
        int bondLevel = data.getBondLevel();
        // Bond 85 gives (85 - 74) / 5 = 2 by integer division; a bond below 74 clamps to 0.
        int bonus = Math.max(0, (bondLevel - 74) / 5); // +1 за каждые 5 пунктов сверх 74
        // With bond 85 the amount is 3 or 4.
        int amount = 1 + bonus + random.nextInt(2);
        
        Material material = getMaterialSafely(rareItem);
        return new ItemStack(material, amount);
    }
    
    /**
     * Возвращает стандартный дроп для животного
     */
    private ItemStack getStandardDrop(Animals animal) {
        String animalType = animal.getType().name().toLowerCase();
        
        // Пытаемся получить стандартный дроп из конфига
        String standardItem = plugin.getConfig().getString("kill.standard_drops." + animalType, "LEATHER");
        
        // Количество (1-2 штуки)
        int amount = 1 + random.nextInt(2);
        
        Material material = getMaterialSafely(standardItem);
        return new ItemStack(material, amount);
    }
    
    /**
     * Безопасное получение материала с проверкой
     */
    private Material getMaterialSafely(String materialName) {
        try {
            // getMaterial returns null for unknown names, and isItem rejects materials that cannot
            // be an item stack; both cases, and any exception, return DIRT with a warning.
            Material material = Material.getMaterial(materialName.toUpperCase());
            if (material != null && material.isItem()) {
                return material;
            }
            plugin.getLogger().warning("Invalid material in config: " + materialName + ", using DIRT");
            return Material.DIRT; // Fallback
        } catch (Exception e) {
            plugin.getLogger().warning("Error parsing material " + materialName + ": " + e.getMessage());
            return Material.DIRT; // Fallback
        }
    }
    
    /**
     * Получает информацию о дропе
     */
    public String getDropInfo(Animals animal, AnimalData data) {
        StringBuilder info = new StringBuilder();
        
        // Checks the same conditions as getDrop in the same order, but only describes the outcome.
        if (data == null) {
            return "§cAnimal data not found";
        }
        
        // Получаем требуемый уровень из конфига
        int requiredLevel = plugin.getConfig().getInt("kill.required-level", 2);
        
        if (data.getLevel() < requiredLevel) {
            info.append("§eLevel too low for good drops\n")
                .append("§7Required: §e").append(requiredLevel)
                .append("§7, Current: §e").append(data.getLevel()).append("\n")
                .append("§7Will only drop garbage items");
            return info.toString();
        }
        
        // Проверяем кастомные дропы (приоритет 1)
        CustomDropManager customDropManager = plugin.getCustomDropManager();
        if (customDropManager != null && customDropManager.hasCustomDrops(animal, true)) {
            info.append("§a✓ Custom drops configured\n");
            // The manager's text starts with its own header or status line and is placed inline.
            String customInfo = customDropManager.getDropInfo(animal, true);
            if (!customInfo.isEmpty()) {
                info.append(customInfo).append("\n");
            }
            info.append("§7Priority: custom → standard\n");
        } else {
            info.append("§7Custom drops not configured\n");
            info.append("§7Standard drops will be used\n");
        }
        
        // Проверяем бонус за связь
        int bondLevel = data.getBondLevel();
        int rareThreshold = plugin.getConfig().getInt("bond.thresholds.rare-drops", 75);
        
        // Bond 90 shows "+3", the same (bondLevel - 74) / 5 step that getRareDrop uses.
        if (bondLevel >= rareThreshold) {
            info.append("§d✓ High bond - rare drops available!\n")
                .append("§7Bond bonus: §e+").append((bondLevel - 74) / 5)
                .append(" §7items");
        } else {
            // For example, bond 60 with a threshold of 75 shows "until rare drops: 15%".
            info.append("§7Bond: §e").append(bondLevel).append("%")
                .append("§7, until rare drops: §e").append(rareThreshold - bondLevel).append("%");
        }
        
        return info.toString();
    }
    
    /**
     * Получает тип дропа
     */
    public String getDropTypeInfo(Animals animal, AnimalData data) {
        // Leaves out the menu chance check and the level roll, so "rare" means a rare drop is
        // possible, not certain.
        if (data == null) return "garbage (no data)";
        
        int requiredLevel = plugin.getConfig().getInt("kill.required-level", 2);
        
        if (data.getLevel() < requiredLevel) {
            return "garbage (low level)";
        }
        
        CustomDropManager customDropManager = plugin.getCustomDropManager();
        if (customDropManager != null && customDropManager.hasCustomDrops(animal, true)) {
            return "custom";
        }
        
        int bondLevel = data.getBondLevel();
        int rareThreshold = plugin.getConfig().getInt("bond.thresholds.rare-drops", 75);
        
        return bondLevel >= rareThreshold ? "rare" : "standard";
    }
    
    /**
     * Проверяет, может ли животное с данным уровнем давать хорошие дропы
     */
    public boolean canDropGoodItems(AnimalData data) {
        if (data == null) return false;
        
        int requiredLevel = plugin.getConfig().getInt("kill.required-level", 2);
        return data.getLevel() >= requiredLevel;
    }
    
    /**
     * Получает шанс дропа на основе уровня животного
     */
    public double getDropChanceForLevel(int level) {
        // Adds up the percentages for tiers 1 to min(level, 5) and caps the sum at 100; level 3
        // with 10/20/30 gives 60, and a level of 0 or below gives 0.
        double totalChance = 0;
        for (int i = 1; i <= Math.min(level, 5); i++) {
            totalChance += plugin.getConfig().getDouble("drop.chances." + i, 0);
        }
        return Math.min(totalChance, 100.0);
    }
}
