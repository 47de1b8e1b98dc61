package evnorio.evnorio;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.mobs.ActiveMob;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import net.Indyuce.mmoitems.MMOItems;
import net.Indyuce.mmoitems.api.Type;
import net.Indyuce.mmoitems.api.item.mmoitem.MMOItem;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginCompatibility {
    private static final Logger LOGGER = Logger.getLogger("EvnoRio.Compatibility");

    private final JavaPlugin plugin;
    private final Random random = new Random();

    private boolean isMythicMobsEnabled = false;
    private MythicBukkit mythicBukkit = null;

    private boolean isMMOItemsEnabled = false;
    private MMOItems mmoItems = null;

    public PluginCompatibility(JavaPlugin plugin) {
        this.plugin = plugin;
        initializeCompatibility();
    }

    /**
     * Initialise les dépendances et crée la config d'exemple
     */
    private void initializeCompatibility() {
        initializeMythicMobs();
        initializeMMOItems();
        createExampleConfig();
    }

    /**
     * Tente de se connecter à MythicMobs via son API
     */
    private void initializeMythicMobs() {
        Plugin mythicPlugin = Bukkit.getPluginManager().getPlugin("MythicMobs");

        // If MythicMobs is missing or disabled, every MythicMobs query in this class returns false
        // or null without calling its API.
        if (mythicPlugin == null || !mythicPlugin.isEnabled()) {
            LOGGER.info("MythicMobs not found");
            return;
        }

        try {
            // Integration is enabled only if the API instance is non-null. Any exception during
            // the lookup leaves it disabled.
            mythicBukkit = MythicBukkit.inst();
            if (mythicBukkit != null) {
                isMythicMobsEnabled = true;
            }
        } catch (Exception e) {
            LOGGER.warning("Error connecting to MythicMobs: " + e.getMessage());
            isMythicMobsEnabled = false;
        }
    }

    /**
     * Tente de se connecter à MMOItems via son API
     * Vérifie la version et initialise l'accès aux items
     */
    private void initializeMMOItems() {
        Plugin mmoPlugin = Bukkit.getPluginManager().getPlugin("MMOItems");
        if (mmoPlugin == null || !mmoPlugin.isEnabled()) {
            return;
        }

        try {
            // Tentative de connexion à MMOItems
            Class.forName("net.Indyuce.mmoitems.MMOItems");
            Class.forName("net.Indyuce.mmoitems.api.Type");
            Class.forName("net.Indyuce.mmoitems.api.item.mmoitem.MMOItem");

            mmoItems = MMOItems.plugin;
            // Integration requires both the plugin instance and its item manager to be non-null.
            if (mmoItems != null && mmoItems.getItems() != null) {
                isMMOItemsEnabled = true;
                // Liste les types d'items disponibles en debug
                if (plugin.getConfig().getBoolean("debug", false)) {
                    mmoItems.getTypes().getAll().forEach(type -> {
                        LOGGER.info("Available MMO item types: " + type.getId());
                    });
                }
            } else {
                LOGGER.warning("MMOItems found, but API unavailable");
            }
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            LOGGER.warning("MMOItems found, but version incompatible: " + e.getMessage());
            isMMOItemsEnabled = false;
        } catch (Exception e) {
            LOGGER.severe("Error initializing MMOItems: " + e.getMessage());
            isMMOItemsEnabled = false;
        }
    }

    /**
     * Crée une configuration d'exemple dans config.yml pour démontrer les drops personnalisés
     */
    private void createExampleConfig() {
        // The example is written only when custom_drops is absent entirely, so existing drop
        // configs are never overwritten. It is set in memory only and is not saved here. It sits
        // under "example", which no animal key matches, so no animal drops it.
        if (!plugin.getConfig().contains("custom_drops")) {
            plugin.getLogger().info("Creating example config for MMOItems drops...");

            // Exemples optionnels à rajouter dans config.yml
            plugin.getConfig().set("custom_drops.example_info", "Copy and adapt examples below to your config.yml");

            plugin.getConfig().set("custom_drops.example.cow.kill_drops.rare_meat.type", "mmoitems");
            plugin.getConfig().set("custom_drops.example.cow.kill_drops.rare_meat.mmo_type", "CONSUMABLE");
            plugin.getConfig().set("custom_drops.example.cow.kill_drops.rare_meat.mmo_id", "GOLDEN_BEEF");
            // The chance is a percentage from 0 to 100, compared against a roll in
            // selectRandomDrop. A value of 15.0 means roughly a 15% chance.
            plugin.getConfig().set("custom_drops.example.cow.kill_drops.rare_meat.chance", 15.0);
            plugin.getConfig().set("custom_drops.example.cow.kill_drops.rare_meat.amount", 1);
        }
    }


    // ========== MYTHICMOBS ==========

    /**
     * Vérifie si une entité est un MythicMob
     */
    public boolean isMythicMob(Entity entity) {
        if (!isMythicMobsEnabled || mythicBukkit == null) {
            return false;
        }

        // MythicMobs queries are made only for living entities. For any other entity these methods
        // return false or null.
        if (!(entity instanceof LivingEntity)) {
            return false;
        }

        try {
            return mythicBukkit.getMobManager().isActiveMob(entity.getUniqueId());
        } catch (Exception e) {
            logDebug("Error checking MythicMob: " + e.getMessage());
            return false;
        }
    }

    /**
     * Récupère le type interne d'un MythicMob
     */
    public String getMythicMobType(Entity entity) {
        if (!isMythicMobsEnabled || mythicBukkit == null) {
            return null;
        }

        if (!(entity instanceof LivingEntity)) {
            return null;
        }

        try {
            ActiveMob activeMob = mythicBukkit.getMobManager().getMythicMobInstance((LivingEntity) entity);
            return activeMob != null ? activeMob.getMobType() : null;
        } catch (Exception e) {
            logDebug("Error getting MythicMob type: " + e.getMessage());
            return null;
        }
    }

    /**
     * Récupère le nom d'affichage d'un MythicMob depuis la config
     * Utilise en priorité le display_name de la config EvnoRio
     */
    public String getMythicMobDisplayName(Entity entity) {
        String mythicType = getMythicMobType(entity);
        if (mythicType != null) {
            // Display names are looked up under animals.<type in lower case>.display_name. A
            // missing or empty name falls back to the raw MythicMob type.
            String configName = plugin.getConfig().getString("animals." + mythicType.toLowerCase() + ".display_name");
            if (configName != null && !configName.isEmpty()) {
                return configName;
            }
            return mythicType;
        }
        return null;
    }

    // ========== MMOITEMS ==========

    /**
     * Crée un MMOItem à partir de son type et ID
     * @param typeStr Type d'item (ex: "CONSUMABLE", "WEAPON", "TOOL", etc.)
     * @param id ID interne de l'item (ex: "FRAGILE_SWORD")
     * @param amount Quantité à créer
     * @return ItemStack de l'item MMOItems ou null si introuvable
     */
    public ItemStack createMMOItem(String typeStr, String id, int amount) {
        if (!isMMOItemsEnabled || mmoItems == null) {
            LOGGER.warning("MMOItems unavailable for creating item " + typeStr + ":" + id);
            return null;
        }

        try {
            // Récupère le Type depuis l'ID
            Type type = mmoItems.getTypes().get(typeStr.toUpperCase());
            if (type == null) {
                LOGGER.warning("Unknown MMOItems type: " + typeStr);
                logAvailableTypes();
                return null;
            }

            // Récupère le MMOItem
            MMOItem mmoItem = mmoItems.getItems().getMMOItem(type, id);
            if (mmoItem == null) {
                LOGGER.warning("MMOItems item not found: " + typeStr + ":" + id);
                logAvailableItems(type);
                return null;
            }

            // Construit et retourne l'ItemStack
            ItemStack itemStack = mmoItem.newBuilder().build();
            // A null or AIR result from the builder is treated as a failure, and the method then
            // returns null.
            if (itemStack != null && itemStack.getType() != Material.AIR) {
                // The amount is not range-checked here. It is passed straight to setAmount.
                itemStack.setAmount(amount);
                logDebug("Created MMOItems: " + typeStr + ":" + id + " x" + amount);
                return itemStack;
            } else {
                LOGGER.warning("Failed to create ItemStack for " + typeStr + ":" + id);
            }
        } catch (Exception e) {
            LOGGER.severe("Error creating MMOItems " + typeStr + ":" + id + ": " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Vérifie si un MMOItem existe dans la base de données
     * @param typeStr Type d'item
     * @param id ID de l'item
     * @return true si l'item existe
     */
    public boolean mmoItemExists(String typeStr, String id) {
        if (!isMMOItemsEnabled || mmoItems == null) {
            return false;
        }

        try {
            Type type = mmoItems.getTypes().get(typeStr.toUpperCase());
            if (type == null) {
                return false;
            }

            return mmoItems.getItems().getMMOItem(type, id) != null;
        } catch (Exception e) {
            return false;
        }
    }

    // ========== DROPS PERSONNALISÉS ==========

    /**
     * Structure interne pour stocker les informations de drop
     */
    private static class DropInfo {
        final ItemStack item;
        final double chance;

        DropInfo(ItemStack item, double chance) {
            this.item = item;
            this.chance = chance;
        }
    }

    /**
     * Sélectionne un drop aléatoire selon les chances configurées
     * Chaque drop est testé indépendamment (0-100%), le premier qui passe est retourné
     * Les drops plus haut dans la liste ont priorité
     *
     * @param animal L'animal source du drop
     * @param isKillDrop true pour kill_drops, false pour resource_drops
     * @return ItemStack du drop sélectionné ou null
     */
    public ItemStack getCustomDrop(Animals animal, boolean isKillDrop) {
        // The lookup key is the lower-cased MythicMob type when the animal is an active MythicMob.
        // Otherwise it is the lower-cased EntityType name, such as "cow" for COW.
        String animalKey = getAnimalConfigKey(animal);
        String dropType = isKillDrop ? "kill_drops" : "resource_drops";

        ConfigurationSection dropsSection = plugin.getConfig()
                .getConfigurationSection("custom_drops." + animalKey + "." + dropType);

        if (dropsSection == null) {
            return null;
        }

        // Collecte tous les drops possibles
        List<DropInfo> possibleDrops = new ArrayList<>();

        // The order of getKeys(false) sets the drop priority that selectRandomDrop depends on.
        // Reordering the keys in config.yml changes which drops are favoured.
        for (String dropKey : dropsSection.getKeys(false)) {
            ConfigurationSection dropConfig = dropsSection.getConfigurationSection(dropKey);
            // A key that holds a plain value rather than a section, such as
            // custom_drops.cow.example_info, is skipped and does not count as a drop.
            if (dropConfig == null) continue;

            DropInfo dropInfo = parseDropConfig(dropConfig, dropKey);
            if (dropInfo != null) {
                possibleDrops.add(dropInfo);
            }
        }

        // Sélection aléatoire
        return selectRandomDrop(possibleDrops);
    }

    /**
     * Parse la configuration d'un drop unique
     * @param config Section de config du drop
     * @param dropKey Clé du drop (pour logs)
     * @return DropInfo ou null si invalide
     */
    private DropInfo parseDropConfig(ConfigurationSection config, String dropKey) {
        // If no type is set, the drop is treated as vanilla. A missing chance defaults to 100, so
        // the drop always passes its roll. A missing amount defaults to 1.
        String type = config.getString("type", "vanilla").toLowerCase();
        double chance = config.getDouble("chance", 100.0);
        int amount = config.getInt("amount", 1);

        ItemStack item = null;

        switch (type) {
            case "vanilla":
                // If no material is set, the drop falls back to STONE rather than being rejected.
                String material = config.getString("material", "STONE");
                try {
                    // Material.valueOf throws IllegalArgumentException for an unknown name. The
                    // catch below turns that into a warning and skips the drop.
                    Material mat = Material.valueOf(material.toUpperCase());
                    item = new ItemStack(mat, amount);

                    // Applique display_name et lore si présents
                    String displayName = config.getString("display_name");
                    List<String> lore = config.getStringList("lore");

                    // Item meta is only fetched and written back when there is a name or some lore
                    // to apply. Lore that is absent comes back as an empty list, not null.
                    if (displayName != null || !lore.isEmpty()) {
                        ItemMeta meta = item.getItemMeta();
                        if (meta != null) {
                            if (displayName != null) {
                                meta.setDisplayName(colorize(displayName));
                            }
                            if (!lore.isEmpty()) {
                                List<String> coloredLore = new ArrayList<>();
                                lore.forEach(line -> coloredLore.add(colorize(line)));
                                meta.setLore(coloredLore);
                            }
                            item.setItemMeta(meta);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    LOGGER.warning("Invalid material in config: " + material + " (drop: " + dropKey + ")");
                    return null;
                }
                break;

            case "mmoitems":
            // Both "mmoitems" and "mmoitem" are accepted as the same type.
            case "mmoitem":
                if (!isMMOItemsEnabled) {
                    LOGGER.warning("MMOItems drop configured but plugin unavailable: " + dropKey);
                    return null;
                }

                String mmoType = config.getString("mmo_type", "");
                String mmoId = config.getString("mmo_id", "");

                // Both mmo_type and mmo_id are required. Their empty-string defaults mark them as
                // missing.
                if (mmoType.isEmpty() || mmoId.isEmpty()) {
                    LOGGER.warning("Invalid MMOItems drop config: " + dropKey + " (need mmo_type and mmo_id)");
                    return null;
                }

                // The MMOItem is built here, once for each getCustomDrop call, and reused when it
                // is selected.
                item = createMMOItem(mmoType, mmoId, amount);
                if (item == null) {
                    LOGGER.warning("Failed to create MMOItems: " + mmoType + ":" + mmoId);
                    return null;
                }
                break;

            default:
                LOGGER.warning("Unknown drop type: " + type + " (drop: " + dropKey + ")");
                return null;
        }

        if (item != null) {
            logDebug("Loaded drop: " + dropKey + " (" + type + ") with chance " + chance + "%");
            return new DropInfo(item, chance);
        }

        return null;
    }

    /**
     * Sélectionne un drop aléatoire selon les chances configurées
     * Chaque drop est testé indépendamment (0-100%), le premier qui passe est retourné
     * Les drops plus haut dans la liste ont priorité
     *
     * @param drops Liste des drops possibles
     * @return ItemStack du drop sélectionné ou null
     */
    private ItemStack selectRandomDrop(List<DropInfo> drops) {
        if (drops.isEmpty()) {
            return null;
        }

        // Teste chaque drop par ordre de priorité (haut → bas)
        for (DropInfo drop : drops) {
            // Each drop gets its own independent roll, so the first matching entry wins and later
            // entries can never take priority. For example, with chances 50 and 50, the first drop
            // is chosen about 50% of the time and the second only about 25%.
            double roll = ThreadLocalRandom.current().nextDouble(0, 100);
            // The roll is strictly less than the chance and lies in [0, 100). A chance of 100 or
            // more always passes, and a chance of 0 or below never does.
            if (roll < drop.chance) {
                logDebug("Drop selected: " + drop.item.getType() +
                        " (chance: " + drop.chance + "%, rolled: " +
                        String.format("%.1f", roll) + "%)");
                // The cached item is cloned before it is returned. Without the clone, every caller
                // would share and could change the same ItemStack built while parsing.
                return drop.item.clone();
            }
        }

        // Aucun drop sélectionné
        logDebug("No drop selected from " + drops.size() + " possible");
        return null;
    }

    /**
     * Récupère la clé de configuration pour un animal
     * Gère MythicMobs : utilise le type MythicMob au lieu du type EntityType
     */
    private String getAnimalConfigKey(Animals animal) {
        // The MythicMob type takes precedence over the vanilla entity type. A mob without a
        // resolvable type falls back to the EntityType name.
        if (isMythicMob(animal)) {
            String mythicType = getMythicMobType(animal);
            if (mythicType != null) {
                return mythicType.toLowerCase();
            }
        }

        return animal.getType().name().toLowerCase();
    }

    /**
     * Vérifie si un animal a des drops personnalisés
     */
    public boolean hasCustomDrops(Animals animal, boolean isKillDrop) {
        String animalKey = getAnimalConfigKey(animal);
        String dropType = isKillDrop ? "kill_drops" : "resource_drops";

        // This only checks whether the section exists. It can return true even when every entry in
        // it fails to parse and getCustomDrop yields null.
        return plugin.getConfig()
                .getConfigurationSection("custom_drops." + animalKey + "." + dropType) != null;
    }

    // ========== UTILITAIRES ==========

    /**
     * Convertit les codes couleur & en § pour Minecraft
     */
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Affiche les types MMOItems disponibles dans la console
     */
    private void logAvailableTypes() {
        if (isMMOItemsEnabled && mmoItems != null) {
            mmoItems.getTypes().getAll().forEach(type -> {
                LOGGER.info("- " + type.getId());
            });
        }
    }

    /**
     * Point d'extension pour lister les items d'un type en erreur (n'affiche rien pour l'instant)
     */
    private void logAvailableItems(Type type) {
        if (!isMMOItemsEnabled || mmoItems == null) return;
    }

    /**
     * Vérifie si une entité est supportée (animal vanilla ou MythicMob)
     */
    public boolean isSupportedEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        // A vanilla animal is supported only if it has an animals.<type> entry in the config. A
        // non-animal entity is supported if it is an active MythicMob, whatever the config says.
        if (entity instanceof Animals) {
            String animalType = entity.getType().name().toLowerCase();
            return plugin.getConfig().contains("animals." + animalType);
        }

        if (isMythicMobsEnabled && mythicBukkit != null) {
            try {
                return mythicBukkit.getMobManager().isActiveMob(entity.getUniqueId());
            } catch (Exception e) {
                logDebug("Error checking MythicMob: " + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Obtient le nom d'affichage d'une entité
     */
    public String getEntityDisplayName(Entity entity) {
        if (entity == null) {
            return "Unknown";
        }

        // The MythicMob name is tried first. If it fails or the entity is not a MythicMob, the
        // vanilla animal name is used, and for any other entity the lower-cased type name.
        if (isMythicMobsEnabled && mythicBukkit != null && entity instanceof LivingEntity) {
            try {
                ActiveMob activeMob = mythicBukkit.getMobManager().getMythicMobInstance((LivingEntity) entity);
                if (activeMob != null) {
                    String configName = plugin.getConfig().getString("animals." + activeMob.getMobType().toLowerCase() + ".display_name");
                    if (configName != null && !configName.isEmpty()) {
                        // Config names are colour-translated, while fallback names are returned as
                        // they are.
                        return colorize(configName);
                    }
                    return activeMob.getMobType();
                }
            } catch (Exception e) {
                logDebug("Error getting MythicMob display name: " + e.getMessage());
            }
        }

        if (entity instanceof Animals) {
            String animalType = entity.getType().name().toLowerCase();
            String configName = plugin.getConfig().getString("animals." + animalType + ".display_name");
            if (configName != null && !configName.isEmpty()) {
                return colorize(configName);
            }
            return animalType;
        }

        return entity.getType().name().toLowerCase();
    }

    /**
     * Vérifie si un item est valide pour nourrir un animal
     * Supporte Materials vanilla ET MMOItems via notation "mmoitems:type:id"
     *
     * @param item L'item à vérifier
     * @param feedItems Liste des items de nourriture autorisés
     * @return true si l'item peut nourrir l'animal
     */
    public boolean isValidFeedItem(ItemStack item, List<String> feedItems) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }

        if (feedItems == null || feedItems.isEmpty()) {
            return false;
        }

        // 1. Vérifie d'abord les Materials vanilla (rapide)
        String itemMaterial = item.getType().name().toUpperCase();
        // Vanilla entries must be upper-case Material names to match, because the comparison is
        // exact against getType().name().
        if (feedItems.contains(itemMaterial)) {
            return true;
        }

        // 2. Vérifie les MMOItems si le plugin est actif
        if (isMMOItemsEnabled && mmoItems != null) {
            try {
                // Parcourt la liste pour trouver des entrées "mmoitems:type:id"
                for (String feedItem : feedItems) {
                    // An MMOItems entry must have exactly the form "mmoitems:TYPE:ID" in lower
                    // case. Entries with a different number of colon-separated parts are skipped.
                    if (feedItem.startsWith("mmoitems:")) {
                        String[] parts = feedItem.split(":");
                        // Only exactly three parts are accepted, so an ID that contains ":" can
                        // never match.
                        if (parts.length != 3) continue;

                        String mmoType = parts[1].toUpperCase();
                        String mmoId = parts[2];

                        // Récupère l'item de la config
                        MMOItem configMMOItem = mmoItems.getItems()
                                .getMMOItem(mmoItems.getTypes().get(mmoType), mmoId);
                        if (configMMOItem == null) continue;

                        // Compare l'item construit avec celui du joueur
                        ItemStack configItemStack = configMMOItem.newBuilder().build();
                        // isSimilar compares the item's meta and ignores the stack size, so a
                        // stack of any amount matches a freshly built single item.
                        if (configItemStack != null && configItemStack.isSimilar(item)) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                logDebug("Error checking MMOItems feed item: " + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Point d'entrée des logs de debug (aucune sortie pour l'instant)
     */
    private void logDebug(String message) {
        // The debug flag is read on every call.
        if (plugin.getConfig().getBoolean("debug", false)) {
        }
    }

    // ========== GETTERS ==========

    public boolean isMythicMobsEnabled() {
        return isMythicMobsEnabled;
    }

    public boolean isMMOItemsEnabled() {
        return isMMOItemsEnabled;
    }
}
