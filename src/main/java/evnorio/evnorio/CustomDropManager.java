/*
 * Logs which drop add-ons are active and hands out custom animal drops that another object picks,
 * through the PluginCompatibility it is given. When config.yml has no custom_drops section, it
 * logs a sample YAML block instead of writing one. getPossibleDrops reads
 * custom_drops.<animal>.kill_drops or resource_drops and builds preview items with the chance
 * appended to their lore. getDropInfo turns that list into a colored text summary. Most methods
 * call into the compatibility object without checking it for null; only getCustomDrop and
 * hasCustomDrops guard against that.
 */
package evnorio.evnorio;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Animals;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class CustomDropManager {
    
    /**
     * All messages from this class go through this named logger rather than the plugin's own
     * logger.
     */
    private static final Logger LOGGER = Logger.getLogger("EvnoRio.CustomDrops");
    private final JavaPlugin plugin;
    private final PluginCompatibility compatibility;
    /**
     * Used only by getDropsFromList to pick one entry.
     */
    private final Random random = new Random();
    
    public CustomDropManager(JavaPlugin plugin, PluginCompatibility compatibility) {
        this.plugin = plugin;
        this.compatibility = compatibility;
        
        // Both steps run inside the constructor, so the sample config is checked against the
        // config as it stands when the manager is created.
        logInitialization();
        generateExampleConfig();
    }
    
    private void logInitialization() {
        LOGGER.info("CustomDropManager initialized");
        LOGGER.info("MMOItems support: " + (compatibility.isMMOItemsEnabled() ? "Enabled" : "Disabled"));
        LOGGER.info("MythicMobs support: " + (compatibility.isMythicMobsEnabled() ? "Enabled" : "Disabled"));
    }
    
    private void generateExampleConfig() {
        // Nothing is saved to disk; the sample text is only logged, and only when the custom_drops
        // key is absent.
        if (!plugin.getConfig().contains("custom_drops")) {
            LOGGER.info("Creating example custom drops configuration...");
            String exampleConfig = generateConfigExample();
            LOGGER.info("Add the following configuration to your config.yml:\n\n" + exampleConfig);
        }
    }
    
    /**
     * The keys in this sample follow the layout that getPossibleDrops and parseDropForDisplay
     * read: custom_drops.<animal key>.kill_drops or resource_drops, then one section per drop
     * entry.
     */
    private String generateConfigExample() {
        StringBuilder example = new StringBuilder();
        example.append("# ========== CUSTOM DROPS CONFIGURATION ==========\n");
        example.append("custom_drops:\n");
        example.append("  # Example for cow\n");
        example.append("  cow:\n");
        example.append("    kill_drops:\n");
        example.append("      # MMOItems drop\n");
        example.append("      rare_meat:\n");
        example.append("        type: mmoitems\n");
        example.append("        mmo_type: CONSUMABLE  # MMOItems type (SWORD, CONSUMABLE, etc.)\n");
        example.append("        mmo_id: GOLDEN_BEEF   # Item ID in MMOItems\n");
        example.append("        chance: 25.0          # Drop chance in percent\n");
        example.append("        amount: 1             # Quantity\n");
        example.append("      # Vanilla Minecraft item\n");
        example.append("      leather_bonus:\n");
        example.append("        type: vanilla\n");
        example.append("        material: LEATHER\n");
        example.append("        chance: 50.0\n");
        example.append("        amount: 2\n");
        example.append("        display_name: '&6Quality leather'\n");
        example.append("        lore:\n");
        example.append("          - '&7Obtained from a happy cow'\n");
        example.append("          - '&eRare material'\n");
        example.append("    resource_drops:\n");
        example.append("      # Drops for milking or other actions\n");
        example.append("      special_milk:\n");
        example.append("        type: mmoitems\n");
        example.append("        mmo_type: CONSUMABLE\n");
        example.append("        mmo_id: SUPER_MILK\n");
        example.append("        chance: 15.0\n");
        example.append("        amount: 1\n");
        example.append("\n");
        example.append("  # Example for pig\n");
        example.append("  pig:\n");
        example.append("    kill_drops:\n");
        example.append("      golden_pork:\n");
        example.append("        type: mmoitems\n");
        example.append("        mmo_type: CONSUMABLE\n");
        example.append("        mmo_id: GOLDEN_PORK\n");
        example.append("        chance: 20.0\n");
        example.append("        amount: 1\n");
        example.append("\n");
        example.append("# For MythicMobs use mob ID instead of Bukkit type\n");
        example.append("# Example:\n");
        example.append("  # special_cow:  # Your MythicMob ID\n");
        example.append("  #   kill_drops:\n");
        example.append("  #     mythic_beef:\n");
        example.append("  #       type: mmoitems\n");
        example.append("  #       mmo_type: CONSUMABLE\n");
        example.append("  #       mmo_id: MYTHIC_BEEF\n");
        example.append("  #       chance: 100.0\n");
        example.append("  #       amount: 3\n");
        
        return example.toString();
    }
    
    /**
     * The compatibility object decides which drop, if any, comes back; this method only adds debug
     * and success logging around that choice.
     */
    public ItemStack getCustomDrop(Animals animal, boolean isKillDrop) {
        if (compatibility == null) {
            return null;
        }
        
        try {
            ItemStack drop = compatibility.getCustomDrop(animal, isKillDrop);
            if (drop == null) {
                return null;
            }
            
            String animalType = getAnimalDisplayType(animal);
            String dropType = isKillDrop ? "kill" : "resource";
            
            // The debug flag is read from the config on every call rather than cached.
            if (plugin.getConfig().getBoolean("debug", false)) {
                LOGGER.info("[DEBUG] Custom drop for " + animalType + " (" + dropType + "): " + 
                          drop.getType() + " x" + drop.getAmount());
            }
            
            // Uses the isMMOItemsDrop heuristic, so this message depends on the item's name and
            // lore, not on where the item came from.
            if (isMMOItemsDrop(drop)) {
                LOGGER.info("Successful MMOItems drop! Animal: " + animalType + 
                          ", Item: " + getItemDisplayName(drop));
            }
            
            return drop;
            
        } catch (Exception e) {
            LOGGER.severe("Error getting custom drop: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    public boolean hasCustomDrops(Animals animal, boolean isKillDrop) {
        // A null compatibility object counts as no custom drops.
        return compatibility != null && compatibility.hasCustomDrops(animal, isKillDrop);
    }
    
    /**
     * Builds one preview item per configured entry; for example, a cow with kill drops reads
     * custom_drops.cow.kill_drops, and a missing section gives an empty list.
     */
    public List<ItemStack> getPossibleDrops(Animals animal, boolean isKillDrop) {
        List<ItemStack> drops = new ArrayList<>();
        
        String animalKey = getAnimalConfigKey(animal);
        String dropType = isKillDrop ? "kill_drops" : "resource_drops";
        
        ConfigurationSection dropsSection = plugin.getConfig()
            .getConfigurationSection("custom_drops." + animalKey + "." + dropType);
        
        if (dropsSection == null) {
            return drops;
        }
        
        // getKeys(false) returns only direct children, and entries that are plain values rather
        // than sections are skipped.
        for (String dropKey : dropsSection.getKeys(false)) {
            ConfigurationSection dropConfig = dropsSection.getConfigurationSection(dropKey);
            if (dropConfig != null) {
                ItemStack item = parseDropForDisplay(dropConfig);
                if (item != null) {
                    drops.add(item);
                }
            }
        }
        
        return drops;
    }
    
    private ItemStack parseDropForDisplay(ConfigurationSection config) {
        // The type is lowercased, so "MMOItems" and "mmoitem" both reach the MMOItems branch. A
        // missing type counts as vanilla.
        String type = config.getString("type", "vanilla").toLowerCase();
        int amount = config.getInt("amount", 1);
        // The chance is not rolled here; it is only written into the lore as a display value.
        double chance = config.getDouble("chance", 100.0);
        
        ItemStack item = null;
        
        if ("mmoitems".equals(type) || "mmoitem".equals(type)) {
            String mmoType = config.getString("mmo_type", "");
            String mmoId = config.getString("mmo_id", "");
            
            // Both IDs must be non-empty and MMOItems must be enabled; otherwise item stays null
            // and getPossibleDrops leaves the entry out.
            if (!mmoType.isEmpty() && !mmoId.isEmpty() && compatibility.isMMOItemsEnabled()) {
                item = compatibility.createMMOItem(mmoType, mmoId, amount);
            }
        } else if ("vanilla".equals(type)) {
            String material = config.getString("material", "STONE");
            try {
                // valueOf needs the exact enum name, hence toUpperCase: "leather" becomes LEATHER,
                // while an unknown name throws and the entry is dropped with a warning.
                Material mat = Material.valueOf(material.toUpperCase());
                item = new ItemStack(mat, amount);
            } catch (IllegalArgumentException e) {
                LOGGER.warning("Invalid material: " + material);
                return null;
            }
        }
        
        // Any type other than the two handled above also leaves item null, so it gets no lore and
        // is skipped.
        if (item != null) {
            addChanceToLore(item, chance);
        }
        
        return item;
    }
    
    /**
     * Adds a blank separator line and then the chance with one decimal place; a chance of 25 shows
     * as "Drop chance: 25.0%".
     */
    private void addChanceToLore(ItemStack item, double chance) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.getLore();
            if (lore == null) {
                lore = new ArrayList<>();
            }
            
            lore.add("");
            lore.add("§7Drop chance: §e" + String.format("%.1f", chance) + "%");
            meta.setLore(lore);
            // Item meta must be written back with setItemMeta for the new lore to show on the
            // stack.
            item.setItemMeta(meta);
        }
    }
    
    /**
     * Picks at most one entry, chosen uniformly, whenever maxDrops is positive; a list of three
     * with maxDrops 5 still yields one item.
     */
    public List<ItemStack> getDropsFromList(List<ItemStack> possibleDrops, int maxDrops) {
        List<ItemStack> result = new ArrayList<>();
        
        if (possibleDrops.isEmpty() || maxDrops <= 0) {
            return result;
        }
        
        if (!possibleDrops.isEmpty()) {
            ItemStack randomDrop = possibleDrops.get(random.nextInt(possibleDrops.size()));
            if (randomDrop != null) {
                // Returns a clone so the caller can change the amount or meta without touching the
                // shared preview item.
                result.add(randomDrop.clone());
            }
        }
        
        return result;
    }
    
    /**
     * A MythicMob uses its lowercased mob type as the config key; any other animal uses its
     * lowercased entity type, so COW becomes "cow".
     */
    private String getAnimalConfigKey(Animals animal) {
        if (compatibility.isMythicMobsEnabled() && compatibility.isMythicMob(animal)) {
            String mythicType = compatibility.getMythicMobType(animal);
            if (mythicType != null) {
                return mythicType.toLowerCase();
            }
        }
        return animal.getType().name().toLowerCase();
    }
    
    /**
     * Unlike the config key, a MythicMob's display name is returned without lowercasing.
     */
    private String getAnimalDisplayType(Animals animal) {
        if (compatibility.isMythicMobsEnabled() && compatibility.isMythicMob(animal)) {
            String mythicName = compatibility.getMythicMobDisplayName(animal);
            if (mythicName != null) {
                return mythicName;
            }
        }
        return animal.getType().name().toLowerCase();
    }
    
    /**
     * Counts an item as MMOItems only when support is on and the item has a display name
     * containing a section-sign color code and also has lore.
     */
    private boolean isMMOItemsDrop(ItemStack item) {
        if (!compatibility.isMMOItemsEnabled() || item == null || !item.hasItemMeta()) {
            return false;
        }
        
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) {
            String displayName = meta.getDisplayName();
            return displayName.contains("§") && meta.hasLore();
        }
        return false;
    }
    
    /**
     * Falls back to the material enum name when there is no custom display name.
     */
    private String getItemDisplayName(ItemStack item) {
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        }
        return item.getType().name();
    }
    
    /**
     * Returns one of three texts: not configured, configured but nothing parsed, or counts per
     * kind plus a total.
     */
    public String getDropInfo(Animals animal, boolean isKillDrop) {
        StringBuilder info = new StringBuilder();
        
        if (!hasCustomDrops(animal, isKillDrop)) {
            info.append("§7Custom drops not configured");
            return info.toString();
        }
        
        List<ItemStack> possibleDrops = getPossibleDrops(animal, isKillDrop);
        
        if (possibleDrops.isEmpty()) {
            // Reached when the section exists but every entry was skipped while parsing.
            info.append("§7Drops configured but unavailable");
            return info.toString();
        }
        
        info.append("§aAvailable custom drops:\n");
        
        int mmoItemsCount = 0;
        int vanillaCount = 0;
        
        // Vanilla previews from parseDropForDisplay get lore but no display name, so they always
        // land in the vanilla count here.
        for (ItemStack drop : possibleDrops) {
            if (isMMOItemsDrop(drop)) {
                mmoItemsCount++;
            } else {
                vanillaCount++;
            }
        }
        
        if (mmoItemsCount > 0) {
            info.append("§6MMOItems items: §e").append(mmoItemsCount).append("\n");
        }
        if (vanillaCount > 0) {
            info.append("§7Vanilla items: §e").append(vanillaCount).append("\n");
        }
        
        info.append("§7Total: §e").append(possibleDrops.size()).append(" §7drop types");
        
        return info.toString();
    }
    
    public ItemStack giveMMOItem(String type, String id, int amount) {
        // Returns null when MMOItems support is off, without calling the compatibility object.
        if (!compatibility.isMMOItemsEnabled()) {
            return null;
        }
        return compatibility.createMMOItem(type, id, amount);
    }
    
    public boolean isMMOItemsSupportEnabled() {
        return compatibility.isMMOItemsEnabled();
    }
    
    public boolean isMythicMobsSupportEnabled() {
        return compatibility.isMythicMobsEnabled();
    }
}
