/*
 * Keeps a persistent record of hunger, level, feed count, bond, stored resources, custom name and
 * name colour for each supported animal. The record is keyed by entity UUID in animalDataCache and
 * mirrored into the data.yml tree held by dataBase. Right-clicks feed an animal, open chest menus
 * or start riding; a chat reply finishes a rename; a lethal player hit becomes a plugin-managed
 * kill; and repeating tasks lower hunger, decay bond and write data to disk. The main menu, its
 * second page and the home menu are told apart by inventory title, and player metadata set on the
 * last click or menu open tells which animal a click refers to. Enabling loads config, messages,
 * data.yml and config values before the helper components, the cache and the listeners, and
 * reloading cancels and restarts every scheduled task around a full save.
 */
package evnorio.evnorio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Plugin entry point and its own event listener, so every handler below is registered by the
 * single registerEvents call in onEnable; the chat handler is the only one that moves work onto
 * the main thread with runTask before touching animal data.
 */
public class EvnoRio extends JavaPlugin implements Listener {
    
    // === SECOND PAGE GUI SYSTEM ===
    private boolean guiSecondPageEnabled;
    /**
     * One slot map per layout, keyed by back_button, animal_home, detailed_info and bond_bonuses;
     * getSecondPageSlots picks the map, and a missing key is read as slot -1, which
     * populateSecondPageGUI skips.
     */
    private Map<String, Integer> secondPageSlotsSmall, secondPageSlotsMedium, secondPageSlotsLarge;
    /**
     * Rebuilt on every loadConfigValues call, and it holds at most the back_button and animal_home
     * entries, since those are the only keys read into it.
     */
    private Map<String, SecondPageItemConfig> secondPageItemConfigs; 

    /**
     * Immutable snapshot of one item under gui_second_page.items.<key>; the second-page builders
     * read its fields and fill in their own fallback material when the configured name does not
     * match.
     */
    private static class SecondPageItemConfig {
        final Material material;
        final int customModelData;
        final String display;
        final List<String> lore;
        final List<String> lorePremiumEnabled;
        final List<String> lorePremiumLocked;
        final boolean addGlowWhenPremium;
        final String loreResourceProduction;
        final String loreRareDrops;
        final String loreBonusResources;
        final String loreLocked;
        final int minBondToShow;

        SecondPageItemConfig(FileConfiguration config, String itemKey) {
            String path = "gui_second_page.items." + itemKey;
            
            // matchMaterial yields null for an unknown name, so each builder checks for null and
            // uses its own fallback (STONE, DIAMOND, REDSTONE_BLOCK or BOOK).
            this.material = Material.matchMaterial(config.getString(path + ".material", "STONE"));
            // Zero means no custom model data, and the builders only call setCustomModelData when
            // the value is nonzero.
            this.customModelData = config.getInt(path + ".customModelData", 0);
            // With no display entry the raw item key becomes the item name, e.g. "back_button".
            this.display = config.getString(path + ".display", itemKey);
            // getStringList returns an empty list for a missing path, so a missing lore entry just
            // gives the lore loops nothing to add.
            this.lore = config.getStringList(path + ".lore");
            this.lorePremiumEnabled = config.getStringList(path + ".lore_premium_enabled");
            this.lorePremiumLocked = config.getStringList(path + ".lore_premium_locked");
            // createAnimalHomeItem applies the glow only when this flag is set and the home
            // manager reports premium.
            this.addGlowWhenPremium = config.getBoolean(path + ".add_glow_when_premium", false);
            // These four single-line templates take a {threshold} token; loreLocked is shared by
            // all three bond tiers and gets a different threshold number for each.
            this.loreResourceProduction = config.getString(path + ".lore_resource_production", "");
            this.loreRareDrops = config.getString(path + ".lore_rare_drops", "");
            this.loreBonusResources = config.getString(path + ".lore_bonus_resources", "");
            this.loreLocked = config.getString(path + ".lore_locked", "");
            this.minBondToShow = config.getInt(path + ".min_bond_to_show", 0);
        }
    }
    
    // === TRANSLATIONS ===
    private FileConfiguration messages;
    
    // === LOGGING ===
    private static final Logger LOGGER = Logger.getLogger("EvnoRio");
    
    // === METADATA KEYS ===
    private static final String LAST_ANIMAL_META_KEY = "lastAnimal";
    /**
     * Present only while a rename is waiting for the player's chat reply; its value is the animal
     * being renamed.
     */
    private static final String RENAMING_ANIMAL_META_KEY = "renamingAnimal";
    
    // === CONSTANTS ===
    private static final int AUTO_SAVE_INTERVAL = 6000; // 5 minutes in ticks
    private static final int RENAME_TIMEOUT_TICKS = 600; // 30 seconds
    /**
     * Unlike NOTIFICATION_RADIUS, which notifyNearbyPlayers uses, this radius is not referenced in
     * the code shown.
     */
    private static final double NEARBY_ENTITY_RADIUS = 20.0;
    /**
     * Half-size of the box, in blocks on each axis, that notifyNearbyPlayers searches around a
     * dying animal.
     */
    private static final double NOTIFICATION_RADIUS = 10.0;
    /**
     * Compared against System.currentTimeMillis differences, so this is wall-clock time and does
     * not depend on server tick rate.
     */
    private static final long BREEDING_COOLDOWN = 300_000L; // 5 minutes in ms
    /**
     * Also the riding threshold. Levels only rise while below maxLevel, so this is reachable only
     * when max-level, or a configured default level, is at least 6.
     */
    private static final int MIN_BREEDING_LEVEL = 6;
    /**
     * Counted on the message after the chat handler trims it.
     */
    private static final int MAX_NAME_LENGTH = 20;
    /**
     * Fallback for entity_display.bar.length; buildHungerBar always draws exactly
     * entityDisplayBarLength cells.
     */
    private static final int HUNGER_BAR_LENGTH = 10;
    
    // === PREMIUM FEATURE FLAGS ===
    private static final boolean PREMIUM_ANIMAL_HOME_ENABLED = false;
    
    // === CACHED DATA STRUCTURES ===
    private final Map<UUID, AnimalData> animalDataCache = new ConcurrentHashMap<>();
    /**
     * Maps a sequential numeric id to the animal's UUID. Ids are handed out once an animal reaches
     * level 2, and getAnimalId finds an animal's id by scanning this map in reverse.
     */
    private final Map<Integer, UUID> animalIdMap = new ConcurrentHashMap<>();
    /**
     * Holds the time in milliseconds at which each animal last bred; canBreed and checkForBreeding
     * compare it with BREEDING_COOLDOWN.
     */
    private final Map<UUID, Long> breedingCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> breedingPairs = new ConcurrentHashMap<>();
    /**
     * Shared by the per-tick production roll, the bonus resource amount and the breeding XP
     * reward.
     */
    private final Random random = new Random();
    private FileConfiguration config;
    /**
     * Parsed data.yml: top-level keys are UUID strings plus nextAnimalId. Changes stay in memory
     * until saveAllAnimalData or saveDataBaseSilently writes the file.
     */
    private FileConfiguration dataBase;
    private File dataBaseFile;
    /**
     * Read from data.yml after loading and written back on each full save. It only increases, so
     * ids handed out during a run are not reused.
     */
    private int nextAnimalId;
    
    
    // === SYSTEM COMPONENTS ===
    private ColorSelectionGUI colorSelectionGUI;
    private AnimalRidingSystem animalRidingSystem;
    private PluginCompatibility compatibility;
    private AnimalDataManager animalDataManager;
    private CustomDropManager customDropManager;
    private EvnoRioCrutch crutch;
    private DropChanceHandler dropHandler;
    private AnimalHomeManager animalHomeManager;
    
    // === RESOURCE TRACKING ===
    private long lastResourceCheck = 0;
    /**
     * All of these counters are cleared together by resetResourceStats; handleResourceCheckCommand
     * reports ticks, animals processed, data saves and GUI opens.
     */
    private int totalTicksProcessed = 0;
    private int totalAnimalsProcessed = 0;
    private int totalDataSaves = 0;
    private int totalGUIOpens = 0;
    private int totalFeedingActions = 0;
    private int totalKillActions = 0;
    private int totalUpgradeActions = 0;
    private int totalCollectActions = 0;
    private int totalBondDecays = 0;
    private int totalAnimalDeaths = 0;
    private int totalAnimalBirths = 0;
    private int totalParticlesSpawned = 0;
    private int totalSoundsPlayed = 0;
    
    // === CONFIGURATION VALUES ===
    private int hungerDecreaseInterval;
    /**
     * Fallback food value for items with no configured value, also shown as {hunger_restore}.
     */
    private int hungerRestoreAmount;
    /**
     * Ceiling for maxHunger, which grows by 2 on each level-up or upgrade and is averaged for
     * babies.
     */
    private int maxHungerCap;
    private int maxLevel;
    /**
     * Level-up needs feedCount >= feedingsPerLevel * level; with the default 5 that is 5 feedings
     * at level 1 and 10 at level 2, with feedCount reset to 0 on each level-up.
     */
    private int feedingsPerLevel;
    private int upgradeCost;
    private boolean disableRiding;
    private boolean disableResourceCollection;
    /**
     * Read by getMessage, where the value "default" selects the language part of each player's
     * client locale.
     */
    private String language;
    private boolean enableParticles;
    private boolean debug;
    private Material feedItem;
    private Material upgradeItem;
    
    // === BOND SYSTEM ===
    private boolean bondDecayEnabled;
    private int bondDecayRate;
    private long bondDecayInterval;
    private int bondDecayStarving;
    private int bondUpgradeGain;
    private int bondFeedingGain;
    private int bondThresholdResource;
    private int bondThresholdRareDrops;
    private int bondThresholdBonusResources;
    
    // === VANILLA MILKING ===
    private boolean disableVanillaMilking;
    private boolean isMilkingEnabled;
    private Set<String> milkableAnimals;
    /**
     * Stored upper-cased so it can be matched directly against EntityType.name().
     */
    private Set<String> vanillaMilkableAnimals;
    private String milkingResultItem;
    private double milkingChance;
    private String milkingSuccessMessage;
    private String milkingNotMilkableMessage;
    /**
     * A percentage from 0 to 100 compared against a roll in [0, 100).
     */
    private double vanillaMilkingChance;
    private String vanillaMilkingFailureMsg;
    
    // === IGNORED ENTITIES ===
    private boolean ignoreEntitiesEnabled;
    /**
     * Upper-cased entity type names. isEntityTypeIgnored consults this set only while
     * ignoreEntitiesEnabled is true.
     */
    private Set<String> ignoredEntityTypes;
    
    // === KILL SETTINGS ===
    private int killRequiredLevel;
    /**
     * Upper-cased material name; an empty string means a lethal hit with anything in hand counts
     * as using the right tool.
     */
    private String killRequiredItem;
    
    // === ENTITY DISPLAY ===
    private boolean entityDisplayEnabled;
    private boolean entityDisplayShowLevel;
    private boolean entityDisplayShowBond;
    private boolean entityDisplayBarEnabled;
    /**
     * Template whose {name}, {level}, {bond} and {bar} tokens updateHungerDisplay fills; each part
     * brings its own leading space.
     */
    private String entityDisplayFormat;
    private int entityDisplayBarLength;
    private String entityDisplayBarHungerColor;
    private String entityDisplayBarFullColor;

    // === GUI SETTINGS ===
    private boolean guiAnimationsEnabled;
    private boolean guiOpenSoundEnabled;
    private boolean guiLevelUpEffectEnabled;
    private boolean guiBondParticlesEnabled;
    /**
     * Title templates with an {animal_name} token; isAnimalGUIClick recognises main-menu clicks by
     * one word taken from each.
     */
    private String guiTitleSmall;
    private String guiTitleMedium;
    private String guiTitleLarge;

    // === GUI ITEM CONFIGURATION ===
    private static class GUIItemConfig {
        final Material material;
        final String display;
        final List<String> lore;
        final int customModelData;
        final int positionSmall, positionMedium, positionLarge;

        GUIItemConfig(FileConfiguration config, String itemKey) {
            String path = "gui.items." + itemKey;
            this.material = Material.matchMaterial(config.getString(path + ".material", "STONE"));
            this.display = config.getString(path + ".display", itemKey);
            this.lore = config.getStringList(path + ".lore");
            this.customModelData = config.getInt(path + ".customModelData", 0);
            this.positionSmall = config.getInt(path + ".positions.small", -1);
            this.positionMedium = config.getInt(path + ".positions.medium", -1);
            this.positionLarge = config.getInt(path + ".positions.large", -1);
        }
    }

    /**
     * Filled only for the ten item keys that exist in config. Entries are visited in HashMap
     * order, so if two items share a slot, which one getActionForSlot returns is not defined by
     * config order.
     */
    private final Map<String, GUIItemConfig> guiItemConfigCache = new HashMap<>();
    
    /**
     * Slot lists for the decorative border of each layout; entries outside the inventory are
     * skipped when drawing.
     */
    private List<Integer> guiBorderSmall, guiBorderMedium, guiBorderLarge;
    
    /**
     * Colour-translated title; onInventoryClick and refreshGUI compare it with equals to recognise
     * the home menu.
     */
    private String animalHomeGUITitle; 
    
    private int resourceCheckInterval;
    
    // === ENUMS ===
    
    private enum GUIAction {
        FEED, KILL, UPGRADE, COLLECT, RENAME, INFO, NAME_COLOR, UNKNOWN, PAGE2
    }
    
    /**
     * Chosen by validateKillAttempt; getKillDrop maps SUCCESS to the full drop mode and the other
     * two to the reduced one, and sendKillMessage picks the message from it.
     */
    private enum KillResult {
        SUCCESS,        // Kill succeeded, full drop
        WRONG_TOOL,     // Killed without the required tool
        LEVEL_TOO_LOW   // Animal level is below the required kill level
    }
    
    // === LIFECYCLE METHODS ===
    
    @Override
    public void onEnable() {
        // Checked before anything else, so on this early return dataBase is still null, and
        // onDisable skips saving for that reason.
        if (!getServer().getPluginManager().isPluginEnabled("ProtocolLib")) {
            LOGGER.severe("ProtocolLib is not installed or enabled! EvnoRio requires ProtocolLib to function.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        if (!initializePlugin()) {
            LOGGER.severe("Failed to initialize EvnoRio plugin!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Created only here, after initialization, and handed the cache map instance so riding
        // reads the same records.
        if (animalRidingSystem == null) {
            animalRidingSystem = new AnimalRidingSystem(this, animalDataCache);
        }
        
        // initializePlugin has already set this on success, so this branch only guards against a
        // null manager.
        if (animalDataManager == null) {
            animalDataManager = new AnimalDataManager(this);
        }
        
        // Listeners are registered after every field they read is set, so no handler sees a null
        // compatibility helper or an empty settings set.
        getServer().getPluginManager().registerEvents(this, this);
        
        // The timers read hungerDecreaseInterval and the bond settings, so they must start after
        // loadConfigValues has run.
        startScheduledTasks();
        registerPlaceholderAPI();
        
        sendAdminPatreonMessage();
        
        LOGGER.info("EvnoRio plugin enabled successfully.");
    }
    
    @Override
    public void onDisable() {
        LOGGER.info("Shutting down EvnoRio...");
        
        // Shutdown saves through saveAllAnimalData, which also evicts entries for animals that are
        // not currently loaded. Nothing was loaded when onEnable stopped before setting up data.yml.
        if (dataBase != null) {
            saveAllAnimalData();
        }
        
        if (animalHomeManager != null) { 
            animalHomeManager.saveAllHomeData();
        }
        
        LOGGER.info("EvnoRio disabled.");
    }
    
    /**
     * Order matters: data.yml must be open before loadAllAnimalData, and compatibility and the
     * ignored-type set must exist before initializeExistingAnimals walks the worlds. Any exception
     * aborts with false, and onEnable then disables the plugin.
     */
    private boolean initializePlugin() {
        try {
            // Writes the bundled config.yml only when none exists, so existing settings are kept.
            saveDefaultConfig();
            this.config = getConfig();
            
            loadMessages(); 
            setupDataBase();
            loadConfigValues();
            
            this.animalDataManager = new AnimalDataManager(this);
            this.compatibility = new PluginCompatibility(this);
            this.customDropManager = new CustomDropManager(this, compatibility);
            this.animalHomeManager = new AnimalHomeManager(this);
            
            if (compatibility == null || animalDataManager == null || customDropManager == null) {
                LOGGER.severe("Failed to initialize critical components!");
                return false;
            }
            
            // Loaded before initializeExistingAnimals, so animals already present keep their saved
            // record instead of getting defaults.
            loadAllAnimalData();
            // A fresh or empty data.yml starts numbering at 0.
            this.nextAnimalId = dataBase.getInt("nextAnimalId", 0);
            
            // Failures here are logged and tolerated; the plugin enables without whichever helpers
            // threw, and the fields stay null.
            try {
                this.crutch = new EvnoRioCrutch(this);
                this.dropHandler = new DropChanceHandler(this);
                this.colorSelectionGUI = new ColorSelectionGUI(this);
            } catch (Exception e) {
                LOGGER.warning("Some helper components failed to initialize: " + e.getMessage());
            }
            
            // Needs the compatibility helper and the ignored-type set, both prepared above.
            initializeExistingAnimals();
            
            logDebug("Plugin initialized successfully");
            return true;
            
        } catch (Exception e) {
            LOGGER.severe("Critical error during plugin initialization: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Runs on enable and on every reload and overwrites each setting. Missing keys fall back to
     * the defaults given inline, so a partial config.yml still loads.
     */
    private void loadConfigValues() {
        hungerDecreaseInterval = config.getInt("hunger-decrease-interval", 6000);
        hungerRestoreAmount = config.getInt("hunger-restore-amount", 1);
        maxHungerCap = config.getInt("max-hunger-cap", 15);
        maxLevel = config.getInt("max-level", 5);
        feedingsPerLevel = config.getInt("feedings-per-level", 5);
        language = config.getString("language", "en");
        enableParticles = config.getBoolean("enable-particles", true);
        debug = config.getBoolean("debug", true);
        
        // getMaterialSafely upper-cases the name, so "wheat" and "WHEAT" both resolve, and an
        // unknown name logs a warning and uses WHEAT.
        feedItem = getMaterialSafely(config.getString("feed-item", "WHEAT"), Material.WHEAT);
        
        // Upgrade item and cost are read from the GUI section
        upgradeItem = getMaterialSafely(config.getString("gui.items.upgrade_action.item", "GOLDEN_CARROT"), Material.GOLDEN_CARROT);
        upgradeCost = config.getInt("gui.items.upgrade_action.cost", 3);
        
        disableRiding = config.getBoolean("disable-riding", false);
        disableResourceCollection = config.getBoolean("disable-resource-collection", false);
        
        bondDecayEnabled = config.getBoolean("bond.enable-decay", false);
        bondDecayRate = config.getInt("bond.decay-rate", 1);
        bondDecayInterval = config.getLong("bond.decay-interval", 12000L);
        bondDecayStarving = config.getInt("bond.starving-bond-loss", 2);
        bondUpgradeGain = config.getInt("bond.upgrade-bond-gain", 10);
        bondFeedingGain = config.getInt("bond.feeding-bond-gain", 5);
        bondThresholdResource = config.getInt("bond.thresholds.resource-production", 50);
        bondThresholdRareDrops = config.getInt("bond.thresholds.rare-drops", 75);
        bondThresholdBonusResources = config.getInt("bond.thresholds.bonus-resources", 100);
        
        disableVanillaMilking = config.getBoolean("disable-vanilla-milking", false);
        isMilkingEnabled = config.getBoolean("milking.enabled", false);
        // Upper-casing lets entries such as "cow" match EntityType.name() values like "COW".
        milkableAnimals = new HashSet<>(config.getStringList("milking.milkable_animals"));
        milkableAnimals = milkableAnimals.stream().map(String::toUpperCase).collect(Collectors.toSet());
        vanillaMilkableAnimals = new HashSet<>(config.getStringList("vanilla_milking.milkable_animals"));
        vanillaMilkableAnimals = vanillaMilkableAnimals.stream().map(String::toUpperCase).collect(Collectors.toSet());
        milkingResultItem = config.getString("milking.result_item", "MILK_BUCKET");
        milkingChance = config.getDouble("milking.chance", 100.0);
        milkingSuccessMessage = config.getString("milking.success_message", "&aYou successfully milked the {animal_name}!");
        milkingNotMilkableMessage = config.getString("milking.not_milkable_message", "&cThis {animal_name} cannot be milked.");
        vanillaMilkingChance = config.getDouble("vanilla_milking.chance", 100.0);
        vanillaMilkingFailureMsg = config.getString("vanilla_milking.failure_message", "&cThe {animal_name} didn't give any milk this time.");
        
        ignoreEntitiesEnabled = config.getBoolean("ignored-entity-types.enabled", false);
        // When disabled the set is left empty, so nothing is skipped even if types are listed.
        if (ignoreEntitiesEnabled) {
            ignoredEntityTypes = new HashSet<>(config.getStringList("ignored-entity-types.types"));
            ignoredEntityTypes = ignoredEntityTypes.stream().map(String::toUpperCase).collect(Collectors.toSet());
            LOGGER.info("Ignoring the following entity types: " + ignoredEntityTypes);
        } else {
            ignoredEntityTypes = new HashSet<>();
            LOGGER.info("Ignoring entities feature is disabled.");
        }
        
        killRequiredLevel = config.getInt("kill.required-level", 2);
        // Upper-cased once here; validateKillAttempt compares it case-insensitively against the
        // held material name.
        killRequiredItem = config.getString("kill.required-item", "").toUpperCase();
        
        
        entityDisplayEnabled = config.getBoolean("entity_display.enabled", true);
        entityDisplayShowLevel = config.getBoolean("entity_display.show_level", true);
        entityDisplayShowBond = config.getBoolean("entity_display.show_bond", false);
        entityDisplayBarEnabled = config.getBoolean("entity_display.bar.enabled", true);
        entityDisplayFormat = config.getString("entity_display.format", "{name} {level} {bar}");
        entityDisplayBarLength = config.getInt("entity_display.bar.length", HUNGER_BAR_LENGTH);
        entityDisplayBarHungerColor = config.getString("entity_display.bar.hunger_color", "&c");
        entityDisplayBarFullColor = config.getString("entity_display.bar.full_color", "&a");
        
        guiAnimationsEnabled = config.getBoolean("gui.animations.enabled", true);
        guiOpenSoundEnabled = config.getBoolean("gui.animations.gui_open_sound", true);
        guiLevelUpEffectEnabled = config.getBoolean("gui.animations.level_up_effect", true);
        guiBondParticlesEnabled = config.getBoolean("gui.animations.bond_particles", true);
        guiTitleSmall = config.getString("gui.titles.small", "&6&l{animal_name} Care");
        guiTitleMedium = config.getString("gui.titles.medium", "&6&l{animal_name} Management");
        guiTitleLarge = config.getString("gui.titles.large", "&6&l{animal_name} Sanctuary");
        
        // Cleared first, so an item removed from config disappears from the menu after a reload.
        guiItemConfigCache.clear();
        // Only these keys become main-menu items; the page-2 button is read straight from config
        // whenever the menu is built or clicked.
        String[] itemTypes = {"level_display", "hunger_display", "bond_display", "name_display", 
                             "feed_action", "kill_action", "upgrade_action", "collect_action", "info_display", "name_color"};
        
        for (String itemKey : itemTypes) {
            // Absent keys get no entry, so their item is never placed and no slot maps to their
            // action.
            if (config.contains("gui.items." + itemKey)) {
                guiItemConfigCache.put(itemKey, new GUIItemConfig(config, itemKey));
            }
        }
        
        // getIntegerList returns an empty list for a missing path, which draws no border for that
        // layout.
        guiBorderSmall = config.getIntegerList("gui.layouts.small.decoration_border");
        guiBorderMedium = config.getIntegerList("gui.layouts.medium.decoration_border");
        guiBorderLarge = config.getIntegerList("gui.layouts.large.decoration_border");
        
        resourceCheckInterval = config.getInt("performance.resource-check-interval", 6000);
        
        // Second Page Configuration
        guiSecondPageEnabled = config.getBoolean("gui_second_page.enabled", true);

        // Slots from config.yml
        secondPageSlotsSmall = new HashMap<>();
        // Defaults differ per layout so each fits inside its inventory size: 27, 45 and 54 slots
        // for small, medium and large.
        secondPageSlotsSmall.put("back_button", config.getInt("gui_second_page.layouts.small.back_button", 22));
        secondPageSlotsSmall.put("animal_home", config.getInt("gui_second_page.layouts.small.animal_home", 13));
        secondPageSlotsSmall.put("detailed_info", config.getInt("gui_second_page.layouts.small.detailed_info", 11));
        secondPageSlotsSmall.put("bond_bonuses", config.getInt("gui_second_page.layouts.small.bond_bonuses", 15));
        
        secondPageSlotsMedium = new HashMap<>();
        secondPageSlotsMedium.put("back_button", config.getInt("gui_second_page.layouts.medium.back_button", 40));
        secondPageSlotsMedium.put("animal_home", config.getInt("gui_second_page.layouts.medium.animal_home", 22));
        secondPageSlotsMedium.put("detailed_info", config.getInt("gui_second_page.layouts.medium.detailed_info", 20));
        secondPageSlotsMedium.put("bond_bonuses", config.getInt("gui_second_page.layouts.medium.bond_bonuses", 24));
        
        secondPageSlotsLarge = new HashMap<>();
        secondPageSlotsLarge.put("back_button", config.getInt("gui_second_page.layouts.large.back_button", 49));
        secondPageSlotsLarge.put("animal_home", config.getInt("gui_second_page.layouts.large.animal_home", 21));
        secondPageSlotsLarge.put("detailed_info", config.getInt("gui_second_page.layouts.large.detailed_info", 23));
        secondPageSlotsLarge.put("bond_bonuses", config.getInt("gui_second_page.layouts.large.bond_bonuses", 25));

        this.secondPageItemConfigs = new HashMap<>();
        // Only these two keys are read, so the detailed_info and bond_bonuses slots above have no
        // item config behind them here.
        String[] secondPageItems = {"back_button", "animal_home"}; 

        for (String itemKey : secondPageItems) {
            if (config.contains("gui_second_page.items." + itemKey)) {
                secondPageItemConfigs.put(itemKey, new SecondPageItemConfig(config, itemKey));
            } else {
                logDebug("Config for 'gui_second_page.items." + itemKey + "' not found.");
            }
        }
        
        // Animal Home GUI settings
        this.animalHomeGUITitle = ChatColor.translateAlternateColorCodes('&', 
            config.getString("animal_home_gui.title", "&c&l[!] \u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0414\u043e\u043c\u043e\u043c"));
    }
    
    /**
     * Copies the bundled messages.yml on first run. initializePlugin and reloadPlugin both call
     * loadConfigValues after this, so the configured language replaces the "en" set here.
     */
    private void loadMessages() {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(messagesFile);
        language = "en";
    }
    
    /**
     * A failed file creation is only logged; loading still proceeds, and the first successful save
     * creates the file.
     */
    private void setupDataBase() {
        dataBaseFile = new File(getDataFolder(), "data.yml");
        if (!dataBaseFile.exists()) {
            try {
                dataBaseFile.createNewFile();
                logDebug("Created new data.yml file.");
            } catch (IOException e) {
                LOGGER.severe("Could not create data.yml: " + e.getMessage());
            }
        }
        dataBase = YamlConfiguration.loadConfiguration(dataBaseFile);
    }
    
    /**
     * Clears both maps first, so a reload-time call cannot leave stale records. Keys that are not
     * UUIDs, other than nextAnimalId, are logged and skipped.
     */
    private void loadAllAnimalData() {
        animalDataCache.clear();
        animalIdMap.clear();
        
        if (dataBase == null) {
            LOGGER.warning("Database not initialized, skipping data load.");
            return;
        }
        
        for (String key : dataBase.getKeys(false)) {
            if (key.equals("nextAnimalId")) continue;
            
            try {
                UUID uuid = UUID.fromString(key);
                loadAnimalDataFromConfig(uuid, key);
            } catch (IllegalArgumentException e) {
                LOGGER.warning("Invalid UUID in data.yml: " + key);
            }
        }
        
        LOGGER.info("Loaded data for " + animalDataCache.size() + " animals.");
    }
    
    /**
     * Shared by the startup load and by getOrCreateAnimalData, which uses it to restore an animal
     * evicted while its chunk was unloaded. Each missing field takes the inline default, and id -1
     * means no numeric id was saved.
     */
    private void loadAnimalDataFromConfig(UUID uuid, String key) {
        int hunger = dataBase.getInt(key + ".hunger", 10);
        int maxHunger = dataBase.getInt(key + ".maxHunger", 10);
        int level = dataBase.getInt(key + ".level", 1);
        int feedCount = dataBase.getInt(key + ".feedCount", 0);
        int bondLevel = dataBase.getInt(key + ".bondLevel", 0);
        int resourceCount = dataBase.getInt(key + ".resourceCount", 0);
        String customName = dataBase.getString(key + ".customName", null);
        int animalId = dataBase.getInt(key + ".id", -1);
        
        // Stored as the enum name, e.g. "GOLD"; an unknown or misspelt name falls back to YELLOW.
        String colorName = dataBase.getString(key + ".nameColor", "YELLOW");
        ChatColor nameColor;
        try {
            nameColor = ChatColor.valueOf(colorName);
        } catch (IllegalArgumentException e) {
            nameColor = ChatColor.YELLOW;
        }
        
        // The fourth and fifth arguments are feedCount and then bondLevel, as in the constructor.
        AnimalData data = new AnimalData(hunger, maxHunger, level, feedCount, bondLevel, resourceCount);
        data.setCustomName(customName);
        data.setNameColor(nameColor);
        
        animalDataCache.put(uuid, data);
        // If two sections saved the same id, the later one in key order ends up mapped to it.
        if (animalId >= 0) {
            animalIdMap.put(animalId, uuid);
        }
    }
    
    /**
     * Gives every loaded, supported, non-ignored animal a record and a refreshed nameplate. The
     * default values are read once per call rather than once per animal.
     */
    private void initializeExistingAnimals() {
        int initializedCount = 0;
        int defaultHunger = config.getInt("default_values.hunger", 10);
        int defaultMaxHunger = config.getInt("default_values.max_hunger", 10);
        int defaultLevel = config.getInt("default_values.level", 1);
        int defaultBond = config.getInt("default_values.bond", 0);
        int defaultResources = config.getInt("default_values.resources", 0);
        int defaultFeedCount = config.getInt("default_values.feed_count", 0);
        
        for (World world : Bukkit.getWorlds()) {
            for (Animals animal : world.getEntitiesByClass(Animals.class)) {
                if (isEntityTypeIgnored(animal.getType())) continue; 
                if (!compatibility.isSupportedEntity(animal)) continue;
                
                UUID animalId = animal.getUniqueId();
                
                // Animals already loaded from data.yml only get their nameplate redrawn here, so
                // saved names and levels show right after startup.
                if (!animalDataCache.containsKey(animalId)) {
                    // Keep every call site in the same order as the AnimalData constructor.
                    AnimalData data = new AnimalData(
                        defaultHunger, defaultMaxHunger, defaultLevel,
                        defaultFeedCount, defaultBond, defaultResources
                    );
                    
                    animalDataCache.put(animalId, data);
                    updateHungerDisplay(animal, data);
                    initializedCount++;
                } else {
                    updateHungerDisplay(animal, animalDataCache.get(animalId));
                }
            }
        }
        
        if (initializedCount > 0) {
            LOGGER.info("Initialized " + initializedCount + " existing animals with new data.");
        }
        logDebug("Existing animals initialization completed. Total animals in cache: " + animalDataCache.size());
    }
    
    /**
     * Writes into the in-memory dataBase only; the file is written by saveAllAnimalData or
     * saveDataBaseSilently. A missing cache entry deletes the whole section, which is why death
     * and kill paths remove the record before calling this.
     */
    public void saveAnimalData(UUID id) {
        AnimalData data = animalDataCache.get(id);
        
        if (data == null) {
            dataBase.set(id.toString(), null);
            logDebug("Marked removal for UUID " + id + " in database config.");
        } else {
            saveAnimalDataToConfig(id, data);
        }
        // Counts calls, deletions included, for the resource report.
        totalDataSaves++;
    }
    
    /**
     * Writes all eight fields under the UUID key. Setting customName to null removes that key, so
     * unnamed animals carry no customName line.
     */
    private void saveAnimalDataToConfig(UUID id, AnimalData data) {
        String path = id.toString();
        dataBase.set(path + ".hunger", data.getHunger());
        dataBase.set(path + ".maxHunger", data.getMaxHunger());
        dataBase.set(path + ".level", data.getLevel());
        dataBase.set(path + ".feedCount", data.getFeedCount());
        dataBase.set(path + ".bondLevel", data.getBondLevel());
        dataBase.set(path + ".resourceCount", data.getResourceCount());
        dataBase.set(path + ".customName", data.getCustomName());
        dataBase.set(path + ".nameColor", data.getNameColor().name());
        
        // The reverse scan gives -1 when the animal has no id yet.
        int animalId = getAnimalId(id);
        
        // Only animals at level 2 or above have an id written.
        if (data.getLevel() >= 2) {
            // This assigns an id lazily, for animals that reached level 2 without passing through
            // levelUpAnimal or upgradeAnimal. nextAnimalId only ever grows, so ids are never
            // reused within a run. It is persisted by saveAllAnimalData.
            if (animalId < 0) {
                animalId = nextAnimalId;
                animalIdMap.put(animalId, id);
                logDebug("Assigned new Id " + animalId + " to UUID " + id);
                nextAnimalId++;
            }
            dataBase.set(path + ".id", animalId);
        }
    }
    
    /**
     * Runs on the main thread from the auto-save timer, on reload and on disable. Every cached
     * record is written before the cache is trimmed, so an evicted animal's latest state is what
     * data.yml keeps.
     */
    private void saveAllAnimalData() {
        Iterator<Map.Entry<UUID, AnimalData>> iterator = animalDataCache.entrySet().iterator();
        
        int activeCount = 0;
        
        while (iterator.hasNext()) {
            Map.Entry<UUID, AnimalData> entry = iterator.next();
            UUID id = entry.getKey();
            AnimalData data = entry.getValue();
            
            // Bukkit.getEntity only finds entities in loaded chunks, so an absent animal may only be
            // unloaded: its cache entry is dropped, but its saved section is kept, and
            // getOrCreateAnimalData reads it back when the animal is seen again. Deaths and kills
            // erase the section themselves.
            Entity entity = Bukkit.getEntity(id);
            saveAnimalDataToConfig(id, data);
            if (entity != null && entity.isValid()) {
                activeCount++;
            } else {
                // Removing through the iterator is supported by ConcurrentHashMap and does not
                // disturb the ongoing loop.
                iterator.remove();
                logDebug("Evicted non-existent animal from cache: " + id);
            }
        }
        
        // Written after the loop, because the loop can hand out new ids through
        // saveAnimalDataToConfig.
        dataBase.set("nextAnimalId", nextAnimalId);
        
        try {
            // The only disk write per cycle; a failure is logged and the in-memory data stays as
            // it was for the next attempt.
            dataBase.save(dataBaseFile);
            logDebug("Saved all animal data to data.yml (" + activeCount + " active entries).");
        } catch (IOException e) {
            LOGGER.severe("Could not save data.yml: " + e.getMessage());
        }
    }
    
    /**
     * Schedules up to three repeating main-thread tasks. reloadPlugin cancels all of this plugin's
     * tasks before calling this again, so timers do not pile up.
     */
    private void startScheduledTasks() {
        // Runs every hungerDecreaseInterval ticks, with the same first delay; with the default
        // 6000 that is every 5 minutes at 20 TPS.
        new BukkitRunnable() {
            @Override
            public void run() {
                processAnimalTick();
            }
        }.runTaskTimer(this, hungerDecreaseInterval, hungerDecreaseInterval);
        
        
        // Scheduled only if decay was enabled when this ran, so turning it on needs a reload.
        if (bondDecayEnabled) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    processBondDecay();
                }
            }.runTaskTimer(this, bondDecayInterval, bondDecayInterval);
        }
        
        new BukkitRunnable() {
            @Override
            public void run() {
                saveAllAnimalData();
            }
        }.runTaskTimer(this, AUTO_SAVE_INTERVAL, AUTO_SAVE_INTERVAL);
        
        logDebug("Scheduled tasks started.");
    }
    
    /**
     * For each loaded, supported, non-ignored animal: hunger drops by one, starving animals lose
     * bond, bonded animals may gain a resource, the nameplate is redrawn, and an animal at 0
     * hunger is removed. Unfed, a full animal with max hunger 10 and the default interval lasts 10
     * runs, about 50 minutes.
     */
    private void processAnimalTick() {
        totalTicksProcessed++;
        
        for (World world : Bukkit.getWorlds()) {
            for (Animals animal : world.getEntitiesByClass(Animals.class)) {
                if (isEntityTypeIgnored(animal.getType())) continue; 
                if (!compatibility.isSupportedEntity(animal)) continue;
                
                AnimalData data = animalDataCache.get(animal.getUniqueId());
                if (data == null) {
                    // Animals that appeared without a spawn event, such as those in chunks loaded
                    // later, get their saved or default record here.
                    data = getOrCreateAnimalData(animal.getUniqueId());
                    logDebug("Created missing data for animal " + animal.getType() + " in tick task.");
                }
                totalAnimalsProcessed++;
                
                // Clamped so hunger never goes below 0.
                data.setHunger(Math.max(data.getHunger() - 1, 0));
                
                // The check uses the already lowered value, e.g. hunger 3 becomes 2 and then the
                // animal loses bondDecayStarving bond points in the same run.
                if (data.getHunger() <= 2) {
                    data.setBondLevel(Math.max(data.getBondLevel() - bondDecayStarving, 0));
                }
                
                // The roll succeeds with probability 0.05, 0.10 or 0.15 depending on the bond
                // tier, so each run adds at most one resource.
                if (data.getBondLevel() >= bondThresholdResource) {
                    if (random.nextDouble() < getProductionChance(data)) {
                        data.incrementResourceCount();
                    }
                }
                
                // Redrawn before the death check, so a surviving animal's bar matches the lowered
                // hunger.
                updateHungerDisplay(animal, data);
                
                if (data.getHunger() <= 0) {
                    // Removes the entity and erases its record and saved section, so the next run
                    // no longer finds it.
                    handleAnimalDeath(animal, animal.getUniqueId());
                    totalAnimalDeaths++;
                }
            }
        }
    }
    
    /**
     * Lowers bond by bondDecayRate for cached animals, floored at 0. Animals without a record are
     * skipped here and no record is created for them.
     */
    private void processBondDecay() {
        for (World world : Bukkit.getWorlds()) {
            for (Animals animal : world.getEntitiesByClass(Animals.class)) {
                if (isEntityTypeIgnored(animal.getType())) continue; 
                if (!compatibility.isSupportedEntity(animal)) continue;
                
                AnimalData data = animalDataCache.get(animal.getUniqueId());
                if (data != null) {
                    data.setBondLevel(Math.max(0, data.getBondLevel() - bondDecayRate));
                    totalBondDecays++;
                }
            }
        }
    }
    
    
    public void saveAnimalHomeData(UUID id) {
        if (animalHomeManager != null) { 
        }
    }
    
    /**
     * Writes the current dataBase to data.yml and logs a failure instead of throwing; other
     * components reach it through saveDataBaseSilentlyPublic.
     */
    public void saveDataBaseSilently() {
        try {
            dataBase.save(dataBaseFile);
        } catch (IOException e) {
            LOGGER.severe("Error data.yml: " + e.getMessage());
        }
    }
    
    // === EVENT HANDLERS ===
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        if (player.hasPermission("evnorio.admin")) {
            sendAdminPatreonMessage(player);
        }
    }
    
    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!(event.getEntity() instanceof Animals)) return;
        Animals animal = (Animals) event.getEntity();
        if (isEntityTypeIgnored(animal.getType())) {
            logDebug("Spawn event for " + animal.getType() + " ignored.");
            return;
        }
        if (!compatibility.isSupportedEntity(animal)) return;
        
        UUID animalId = animal.getUniqueId();
        if (!animalDataCache.containsKey(animalId)) {
            int defaultHunger = config.getInt("default_values.hunger", 10);
            int defaultMaxHunger = config.getInt("default_values.max_hunger", 10);
            int defaultLevel = config.getInt("default_values.level", 1);
            int defaultBond = config.getInt("default_values.bond", 0);
            int defaultResources = config.getInt("default_values.resources", 0);
            int defaultFeedCount = config.getInt("default_values.feed_count", 0);
            
            AnimalData data = new AnimalData(
                defaultHunger, defaultMaxHunger, defaultLevel,
                defaultFeedCount, defaultBond, defaultResources
            );
            
            animalDataCache.put(animalId, data);
            updateHungerDisplay(animal, data);
            logDebug("Created data for newly spawned animal: " + animal.getType() + " (UUID: " + animalId + ")");
        }
    }
    
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof Animals)) return;
        
        Animals animal = (Animals) event.getRightClicked();
        if (isEntityTypeIgnored(animal.getType())) {
            logDebug("Interact event for " + animal.getType() + " ignored, allowing vanilla behavior.");
            return;
        }
        // Unsupported entities return before cancelling, so vanilla behaviour stays for them.
        if (!compatibility.isSupportedEntity(animal) || !animal.isValid()) return;
        
        Player player = event.getPlayer();
        UUID animalId = animal.getUniqueId();
        AnimalData data = getOrCreateAnimalData(animalId);
        
        // Recorded before branching, so both the menu and /evnorio debug resolve to this animal.
        setLastAnimalMetadata(player, animal);
        
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        boolean hasEmptyHands = (itemInHand == null || itemInHand.getType() == Material.AIR);
        
        // This runs before the sneak check, so a cow or mooshroom clicked with a bucket never
        // opens the menu or takes the riding path while vanilla milking is disabled.
        if (disableVanillaMilking && itemInHand != null && 
            itemInHand.getType() == Material.BUCKET && 
            (animal.getType() == EntityType.COW || animal.getType() == EntityType.MUSHROOM_COW)) {
            event.setCancelled(true);
            logDebug("Cancelled vanilla milking for " + player.getName() + " with " + animal.getType());
            return;
        }
        
        // Sneaking takes priority, so sneaking with food opens the menu instead of feeding.
        if (player.isSneaking()) {
            event.setCancelled(true);
            openEnhancedAnimalGUI(player, animal);
        } else if (!hasEmptyHands && hasValidFeedItemForAnimal(player, animal)) {
            event.setCancelled(true);
            startFeedingProcess(player, animal, animalId, data);
        } else {
            event.setCancelled(true);
            
            // Integer division halves max hunger, e.g. 15/2 = 7, so a level-6 animal with max
            // hunger 15 needs hunger of at least 7 to be ridden.
            final boolean canRide = !disableRiding && 
                                    data.getLevel() >= MIN_BREEDING_LEVEL &&
                                    data.getHunger() >= data.getMaxHunger() / 2;
            
            if (canRide) {
                if (!animal.getPassengers().isEmpty()) {
                    player.sendMessage(getMessage(player, "animal_already_ridden"));
                    return;
                }
                animalRidingSystem.startRidingCommand(player, animal, data);
            } else {
                // Message precedence: riding disabled first, then a level that is high enough (so
                // hunger must be the reason), otherwise the level is too low.
                String messageKey = "ride_level_too_low";
                if (disableRiding) messageKey = "ride_disabled";
                else if (data.getLevel() >= MIN_BREEDING_LEVEL) messageKey = "ride_hunger_too_low";
                
                player.sendMessage(getMessage(player, messageKey)
                    .replace("{animal}", getAnimalDisplayName(animal))
                    .replace("{required_level}", String.valueOf(MIN_BREEDING_LEVEL))
                    .replace("{level}", String.valueOf(data.getLevel()))
                    .replace("{hunger}", String.valueOf(data.getHunger()))
                    .replace("{max_hunger}", String.valueOf(data.getMaxHunger())));
            }
        }
    }
    
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Animals) || !(event.getDamager() instanceof Player)) return;
        
        Animals animal = (Animals) event.getEntity();
        if (isEntityTypeIgnored(animal.getType())) {
            logDebug("Damage event for " + animal.getType() + " ignored, allowing vanilla behavior.");
            return;
        }
        Player player = (Player) event.getDamager();
        
        if (!isSupportedAnimal(animal)) return;
        
        // getFinalDamage already includes armour and other reductions, so this detects the hit
        // that would actually kill.
        if (event.getFinalDamage() >= animal.getHealth()) {
            // Cancelled and replaced by handleAnimalKill, which removes the entity, so the vanilla
            // death and its drops do not happen.
            event.setCancelled(true);
            handleAnimalKill(player, animal, false);
        }
    }
    
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        final Player player = event.getPlayer();
        
        if (!player.hasMetadata(RENAMING_ANIMAL_META_KEY)) return;
        
        event.setCancelled(true);
        final String message = event.getMessage().trim();
        
        // Case-insensitive; either the English word or the escaped alternative ends the session
        // without renaming.
        if (message.equalsIgnoreCase("cancel") || message.equalsIgnoreCase("\u043e\u0442\u043c\u0435\u043d\u0430")) {
            player.removeMetadata(RENAMING_ANIMAL_META_KEY, this);
            player.sendMessage(getMessage(player, "rename_cancelled"));
            return;
        }
        
        // Handed to the main thread, because renaming changes entity names and shared records.
        new BukkitRunnable() {
            @Override
            public void run() {
                handleAnimalRename(player, message);
            }
        }.runTask(this);
    }
    
    /**
     * Shared builder for plain second-page items. The display and lore pass through the
     * placeholder processor, so tokens like {level} work here too.
     */
    private ItemStack createSecondPageItem(SecondPageItemConfig itemConfig, Animals animal, AnimalData data, String itemType) {
        Material material = itemConfig.material != null ? itemConfig.material : Material.STONE;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            if (itemConfig.customModelData != 0) {
                meta.setCustomModelData(itemConfig.customModelData);
            }
            
            String display = processEnhancedPlaceholders(itemConfig.display, animal, data);
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', display));
            
            List<String> lore = new ArrayList<>();
            for (String line : itemConfig.lore) {
                String processed = processEnhancedPlaceholders(line, animal, data);
                lore.add(ChatColor.translateAlternateColorCodes('&', processed));
            }
            meta.setLore(lore);

            // Only the back button has its attribute tooltip hidden.
            if (itemType.equals("back_button")) {
                meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            }
            
            item.setItemMeta(meta);
        }
        
        return item;
    }

    /**
     * Appends one line for each bond tier after the base lore: the tier's unlocked text once bond
     * reaches its threshold, otherwise the shared locked text with that threshold filled in. With
     * the default thresholds, bond 80 shows resource and rare lines unlocked and a locked line
     * naming 100.
     */
    private ItemStack createBondBonusesItem(SecondPageItemConfig itemConfig, Animals animal, AnimalData data) {
        Material material = itemConfig.material != null ? itemConfig.material : Material.DIAMOND;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            if (itemConfig.customModelData != 0) {
                meta.setCustomModelData(itemConfig.customModelData);
            }
            
            String display = processEnhancedPlaceholders(itemConfig.display, animal, data);
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', display));
            
            List<String> lore = new ArrayList<>();
            for (String line : itemConfig.lore) {
                String processed = processEnhancedPlaceholders(line, animal, data);
                lore.add(ChatColor.translateAlternateColorCodes('&', processed));
            }
            
            if (data.getBondLevel() >= bondThresholdResource) {
                String line = itemConfig.loreResourceProduction.replace("{threshold}", String.valueOf(bondThresholdResource));
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            } else {
                String line = itemConfig.loreLocked.replace("{threshold}", String.valueOf(bondThresholdResource));
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            
            if (data.getBondLevel() >= bondThresholdRareDrops) {
                String line = itemConfig.loreRareDrops.replace("{threshold}", String.valueOf(bondThresholdRareDrops));
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            } else {
                String line = itemConfig.loreLocked.replace("{threshold}", String.valueOf(bondThresholdRareDrops));
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            
            if (data.getBondLevel() >= bondThresholdBonusResources) {
                String line = itemConfig.loreBonusResources.replace("{threshold}", String.valueOf(bondThresholdBonusResources));
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            } else {
                String line = itemConfig.loreLocked.replace("{threshold}", String.valueOf(bondThresholdBonusResources));
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        
        return item;
    }

    /**
     * Layout names are matched case-insensitively; an unknown name yields an empty map, so every
     * lookup falls to its -1 default.
     */
    private Map<String, Integer> getSecondPageSlots(String layoutType) {
        Map<String, Integer> slots;
        
        switch (layoutType.toLowerCase()) {
            case "small":
                slots = secondPageSlotsSmall;
                break;
            case "medium":
                slots = secondPageSlotsMedium;
                break;
            case "large":
                slots = secondPageSlotsLarge;
                break;
            default:
                slots = new HashMap<>();
                break;
        }
        
        return slots;
    }

    /**
     * The layout is recomputed from getGUISize and must match the one used when page 2 was opened,
     * or clicks would be read against the wrong slot map.
     */
    private void handleSecondPageClick(Player player, Animals animal, int slot, ItemStack clickedItem) {
        int guiSize = getGUISize(animal); 
        String layoutType = getGUILayoutType(guiSize);
        Map<String, Integer> slots = getSecondPageSlots(layoutType);

        // -1 from a missing entry never equals a slot inside the window, so an unset button cannot
        // fire.
        int backButtonSlot = slots.getOrDefault("back_button", -1);
        if (slot == backButtonSlot) {
            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 0.3f, 1.2f);
            openEnhancedAnimalGUI(player, animal);
            logDebug("Player " + player.getName() + " returned to main menu from page 2");
            return;
        }

        // ============ ANIMAL HOME BUTTON ============
        int animalHomeSlot = slots.getOrDefault("animal_home", -1);
        if (slot == animalHomeSlot) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
            
            // The home menu opens only when the manager exists and reports premium; otherwise the
            // player gets a red notice and a low note sound.
            if (animalHomeManager != null && animalHomeManager.isPremiumEnabled()) {
                animalHomeManager.openHomeGUI(player, animal);
                logDebug("Opening Animal Home GUI for " + player.getName());
            } else {
                player.sendMessage(ChatColor.RED + "\u2717 This feature requires the Premium version!");
                player.sendMessage(ChatColor.GRAY + "Visit: " + ChatColor.AQUA + "patreon.com/ExampleAuthor");
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            }
            
            return;
        }
        
        // Other page-2 slots, the info items among them, only produce a debug log.
        logDebug("Second page click on slot " + slot + " (e.g., info panel) - no action defined");
    }

    /**
     * Builds the home button. The premium state picks which extra lore list is appended; those
     * lines get colour codes only, no placeholder processing.
     */
    private ItemStack createAnimalHomeItem(SecondPageItemConfig itemConfig, Animals animal, AnimalData data) {
        Material material = itemConfig.material != null ? itemConfig.material : Material.REDSTONE_BLOCK;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            if (itemConfig.customModelData != 0) {
                meta.setCustomModelData(itemConfig.customModelData);
            }
            
            boolean isPremium = animalHomeManager != null && animalHomeManager.isPremiumEnabled();
            
            String display = processEnhancedPlaceholders(itemConfig.display, animal, data);
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', display));
            
            List<String> lore = new ArrayList<>();
            for (String line : itemConfig.lore) {
                String processed = processEnhancedPlaceholders(line, animal, data);
                lore.add(ChatColor.translateAlternateColorCodes('&', processed));
            }
            
            List<String> additionalLore = isPremium ? itemConfig.lorePremiumEnabled : itemConfig.lorePremiumLocked;
            for (String line : additionalLore) {
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            
            meta.setLore(lore);
            
            if (isPremium && itemConfig.addGlowWhenPremium) {
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            
            item.setItemMeta(meta);
        }
        
        return item;
    }

    /**
     * Lore lines go through processEnhancedPlaceholders, so home tokens such as {status}, {radius}
     * and {center} show the animal's current home data.
     */
    private ItemStack createDetailedInfoItem(SecondPageItemConfig itemConfig, Animals animal, AnimalData data) {
        Material material = itemConfig.material != null ? itemConfig.material : Material.BOOK;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            if (itemConfig.customModelData != 0) {
                meta.setCustomModelData(itemConfig.customModelData);
            }
            
            String display = processEnhancedPlaceholders(itemConfig.display, animal, data);
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', display));
            
            List<String> lore = new ArrayList<>();
            for (String line : itemConfig.lore) {
                String processed = processEnhancedPlaceholders(line, animal, data);
                lore.add(ChatColor.translateAlternateColorCodes('&', processed));
            }
            
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
   @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        
        // The colour picker is checked first, because its title could otherwise also match the
        // loose prefix test in isAnimalGUIClick. Its own registered listener handles the click.
        if (colorSelectionGUI != null && colorSelectionGUI.isColorSelectionGUI(title, player)) {
            return;
        }
        
        // Exact title equality, so only the configured home title is routed there.
        if (animalHomeManager != null && title.equals(animalHomeGUITitle)) {
            event.setCancelled(true);
            animalHomeManager.handleHomeGUIClick(event);
            return;
        }
        
        if (!isAnimalGUIClick(event)) return;
        
        // Cancelled before the empty-slot check, so clicks in a recognised menu, including in the
        // player's own inventory below it, never move items.
        event.setCancelled(true);
        
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;
        
        Animals animal = getAnimalFromMetadata(player);
        // Ignored types are rejected here too, so an animal whose type was ignored after its menu
        // opened cannot be acted on.
        if (animal == null || !animal.isValid() || isEntityTypeIgnored(animal.getType())) {
            player.closeInventory();
            player.sendMessage(getMessage(player, "animal_not_found"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return;
        }
        
        // The section-sign grey "[Page 2]" marker is appended only by openSecondPageGUI.
        boolean isSecondPage = title.contains("\u00a77[Page 2]");
        
        if (isSecondPage) {
            handleSecondPageClick(player, animal, event.getRawSlot(), clickedItem);
            return;
        }
        
        // The layout comes from the real inventory size: 27 is small, 45 medium, anything else
        // large.
        String layoutType = getGUILayoutType(event.getInventory().getSize());
        
        // Errors in an action are reported to the player and logged instead of escaping the event.
        try {
            GUIAction action = getActionForSlot(event.getRawSlot(), layoutType);
            logDebug("Slot " + event.getRawSlot() + " clicked, action: " + action);
            if (action != GUIAction.UNKNOWN) {
                handleGUIAction(player, animal, action, event.getRawSlot());
            }
        } catch (Exception e) {
            player.sendMessage(ChatColor.RED + "\u274c An error occurred while processing the action!");
            logDebug("GUI Click Error for player " + player.getName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private boolean isAnimalGUIClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        // Only one space-separated word of each translated title template is compared: the first
        // that does not hold the {animal_name} placeholder, such as "Care" for the default
        // "&6&l{animal_name} Care". Any inventory whose title contains that word is treated as an
        // animal GUI.
        String smallTitleMatch = titleMatchWord(guiTitleSmall); // Match part of title
        String mediumTitleMatch = titleMatchWord(guiTitleMedium);
        String largeTitleMatch = titleMatchWord(guiTitleLarge);
        
        // The page-2 marker alone is also enough to mark an inventory as an animal menu.
        return title.contains(smallTitleMatch) || 
               title.contains(mediumTitleMatch) || 
               title.contains(largeTitleMatch) ||
               title.contains("\u00a77[Page 2]");
    }

    /**
     * Example: "&6&l{animal_name} Care" becomes "§6§l{animal_name} Care", splits into two words,
     * and "Care" is returned. If every word holds the placeholder, the first word is returned as
     * it is.
     */
    private String titleMatchWord(String template) {
        String[] words = ChatColor.translateAlternateColorCodes('&', template).split(" ");
        for (String word : words) {
            if (!word.contains("{animal_name}")) return word;
        }
        return words[0];
    }
    
    /**
     * Cached items are checked first: the first whose position in this layout equals the slot
     * decides, and display-only keys give UNKNOWN at once. Only after that is the page-2 button
     * checked, with positions read from config on every call and defaulting to slot 40.
     */
    private GUIAction getActionForSlot(int slot, String layoutType) {
        for (Map.Entry<String, GUIItemConfig> entry : guiItemConfigCache.entrySet()) {
            GUIItemConfig itemConfig = entry.getValue();
            int targetSlot = -1;
            
            switch (layoutType) {
                case "small": targetSlot = itemConfig.positionSmall; break;
                case "medium": targetSlot = itemConfig.positionMedium; break;
                case "large": targetSlot = itemConfig.positionLarge; break;
            }
            
            if (targetSlot == slot) {
                GUIAction action;
                switch (entry.getKey()) {
                    case "feed_action": action = GUIAction.FEED; break;
                    case "kill_action": action = GUIAction.KILL; break;
                    case "upgrade_action": action = GUIAction.UPGRADE; break;
                    case "collect_action": action = GUIAction.COLLECT; break;
                    // Clicking the name display starts a rename.
                    case "name_display": action = GUIAction.RENAME; break; 
                    case "info_display": action = GUIAction.INFO; break;
                    case "name_color": action = GUIAction.NAME_COLOR; break;
                    default: action = GUIAction.UNKNOWN; break;
                }
                return action;
            }
        }
        
        int page2SmallPos = config.getInt("gui.items.page2_action.positions.small", 40);
        int page2MediumPos = config.getInt("gui.items.page2_action.positions.medium", 40);
        int page2LargePos = config.getInt("gui.items.page2_action.positions.large", 40);
        
        // With the defaults and no cached item on slot 40, a click on slot 40 in any layout
        // returns PAGE2.
        if ((layoutType.equalsIgnoreCase("small") && slot == page2SmallPos) ||
            (layoutType.equalsIgnoreCase("medium") && slot == page2MediumPos) ||
            (layoutType.equalsIgnoreCase("large") && slot == page2LargePos)) {
            return GUIAction.PAGE2;
        }
        
        return GUIAction.UNKNOWN;
    }
    
    /**
     * Unlike the main menu, this never creates a record; an animal without cached data gets the
     * not-found message. The title is the main title plus the marker, so it also passes
     * isAnimalGUIClick.
     */
    public void openSecondPageGUI(Player player, Animals animal) {
        if (!animal.isValid()) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }
        
        UUID animalId = animal.getUniqueId();
        AnimalData data = getAnimalData(animalId);
        if (data == null) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            logDebug("Animal data not found for UUID: " + animalId);
            return;
        }
        
        int guiSize = getGUISize(animal);
        String layoutType = getGUILayoutType(guiSize);
        
        String title = getGUITitle(animal, layoutType) + " \u00a77[Page 2]";
        Inventory gui = Bukkit.createInventory(null, guiSize, ChatColor.translateAlternateColorCodes('&', title));
        
        populateSecondPageGUI(gui, animal, data, layoutType);
        // Decoration goes in after the items, so a border or corner slot overwrites any item
        // placed on the same slot.
        populateEnhancedGUIDecoration(gui, layoutType, data);
        
        player.openInventory(gui);
        // Reset so clicks on this page resolve to the same animal.
        setLastAnimalMetadata(player, animal);

        if (enableParticles && guiAnimationsEnabled && guiOpenSoundEnabled) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.2f);
        }
        
        logDebug("Opened Page 2 GUI for player " + player.getName() + ", animal: " + animal.getType());
    }
    
    /**
     * Places only the two configured buttons, each after a bounds check against the inventory
     * size.
     */
    private void populateSecondPageGUI(Inventory gui, Animals animal, AnimalData data, String layoutType) {
        Map<String, Integer> slots = getSecondPageSlots(layoutType);
        
        SecondPageItemConfig backConfig = secondPageItemConfigs.get("back_button");
        if (backConfig != null) {
            int backSlot = slots.getOrDefault("back_button", -1);
            ItemStack backButton = createSecondPageItem(backConfig, animal, data, "back_button");
            if (backSlot >= 0 && backSlot < gui.getSize()) {
                gui.setItem(backSlot, backButton);
            }
        }
        
        SecondPageItemConfig homeConfig = secondPageItemConfigs.get("animal_home");
        if (homeConfig != null) {
            int homeSlot = slots.getOrDefault("animal_home", -1);
            
            // Dedicated builder for the Animal Home item
            ItemStack homeItem = createAnimalHomeItem(homeConfig, animal, data);
            
            if (homeSlot >= 0 && homeSlot < gui.getSize()) {
                gui.setItem(homeSlot, homeItem);
            }
        }
    }
    /**
     * Fixed quarter bands that do not follow the configured thresholds: 0-24, 25-49, 50-74, and 75
     * and up; bond 50 gives "bond_50_75".
     */
    private String getBondThemeKey(int bondLevel) {
        if (bondLevel >= 75) return "bond_75_100";
        if (bondLevel >= 50) return "bond_50_75";
        if (bondLevel >= 25) return "bond_25_50";
        return "bond_0_25";
    }
    
    private String getDecorationKey(int bondLevel) {
        if (bondLevel >= bondThresholdBonusResources) return "decoration_gold";
        if (bondLevel >= bondThresholdRareDrops) return "decoration_silver";
        if (bondLevel >= bondThresholdResource) return "decoration_bronze";
        return "decoration_base";
    }
    
    /**
     * The four corners get primary, secondary, accent and primary again, each falling back to a
     * glass pane colour when the configured name does not match, and bond at or above the
     * rare-drops threshold adds a hidden glow.
     */
    private void addSecondPageCornerDecorations(Inventory gui, String layoutType, AnimalData data) {
        int[] cornerSlots = getCornerSlots(layoutType);
        
        String themeKey = getBondThemeKey(data.getBondLevel());
        String primaryMaterialName = config.getString("decoration_themes." + themeKey + ".primary", "GRAY_STAINED_GLASS_PANE");
        String secondaryMaterialName = config.getString("decoration_themes." + themeKey + ".secondary", "LIGHT_GRAY_STAINED_GLASS_PANE");
        String accentMaterialName = config.getString("decoration_themes." + themeKey + ".accent", "WHITE_STAINED_GLASS_PANE");
        
        Material primaryMaterial = Material.matchMaterial(primaryMaterialName);
        Material secondaryMaterial = Material.matchMaterial(secondaryMaterialName);
        Material accentMaterial = Material.matchMaterial(accentMaterialName);
        
        if (primaryMaterial == null) primaryMaterial = Material.GRAY_STAINED_GLASS_PANE;
        if (secondaryMaterial == null) secondaryMaterial = Material.LIGHT_GRAY_STAINED_GLASS_PANE;
        if (accentMaterial == null) accentMaterial = Material.WHITE_STAINED_GLASS_PANE;

        String bondStatus = getBondStatus(data.getBondLevel());
        String decorKey = getDecorationKey(data.getBondLevel());
        Material[] materials = {primaryMaterial, secondaryMaterial, accentMaterial, primaryMaterial};
        
        for (int i = 0; i < cornerSlots.length && i < materials.length; i++) {
            int slot = cornerSlots[i];
            if (slot < 0 || slot >= gui.getSize()) continue;
            
            ItemStack decorItem = new ItemStack(materials[i]);
            ItemMeta meta = decorItem.getItemMeta();
            
            if (meta != null) {
                meta.setDisplayName(getMessage(null, decorKey));
                List<String> lore = new ArrayList<>();
                lore.add(getMessage(null, "decoration_bond_level").replace("{bond}", String.valueOf(data.getBondLevel())));
                lore.add(getMessage(null, "decoration_bond_status").replace("{status}", bondStatus));
                meta.setLore(lore);

                if (data.getBondLevel() >= bondThresholdRareDrops) {
                    meta.addEnchant(Enchantment.DURABILITY, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                }
                decorItem.setItemMeta(meta);
            }
            
            gui.setItem(slot, decorItem);
        }
    }
    
    /**
     * Re-checks the entity and its record first, because the click can arrive after the animal
     * died or was removed. Each action checks its own permission node. The page-2 button needs no
     * permission, and the colour picker uses the rename node.
     */
    private void handleGUIAction(Player player, Animals animal, GUIAction action, int slot) {
        if (!animal.isValid()) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            player.closeInventory();
            return;
        }
        
        UUID animalId = animal.getUniqueId();
        AnimalData data = getAnimalData(animalId);
        if (data == null) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            player.closeInventory();
            logDebug("Animal data not found for UUID: " + animalId);
            return;
        }
        
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
        logDebug("Processing GUI action: " + action + " for player " + player.getName());
        
        switch (action) {
            case FEED:
                if (!player.hasPermission("evnorio.feed")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                feedAnimalInGUI(player, animal, animalId, data);
                // The menu is rebuilt one tick later so the changed hunger, bond and level show.
                refreshGUI(player, animal);
                break;

            case NAME_COLOR:
                if (!player.hasPermission("evnorio.rename")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                colorSelectionGUI.openColorSelectionGUI(player, animal);
                break;

            case PAGE2:
                openSecondPageGUI(player, animal);
                break;
            
            case KILL:
                if (!player.hasPermission("evnorio.kill")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                // Menu kills below the level are refused, whereas a lethal hit below the level
                // still kills, with the reduced drop mode.
                if (data.getLevel() < killRequiredLevel) {
                    player.sendMessage(getMessage(player, "kill_level_required")
                        .replace("{level}", String.valueOf(killRequiredLevel)));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                    return;
                }
                killAnimalDirectly(player, animal, animalId, data);
                break;
                
            case UPGRADE:
                if (!player.hasPermission("evnorio.upgrade")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                // Upgrading is refused at maxLevel, which keeps level at or below maxLevel on this
                // path.
                if (data.getLevel() >= maxLevel) {
                    player.sendMessage(getMessage(player, "animal_already_max_level")
                        .replace("{animal}", getAnimalDisplayName(animal)));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                    return;
                }
                upgradeAnimal(player, animal, animalId, data);
                break;
                
            case COLLECT:
                if (!player.hasPermission("evnorio.collect")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                if (disableResourceCollection) {
                    player.sendMessage(ChatColor.RED + "Resource collection is disabled.");
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                    return;
                }
                // The bond threshold gates collection; collectResources itself handles a zero
                // count.
                if (data.getBondLevel() >= bondThresholdResource) {
                    collectResources(player, animal, animalId, data);
                    refreshGUI(player, animal);
                } else {
                    player.sendMessage(getMessage(player, "no_resources"));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                }
                break;
                
            case RENAME:
                if (!player.hasPermission("evnorio.rename")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                initiateAnimalRename(player, animal);
                break;
                
            case INFO:
                if (!player.hasPermission("evnorio.info")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                sendAnimalInfo(player, animal, data);
                break;
            case UNKNOWN:
            default:
                logDebug("Unknown or non-action GUI item clicked.");
                break;
        }
    }
    
    /**
     * Delayed one tick so the reopen happens after the current click event is done. It only
     * reopens while the player still views an inventory with no holder, the kind this plugin
     * creates, and the title picks which menu is rebuilt.
     */
    public void refreshGUI(final Player player, final Animals animal) {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (player.isOnline() && animal.isValid() && player.getOpenInventory().getTopInventory().getHolder() == null) {
                    String title = player.getOpenInventory().getTitle();
                    
                    if (title.contains("\u00a77[Page 2]")) {
                        openSecondPageGUI(player, animal);
                    } else if (title.equals(animalHomeGUITitle)) {
                        animalHomeManager.openHomeGUI(player, animal);
                    } else {
                        openEnhancedAnimalGUI(player, animal);
                    }
                }
            }
        }.runTaskLater(this, 1L);
    }
    
    /**
     * Sends one chat line per stat; the name line is sent only for animals with a custom name.
     */
    private void sendAnimalInfo(Player player, Animals animal, AnimalData data) {
        player.sendMessage(getMessage(player, "info_header")
            .replace("{animal}", getAnimalDisplayName(animal)));
        player.sendMessage(getMessage(player, "info_level")
            .replace("{level}", String.valueOf(data.getLevel()))
            .replace("{max_level}", String.valueOf(maxLevel)));
        player.sendMessage(getMessage(player, "info_hunger")
            .replace("{hunger}", String.valueOf(data.getHunger()))
            .replace("{max_hunger}", String.valueOf(data.getMaxHunger())));
        player.sendMessage(getMessage(player, "info_bond")
            .replace("{bond}", String.valueOf(data.getBondLevel())));
        player.sendMessage(getMessage(player, "info_resources")
            .replace("{resources}", String.valueOf(data.getResourceCount())));
        player.sendMessage(getMessage(player, "info_feedings")
            .replace("{feed_count}", String.valueOf(data.getFeedCount())));
        
        if (data.getCustomName() != null) {
            player.sendMessage(getMessage(player, "info_name")
                .replace("{name}", data.getCustomName()));
        }
        
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.0f);
    }
    
    
    /**
     * Counted before validation, so failed opens also show up in the resource report. Unlike page
     * 2, a missing record is created here with defaults.
     */
    public void openEnhancedAnimalGUI(Player player, Animals animal) {
        totalGUIOpens++;
        
        if (!animal.isValid()) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }
        
        try {
            UUID animalId = animal.getUniqueId();
            AnimalData data = getOrCreateAnimalData(animalId);
            
            int guiSize = getGUISize(animal);
            String layoutType = getGUILayoutType(guiSize);
            
            String title = getGUITitle(animal, layoutType);
            Inventory gui = Bukkit.createInventory(null, guiSize, ChatColor.translateAlternateColorCodes('&', title));
            
            populateEnhancedGUIItems(gui, animal, data, layoutType);
            populateEnhancedGUIDecoration(gui, layoutType, data);
            
            player.openInventory(gui);
            setLastAnimalMetadata(player, animal);
            
            if (enableParticles && guiAnimationsEnabled) {
                if (guiOpenSoundEnabled) {
                    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.2f);
                }
                if (guiLevelUpEffectEnabled) {
                    // This particle burst runs on every menu open when the level-up effect is
                    // enabled, not only after a level-up.
                    animal.getWorld().spawnParticle(Particle.ENCHANTMENT_TABLE,
                        animal.getLocation().add(0, 1, 0), 15, 0.5, 0.5, 0.5, 0.1);
                }
            }
            
            logDebug("Opened GUI for player " + player.getName() + ", animal: " + animal.getType() + 
                     ", layout: " + layoutType + ", size: " + guiSize);
            
        } catch (Exception e) {
            player.sendMessage(ChatColor.RED + "\u274c \u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u0438 \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441\u0430: " + e.getMessage());
            logDebug("GUI Opening Error for player " + player.getName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Places each cached item at its position for the layout; an item that fails to build is
     * logged and skipped without stopping the rest. The page-2 button is then built from raw
     * config, with colour codes but no placeholders.
     */
    private void populateEnhancedGUIItems(Inventory gui, Animals animal, AnimalData data, String layoutType) {
        for (Map.Entry<String, GUIItemConfig> entry : guiItemConfigCache.entrySet()) {
            String itemKey = entry.getKey();
            GUIItemConfig itemConfig = entry.getValue();
            
            int position = -1;
            
            switch (layoutType) {
                case "small":
                    position = itemConfig.positionSmall;
                    break;
                case "medium":
                    position = itemConfig.positionMedium;
                    break;
                case "large":
                    position = itemConfig.positionLarge;
                    break;
            }
            // Negative or out-of-range positions are skipped, including the -1 default for an
            // unset position.
            if (position < 0 || position >= gui.getSize()) continue;
            
            try {
                ItemStack item = createEnhancedGUIItem(animal, data, itemKey, itemConfig);
                if (item != null) {
                    gui.setItem(position, item);
                }
            } catch (Exception e) {
                LOGGER.warning("Failed to create GUI item " + itemKey + ": " + e.getMessage());
                e.printStackTrace();
            }
        }
        if (config.contains("gui.items.page2_action")) {
            String page2MaterialName = config.getString("gui.items.page2_action.material", "PAPER");
            int page2CustomModelData = config.getInt("gui.items.page2_action.customModelData", 0);
            String page2Display = config.getString("gui.items.page2_action.display", "&a\u2192 &lPage 2");
            List<String> page2Lore = config.getStringList("gui.items.page2_action.lore");
            int page2SmallPos = config.getInt("gui.items.page2_action.positions.small", 40);
            int page2MediumPos = config.getInt("gui.items.page2_action.positions.medium", 40);
            int page2LargePos = config.getInt("gui.items.page2_action.positions.large", 40);
            
            int page2Slot;
            switch (layoutType.toLowerCase()) {
                case "small":
                    page2Slot = page2SmallPos;
                    break;
                case "medium":
                    page2Slot = page2MediumPos;
                    break;
                case "large":
                    page2Slot = page2LargePos;
                    break;
                default:
                    page2Slot = 40;
                    break;
            }
            
            // An unknown material falls back to PAPER with a warning, so a typo still yields a
            // usable button.
            Material page2Material = Material.matchMaterial(page2MaterialName);
            if (page2Material == null) {
                page2Material = Material.PAPER;
                getLogger().warning("Invalid material for page2_action: " + page2MaterialName);
            }
            ItemStack page2Item = new ItemStack(page2Material);
            ItemMeta page2Meta = page2Item.getItemMeta();
            if (page2Meta != null) {
                if (page2CustomModelData != 0) {
                    page2Meta.setCustomModelData(page2CustomModelData);
                }
                page2Meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', page2Display));
                List<String> lore = new ArrayList<>();
                for (String line : page2Lore) {
                    lore.add(ChatColor.translateAlternateColorCodes('&', line));
                }
                page2Meta.setLore(lore);
                page2Item.setItemMeta(page2Meta);
            }
            if (page2Slot >= 0 && page2Slot < gui.getSize()) {
                gui.setItem(page2Slot, page2Item);
            } else {
                getLogger().warning("Invalid slot " + page2Slot + " for page2_action in layout " + layoutType);
            }
        } else {
            logDebug("gui.items.page2_action not found in config.yml, skipping button.");
        }
    }
    
    /**
     * Display name: animation symbol swap, then placeholders. Lore: placeholders, then
     * progress-bar tokens, which the placeholder pass leaves alone. Extra lore and an optional
     * glow come last.
     */
    private ItemStack createEnhancedGUIItem(
        final Animals animal,
        final AnimalData data,
        final String itemType,
        final GUIItemConfig itemConfig
    ) {
        ItemStack item = new ItemStack(itemConfig.material != null ? itemConfig.material : Material.STONE);
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        
        String display = addAnimatedElements(itemConfig.display, data);
        meta.setDisplayName(processEnhancedPlaceholders(display, animal, data));
        
        if (itemConfig.customModelData != 0) {
            meta.setCustomModelData(itemConfig.customModelData);
        }
        
        List<String> processedLore = itemConfig.lore.stream()
            .map(line -> processEnhancedPlaceholders(line, animal, data))
            .map(line -> addProgressBars(line, data))
            .collect(Collectors.toList());
        
        // Appends bars and hints that are not part of the configured lore.
        addDynamicLore(processedLore, itemType, data);
        
        meta.setLore(processedLore);
        
        // The enchantment only draws the glint; HIDE_ENCHANTS hides its tooltip line.
        if (shouldAddGlow(itemType, data)) {
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        
        item.setItemMeta(meta);
        return item;
    }
    
    /**
     * Border slots take the primary material of the bond theme, with a blank name so hovering
     * shows nothing; addSpecialDecorations then overwrites the four corners.
     */
    private void populateEnhancedGUIDecoration(final Inventory gui, final String layoutType, final AnimalData data) {
        List<Integer> borderSlots;
        
        switch (layoutType) {
            case "small":
                borderSlots = guiBorderSmall;
                break;
            case "medium":
                borderSlots = guiBorderMedium;
                break;
            case "large":
                borderSlots = guiBorderLarge;
                break;
            default:
                borderSlots = Collections.emptyList();
        }
        
        String themeKey = getBondThemeKey(data.getBondLevel());
        String primaryMaterialName = config.getString("decoration_themes." + themeKey + ".primary", "GRAY_STAINED_GLASS_PANE");
        
        final Material decorMaterial = getMaterialSafely(primaryMaterialName, Material.GRAY_STAINED_GLASS_PANE);
        
        for (int slot : borderSlots) {
            if (slot < 0 || slot >= gui.getSize()) continue;
            
            ItemStack decorItem = new ItemStack(decorMaterial);
            ItemMeta meta = decorItem.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.RESET + " ");
                decorItem.setItemMeta(meta);
            }
            
            gui.setItem(slot, decorItem);
        }
        
        addSpecialDecorations(gui, layoutType, data);
    }
    
    /**
     * The right-click feeding path; the caller has already checked the held item. A full animal is
     * refused before anything is used up. After that, one item is taken, hunger rises up to max,
     * feedCount goes up by one, and bond rises by bondFeedingGain up to 100.
     */
    private void startFeedingProcess(Player player, Animals animal, UUID animalId, AnimalData data) {
        totalFeedingActions++;
        
        ItemStack item = player.getInventory().getItemInMainHand();
        String animalType = animal.getType().name().toLowerCase();
        
        if (data.getHunger() >= data.getMaxHunger()) {
            player.sendMessage(getMessage(player, "animal_already_full")
                .replace("{animal}", getAnimalDisplayName(animal)));
            return;
        }
        
        // The restore value depends on the animal type and the material, e.g. WHEAT on a cow with
        // no override gives food-values.wheat, default 1.
        int hungerRestore = getFoodValue(item.getType(), animalType);
        item.setAmount(item.getAmount() - 1);
        
        data.setHunger(Math.min(data.getHunger() + hungerRestore, data.getMaxHunger()));
        data.setFeedCount(data.getFeedCount() + 1);
        data.setBondLevel(Math.min(data.getBondLevel() + bondFeedingGain, 100));
        
        // Breeding is checked before any level-up, so it sees the animal's level from before this
        // feeding.
        checkForBreeding(player, animal, animalId, data);
        
        boolean leveledUp = false;
        // With the defaults, the fifth feeding at level 1 reaches 5 >= 5*1 and raises the level;
        // the counter then restarts from 0 toward 10.
        if (data.getFeedCount() >= feedingsPerLevel * data.getLevel() && 
            data.getLevel() < maxLevel) {
            levelUpAnimal(player, animal, data, animalId);
            leveledUp = true;
        }
        
        updateHungerDisplay(animal, data);
        playFeedingEffects(animal);
        // Saved after all changes, so the in-memory dataBase holds the final values even though
        // levelUpAnimal also saved.
        saveAnimalData(animalId);
        
        player.sendMessage(getMessage(player, "fed_animal")
            .replace("{animal}", getAnimalDisplayName(animal))
            .replace("{hunger}", String.valueOf(data.getHunger()))
            .replace("{max_hunger}", String.valueOf(data.getMaxHunger()))
            .replace("{bond}", String.valueOf(data.getBondLevel()))
            .replace("{food_value}", String.valueOf(hungerRestore)));
        
        if (leveledUp) {
            player.sendMessage(getMessage(player, "level_up")
                .replace("{level}", String.valueOf(data.getLevel())));
        }
    }

    /**
     * The menu feeding path uses whatever the player holds in the main hand. Unlike right-click
     * feeding, it checks the feed_items list by exact material name and does not go through the
     * compatibility helper.
     */
    private void feedAnimalInGUI(Player player, Animals animal, UUID animalId, AnimalData data) {
        ItemStack item = player.getInventory().getItemInMainHand();
        String animalType = animal.getType().name().toLowerCase();
        List<String> feedItems = config.getStringList("animals." + animalType + ".feed_items");
        
        if (item != null && item.getAmount() > 0 && feedItems.contains(item.getType().name())) {
            if (data.getHunger() >= data.getMaxHunger()) {
                player.sendMessage(getMessage(player, "animal_already_full")
                    .replace("{animal}", getAnimalDisplayName(animal)));
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                return;
            }
            
            int hungerRestore = getFoodValue(item.getType(), animalType);
            item.setAmount(item.getAmount() - 1);
            
            data.setHunger(Math.min(data.getHunger() + hungerRestore, data.getMaxHunger()));
            data.setFeedCount(data.getFeedCount() + 1);
            data.setBondLevel(Math.min(data.getBondLevel() + bondFeedingGain, 100));
            
            checkForBreeding(player, animal, animalId, data);
            
            boolean leveledUp = false;
            if (data.getFeedCount() >= feedingsPerLevel * data.getLevel() && 
                data.getLevel() < maxLevel) {
                levelUpAnimal(player, animal, data, animalId);
                leveledUp = true;
            }
            
            updateHungerDisplay(animal, data);
            playFeedingEffects(animal);
            saveAnimalData(animalId);
            
            player.sendMessage(getMessage(player, "gui_fed_animal")
                .replace("{animal}", getAnimalDisplayName(animal))
                .replace("{hunger}", String.valueOf(data.getHunger()))
                .replace("{max_hunger}", String.valueOf(data.getMaxHunger()))
                .replace("{bond}", String.valueOf(data.getBondLevel()))
                .replace("{food_value}", String.valueOf(hungerRestore)));
            
            if (leveledUp) {
                player.sendMessage(getMessage(player, "level_up")
                    .replace("{level}", String.valueOf(data.getLevel())));
            }
        } else {
            player.sendMessage(getMessage(player, "no_gui_feed_item"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
        }
    }
    
    /**
     * Level +1, max hunger +2 up to maxHungerCap, feedCount reset to 0; current hunger is not
     * raised. E.g. max hunger 14 with cap 15 becomes 15, and later level-ups keep it at 15.
     */
    private void levelUpAnimal(Player player, Animals animal, AnimalData data, UUID animalId) {
        data.setLevel(data.getLevel() + 1);
        data.setMaxHunger(Math.min(data.getMaxHunger() + 2, maxHungerCap));
        data.setFeedCount(0);
        
        // containsValue walks the whole id map; an id is handed out only once, the first time the
        // animal is at level 2 or above.
        if (data.getLevel() >= 2 && !animalIdMap.containsValue(animalId)) {
            animalIdMap.put(nextAnimalId, animalId);
            logDebug("Assigned Id " + nextAnimalId + " to UUID " + animalId);
            nextAnimalId++;
        }
        
        if (enableParticles && guiLevelUpEffectEnabled) {
            animal.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, 
                animal.getLocation().add(0, 1, 0), 20, 0.5, 0.5, 0.5, 0);
            animal.getWorld().playSound(animal.getLocation(), 
                Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        }
        
        // Writes to the in-memory dataBase only.
        saveAnimalData(animalId);
    }
    
    /**
     * Paid path to the next level: needs upgradeCost units of upgradeItem, then applies the same
     * growth as levelUpAnimal plus bondUpgradeGain bond. The caller has already refused animals at
     * maxLevel.
     */
    private void upgradeAnimal(Player player, Animals animal, UUID animalId, AnimalData data) {
        ItemStack costItem = new ItemStack(upgradeItem, upgradeCost);
        
        if (!player.getInventory().containsAtLeast(costItem, upgradeCost)) {
            player.sendMessage(getMessage(player, "not_enough_resources")
                .replace("{cost}", String.valueOf(upgradeCost))
                .replace("{upgrade_item}", upgradeItem.name().toLowerCase().replace("_", " ")));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return;
        }
        
        // The old values are captured before any change so the change messages can show before and
        // after.
        int oldLevel = data.getLevel();
        int oldBond = data.getBondLevel();
        int oldMaxHunger = data.getMaxHunger();
        
        // removeItem takes the full amount from as many matching stacks as needed.
        player.getInventory().removeItem(costItem);
        
        data.setLevel(data.getLevel() + 1);
        data.setMaxHunger(Math.min(data.getMaxHunger() + 2, maxHungerCap));
        data.setBondLevel(Math.min(data.getBondLevel() + bondUpgradeGain, 100));
        data.setFeedCount(0);
        
        if (data.getLevel() >= 2 && !animalIdMap.containsValue(animalId)) {
            animalIdMap.put(nextAnimalId, animalId);
            logDebug("Assigned Id " + nextAnimalId + " to UUID " + animalId + " via upgrade");
            nextAnimalId++;
        }
        
        updateHungerDisplay(animal, data);
        saveAnimalData(animalId);
        
        player.sendMessage(getMessage(player, "animal_upgraded")
            .replace("{level}", String.valueOf(data.getLevel()))
            .replace("{animal}", getAnimalDisplayName(animal)));
        
        player.sendMessage(getMessage(player, "upgrade_level_change")
            .replace("{old_level}", String.valueOf(oldLevel))
            .replace("{new_level}", String.valueOf(data.getLevel())));
        
        player.sendMessage(getMessage(player, "upgrade_max_hunger_change")
            .replace("{old_max_hunger}", String.valueOf(oldMaxHunger))
            .replace("{new_max_hunger}", String.valueOf(data.getMaxHunger())));
        
        player.sendMessage(getMessage(player, "upgrade_bond_change")
            .replace("{old_bond}", String.valueOf(oldBond))
            .replace("{new_bond}", String.valueOf(data.getBondLevel())));
        
        player.playSound(animal.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
        
        if (enableParticles && guiLevelUpEffectEnabled) {
            animal.getWorld().spawnParticle(Particle.ENCHANTMENT_TABLE,
                animal.getLocation().add(0, 1, 0), 20, 0.7, 0.7, 0.7, 0.1);
            animal.getWorld().spawnParticle(Particle.FIREWORKS_SPARK,
                animal.getLocation().add(0, 1, 0), 15, 0.5, 0.5, 0.5, 0.05);
        }
        
        // The upgrade path refreshes the menu here, so handleGUIAction does not refresh after
        // UPGRADE.
        refreshGUI(player, animal);
    }
    
    /**
     * The entity is removed first, and notifyNearbyPlayers still uses its last location. The cache
     * entry is removed before saveAnimalData so the save deletes the saved section. The numeric id
     * stays in animalIdMap.
     */
    private void handleAnimalDeath(Animals animal, UUID animalId) {
        animal.remove();
        notifyNearbyPlayers(animal, "animal_died");
        animalDataCache.remove(animalId);
        saveAnimalData(animalId);
    }
    
    /**
     * Reached from lethal hits with fromGUI false. A missing record is created so validation has a
     * level to check. The drop follows the kill result, and the entity plus its record and section
     * are then erased.
     */
    private void handleAnimalKill(Player player, Animals animal, boolean fromGUI) {
        UUID animalId = animal.getUniqueId();
        AnimalData data = getOrCreateAnimalData(animalId); 
        
        KillResult result = validateKillAttempt(player, data, fromGUI);
        ItemStack drop = getKillDrop(animal, data, result);
        
        if (drop != null) {
            animal.getWorld().dropItemNaturally(animal.getLocation(), drop);
        }
        
        // Removing the entity instead of letting it die keeps vanilla death drops from adding to
        // the plugin's drop.
        animal.remove(); 
        removeAnimalData(animalId); 
        saveAnimalData(animalId); 
        
        playKillEffects(player, animal);
        sendKillMessage(player, result);
        
        if (fromGUI) player.closeInventory();
      
    }

    /**
     * SUCCESS asks the handler for the full drop; a wrong tool or too low a level asks for the
     * reduced one. With no handler there is no drop at all.
     */
    private ItemStack getKillDrop(Animals animal, AnimalData data, KillResult result) {
        if (dropHandler == null) {
            LOGGER.warning("DropChanceHandler \u043d\u0435 \u0431\u044b\u043b \u0438\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0438\u0440\u043e\u0432\u0430\u043d! \u0414\u0440\u043e\u043f \u043d\u0435 \u0431\u0443\u0434\u0435\u0442 \u0432\u044b\u0434\u0430\u043d.");
            return null;
        }

        switch (result) {
            case SUCCESS:
                return dropHandler.getDrop(animal, data, true); 
            case WRONG_TOOL:
                return dropHandler.getDrop(animal, data, false);
            case LEVEL_TOO_LOW:
                return dropHandler.getDrop(animal, data, false);
            default:
                throw new IllegalStateException("Unexpected KillResult: " + result);
        }
    }

    /**
     * Menu kill: handleGUIAction has already checked the level, so the full drop mode is used. A
     * null drop sends the by-hand message.
     */
    private void killAnimalDirectly(Player player, Animals animal, UUID animalId, AnimalData data) {
        ItemStack drop = dropHandler.getDrop(animal, data, true); 
        
        if (drop != null) {
            animal.getWorld().dropItemNaturally(animal.getLocation(), drop);
            player.sendMessage(getMessage(player, "animal_killed"));
        } else {
            player.sendMessage(getMessage(player, "animal_killed_by_hand"));
        }
        
        // The record is removed before saveAnimalData, so the save erases the animal's section.
        removeAnimalData(animalId);
        animal.remove();
        saveAnimalData(animalId);
        
        player.closeInventory();
    }

    
    /**
     * Gives the stored resources as one stack. Overflow from a full inventory is dropped at the
     * animal. The count is reset whether or not a resource item is configured.
     */
    private void collectResources(Player player, Animals animal, UUID animalId, AnimalData data) {
        if (data.getResourceCount() == 0) {
            player.sendMessage(getMessage(player, "no_resources"));
            return;
        }
        
        ItemStack resource = getResourceItem(animal, data);
        if (resource != null) {
            HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(resource);
            
            for (ItemStack item : overflow.values()) {
                animal.getWorld().dropItemNaturally(animal.getLocation(), item);
            }
            
            player.sendMessage(getMessage(player, "resources_collected")
                .replace("{amount}", String.valueOf(resource.getAmount()))
                .replace("{item}", resource.getType().name().toLowerCase().replace('_', ' ')));
            
            player.playSound(animal.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
            
            if (enableParticles && guiBondParticlesEnabled) {
                animal.getWorld().spawnParticle(Particle.VILLAGER_HAPPY,
                    animal.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
            }
        }
        
        // Reset after giving, so the bonus amount never carries over to the next collection.
        data.setResourceCount(0);
        saveAnimalData(animalId);
    }
    
    /**
     * Closes the menu so the player can type, then stores a session object; the timeout below
     * compares identity with it, so an older timer cannot end a newer rename.
     */
    private void initiateAnimalRename(final Player player, final Animals animal) {
        player.closeInventory();
        player.sendMessage(getMessage(player, "rename_instruction"));
        final FixedMetadataValue session = new FixedMetadataValue(this, animal);
        player.setMetadata(RENAMING_ANIMAL_META_KEY, session);
        
        // Ends the rename session after RENAME_TIMEOUT_TICKS (600 ticks, 30 seconds at 20 TPS),
        // unless the metadata was already cleared by a reply or a cancel, or belongs to a newer
        // rename.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (player.hasMetadata(RENAMING_ANIMAL_META_KEY) && player.getMetadata(RENAMING_ANIMAL_META_KEY).get(0) == session) {
                    player.removeMetadata(RENAMING_ANIMAL_META_KEY, EvnoRio.this);
                    player.sendMessage(getMessage(player, "rename_cancelled"));
                }
            }
        }.runTaskLater(this, RENAME_TIMEOUT_TICKS);
    }
    
    /**
     * Re-checks the session, because the timeout may have cleared it between the chat message and
     * this main-thread task. The session is removed before validation, so a rejected name ends it
     * and the player must start again.
     */
    private void handleAnimalRename(Player player, String newName) {
        if (!player.hasMetadata(RENAMING_ANIMAL_META_KEY)) return;
        
        Object metaValue = player.getMetadata(RENAMING_ANIMAL_META_KEY).get(0).value();
        player.removeMetadata(RENAMING_ANIMAL_META_KEY, this);
        
        if (!(metaValue instanceof Animals) || !((Animals) metaValue).isValid()) { 
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }
        
        Animals animal = (Animals) metaValue;
        UUID animalId = animal.getUniqueId();
        AnimalData data = getAnimalData(animalId); 
        
        if (data == null) { 
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }
        
        // Checked in this order: longer than 20 characters, then empty, then the allowed
        // characters.
        if (newName.length() > MAX_NAME_LENGTH) {
            player.sendMessage(getMessage(player, "name_too_long"));
            return;
        }
        
        if (newName.isEmpty()) {
            player.sendMessage(getMessage(player, "name_empty"));
            return;
        }
        
        if (!isValidName(newName)) { 
            player.sendMessage(getMessage(player, "error_name"));
            return;
        }
        
        // Stored without colour codes; updateHungerDisplay prefixes the animal's name colour when
        // drawing.
        data.setCustomName(newName);
        updateHungerDisplay(animal, data);
        saveAnimalData(animalId);
        
        player.sendMessage(getMessage(player, "animal_renamed")
            .replace("{name}", newName));
        
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
        
        if (enableParticles) {
            animal.getWorld().spawnParticle(Particle.VILLAGER_HAPPY,
                animal.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
        }
    }
    
    
    
    /**
     * Runs only from feeding. The fed animal needs level 6 or more and no cooldown inside the last
     * five minutes, and the partner must be the same type within 8 blocks on each axis.
     */
    private void checkForBreeding(Player player, Animals animal, UUID animalId, AnimalData data) {
        if (data.getLevel() < MIN_BREEDING_LEVEL) return;
        
        if (breedingCooldowns.containsKey(animalId)) {
            long lastBreeding = breedingCooldowns.get(animalId);
            if (System.currentTimeMillis() - lastBreeding < BREEDING_COOLDOWN) {
                return;
            }
        }
        
        Animals partner = findBreedingPartner(animal, animalId);
        
        if (partner != null) {
            UUID partnerId = partner.getUniqueId();
            AnimalData partnerData = getAnimalData(partnerId); 
            
            // findBreedingPartner has already applied canBreed to the partner, so this repeats
            // that check.
            if (partnerData != null && canBreed(partnerData, partnerId)) {
                performBreeding(player, animal, partner, animalId, partnerId, data, partnerData);
            }
        }
    }
    
    /**
     * Level at least MIN_BREEDING_LEVEL and either no breeding record or a last breeding at least
     * BREEDING_COOLDOWN ms ago.
     */
    private boolean canBreed(AnimalData data, UUID animalId) {
        if (data.getLevel() < MIN_BREEDING_LEVEL) return false;
        
        if (breedingCooldowns.containsKey(animalId)) {
            long lastBreeding = breedingCooldowns.get(animalId);
            return System.currentTimeMillis() - lastBreeding >= BREEDING_COOLDOWN;
        }
        
        return true;
    }
    
    /**
     * Returns the first qualifying animal in the order getNearbyEntities gives, not the nearest.
     */
    private Animals findBreedingPartner(Animals animal, UUID animalId) {
        for (Entity nearbyEntity : animal.getNearbyEntities(8, 8, 8)) {
            if (!(nearbyEntity instanceof Animals)) continue;
            
            Animals nearbyAnimal = (Animals) nearbyEntity;
            if (nearbyAnimal.getType() == animal.getType() && 
                !nearbyAnimal.getUniqueId().equals(animalId)) {
                
                AnimalData nearbyData = getAnimalData(nearbyAnimal.getUniqueId()); 
                if (nearbyData != null && canBreed(nearbyData, nearbyAnimal.getUniqueId())) {
                    return nearbyAnimal;
                }
            }
        }
        return null;
    }
    
    /**
     * Both parents get the same timestamp before the baby spawns, so neither can breed again for
     * five minutes even if the code below fails.
     */
    private void performBreeding(final Player player,
                               final Animals parent1,
                               final Animals parent2,
                               final UUID parent1Id,
                               final UUID parent2Id,
                               final AnimalData data1,
                               final AnimalData data2) {
        long currentTime = System.currentTimeMillis();
        breedingCooldowns.put(parent1Id, currentTime);
        breedingCooldowns.put(parent2Id, currentTime);
        
        final Animals baby = (Animals) parent1.getWorld().spawnEntity(
            parent1.getLocation().add(0.5, 0, 0.5), parent1.getType());

        totalAnimalBirths++;
        // Only ageable entities can be made babies; the check keeps a non-ageable spawn from
        // throwing.
        if (baby instanceof Ageable) {
            ((Ageable) baby).setBaby();
        }
        
        UUID babyId = baby.getUniqueId();
        
        // Two level-6 parents give (6+6)/3 = 4; results below 1 are raised to 1.
        int inheritedLevel = Math.max(1, (data1.getLevel() + data2.getLevel()) / 3);
        // The average of the parents' max hunger, capped; the baby starts full because it is also
        // used as the starting hunger below.
        int inheritedMaxHunger = Math.min((data1.getMaxHunger() + data2.getMaxHunger()) / 2, maxHungerCap);
        // Parents at bond 100 and 80 give 180/4 = 45.
        int inheritedBond = (data1.getBondLevel() + data2.getBondLevel()) / 4;
        
        // The argument order is the constructor's: hunger, maxHunger, level, feedCount, bond,
        // resources.
        AnimalData babyData = new AnimalData(
            inheritedMaxHunger, inheritedMaxHunger, inheritedLevel,
            0, inheritedBond, 0
        );
        
        // put replaces any default record the spawn handler may already have made for the baby.
        setAnimalData(babyId, babyData); 
        saveAnimalData(babyId);
        updateHungerDisplay(baby, babyData);
        
        playBreedingEffects(parent1, parent2, baby);
        
        player.sendMessage(getMessage(player, "breeding_success")
            .replace("{animal}", getAnimalDisplayName(parent1))
            .replace("{baby_level}", String.valueOf(inheritedLevel))
            .replace("{baby_bond}", String.valueOf(inheritedBond)));
        
        // nextInt(7) yields 0..6, so the reward is 1 to 7 experience points.
        player.giveExp(random.nextInt(7) + 1);
        
        logDebug("Breeding successful: " + parent1.getType() + " (levels " + data1.getLevel() + 
                 " & " + data2.getLevel() + ") -> baby (level " + inheritedLevel + ")");
    }
        
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String cmdName = command.getName().toLowerCase();
        
        if (cmdName.equals("evnorio")) {
            if (args.length == 0) {
                sender.sendMessage(getMessage(sender, "plugin_active"));
                return true;
            }
            
            if (args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("evnorio.reload")) {
                    sender.sendMessage(getMessage(sender, "no_permission"));
                    return true;
                }
                reloadPlugin(sender);
                return true;
            }
            
            // Debug needs a player sender, since it reads that player's last-animal metadata.
            if (args[0].equalsIgnoreCase("debug") && sender instanceof Player) {
                handleDebugCommand((Player) sender);
                return true;
            }
            
            // Without evnorio.admin, "resources" is treated like an unknown argument.
            if (args[0].equalsIgnoreCase("resources") && sender.hasPermission("evnorio.admin")) {
                handleResourceCheckCommand(sender);
                return true;
            }
        }
        
        if (cmdName.equals("animalhome")) {
            if (sender instanceof Player) {
                if (animalHomeManager != null) {
                    // The home manager's return value goes straight back to the server.
                    return animalHomeManager.handleCommand((Player) sender, args);
                } else {
                    sender.sendMessage(ChatColor.RED + "Animal home feature is disabled.");
                    return true;
                }
            }
            sender.sendMessage("This command is for players only.");
            return true;
        }
        
        if (cmdName.equals("sp")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                
                if (!player.hasPermission("evnorio.ride")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return true;
                }
                
                handleSpCommand(player);
                return true;
            }
            
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }
        
        return false;
    }
    
    /**
     * Saves before re-reading config, so in-memory changes are persisted. The cache itself is not
     * reloaded, so existing animals keep their values and changed default values only affect new
     * records.
     */
    private void reloadPlugin(CommandSender sender) {
        // Cancels every task of this plugin before rescheduling, so a reload does not stack
        // duplicate timers. This also cancels pending rename timeouts and GUI refreshes, and the
        // home, clean-up and riding upkeep timers, which start again below.
        getServer().getScheduler().cancelTasks(this);
        
        saveAllAnimalData();
        
        
        reloadConfig();
        config = getConfig();
        
        loadMessages();
        loadConfigValues();
        
        // Restarted in the order that enabling started them.
        if (animalHomeManager != null) animalHomeManager.startBoundaryEnforcement();
        if (crutch != null) crutch.startMaintenanceTasks();
        if (animalRidingSystem != null && !isRidingDisabled()) animalRidingSystem.startMaintenanceTask();
        startScheduledTasks();
        
        // Message keys are looked up after the messages reload, so this confirmation already uses
        // the new text.
        sender.sendMessage(getMessage(sender, "config_reloaded"));
    }
    
    /**
     * Prints the cached record and breeding readiness for the player's last-clicked animal; a
     * missing record prints "null" instead.
     */
    private void handleDebugCommand(Player player) {
        Animals animal = getAnimalFromMetadata(player);
        if (animal == null) {
            player.sendMessage(ChatColor.RED + "No valid animal in metadata. Right-click an animal first.");
            return;
        }
        
        AnimalData data = getAnimalData(animal.getUniqueId()); 
        player.sendMessage(ChatColor.GREEN + "Animal: " + animal.getType() + 
            " (UUID: " + animal.getUniqueId() + ")");
        player.sendMessage(ChatColor.GREEN + "Data: " + (data != null ? 
            "Hunger=" + data.getHunger() + "/" + data.getMaxHunger() + 
            ", Level=" + data.getLevel() + 
            ", Bond=" + data.getBondLevel() + "%" +
            ", Resources=" + data.getResourceCount() +
            ", Name=" + (data.getCustomName() != null ? data.getCustomName() : "none") : "null"));
        
        if (data != null) {
            boolean canBreed = canBreed(data, animal.getUniqueId());
            player.sendMessage(ChatColor.GREEN + "Breeding: Level " + data.getLevel() + "/" + MIN_BREEDING_LEVEL + 
                " (min), " + (data.getLevel() >= MIN_BREEDING_LEVEL ? "\u2713" : "\u2717") + " Level OK, " +
                (canBreed ? "\u2713 Ready" : "\u2717 On cooldown/LowLvl"));
        }
    }
    
    /**
     * Picks the nearest supported, non-ignored animal that is strictly less than 5 blocks away and
     * has a record at level 6 or more. Then it refuses animals that already carry a rider or have
     * less than half of their max hunger.
     */
    private void handleSpCommand(Player player) {
        Animals closestAnimal = null;
        double closestDistance = 5.0;
        
        for (Entity entity : player.getNearbyEntities(5, 5, 5)) {
            if (entity instanceof Animals) {
                Animals animal = (Animals) entity;
                if (isSupportedAnimal(animal) && !isEntityTypeIgnored(animal.getType())) { 
                    double distance = player.getLocation().distance(animal.getLocation());
                    if (distance < closestDistance) {
                        AnimalData data = getAnimalData(animal.getUniqueId()); 
                        if (data != null && data.getLevel() >= MIN_BREEDING_LEVEL) {
                            closestAnimal = animal;
                            closestDistance = distance;
                        }
                    }
                }
            }
        }
        
        if (closestAnimal == null) {
            player.sendMessage(getMessage(player, "no_rideable_animal_nearby"));
            return;
        }
        
        if (closestAnimal.getPassengers().size() > 0) {
            player.sendMessage(getMessage(player, "animal_already_ridden"));
            return;
        }
        
        AnimalData data = getAnimalData(closestAnimal.getUniqueId()); 
        // data cannot be null here, because an animal was only chosen if it had a record.
        if (data.getHunger() < data.getMaxHunger() / 2) {
            player.sendMessage(getMessage(player, "animal_too_hungry"));
            return;
        }
        
        animalRidingSystem.startRidingCommand(player, closestAnimal, data);
    }
    
    
    /**
     * Three modes: ignored types get their nameplate hidden; with the display disabled only a
     * custom coloured name is shown; otherwise the configured format is filled. Example: type
     * display name "Cow", yellow name colour, level 3, hunger 7/10 gives "§eCow §e[§6Lvl 3§e]
     * [§a███████▒▒▒§r]".
     */
    public void updateHungerDisplay(Animals animal, AnimalData data) {
        if (animal == null || data == null) return;
        if (isEntityTypeIgnored(animal.getType())) {
            animal.setCustomNameVisible(false);
            return;
        }
        if (!entityDisplayEnabled) {
            String customName = data.getColoredName(animal.getType().name()); 
            if (customName != null && !customName.trim().isEmpty()) {
                animal.setCustomName(customName);
                animal.setCustomNameVisible(true);
            } else {
                animal.setCustomNameVisible(false);
            }
            return;
        }
        
        // Custom mob types take the place of the vanilla type name, so they can have their own
        // display_name entry.
        String animalTypeKey = getAnimalTypeKey(animal); 
        String displayName = config.getString("animals." + animalTypeKey + ".display_name", animalTypeKey);
        
        String name = data.getCustomName() != null ? data.getCustomName() : displayName;
        ChatColor nameColor = data.getNameColor(); 
        String coloredName = nameColor + name;
        
        String levelPart = "";
        String bondPart = "";
        String barPart = "";
        
        if (entityDisplayShowLevel) {
            levelPart = " \u00a7e[\u00a76Lvl " + data.getLevel() + "\u00a7e]";
        }
        
        if (entityDisplayShowBond) {
            bondPart = " \u00a7d[" + data.getBondLevel() + "%\u00a7d]";
        }
        
        if (entityDisplayBarEnabled) {
            barPart = " " + buildHungerBar(data);
        }
        
        // trim only strips outer spaces, so the leading space each part carries only separates
        // parts inside the text.
        String displayText = entityDisplayFormat
            .replace("{name}", coloredName)
            .replace("{level}", levelPart)
            .replace("{bond}", bondPart)
            .replace("{bar}", barPart)
            .trim();
        
        // Translates & codes from config, such as the bar colours, after all parts are joined.
        animal.setCustomName(ChatColor.translateAlternateColorCodes('&', displayText));
        animal.setCustomNameVisible(true);
    }
    
    /**
     * Example: hunger 7/10 gives 0.7 and 7 of 10 cells filled in the full colour; 3/10 gives 0.3,
     * below 0.4, so 3 cells in the hunger colour. The cast truncates, so 9.9 filled becomes 9.
     */
    private String buildHungerBar(AnimalData data) {
        double hungerPercent = (double) data.getHunger() / data.getMaxHunger();
        int filledBars = (int)(entityDisplayBarLength * hungerPercent);
        
        String barColor = (hungerPercent < 0.4) ? entityDisplayBarHungerColor : entityDisplayBarFullColor;
        StringBuilder bar = new StringBuilder();
        bar.append(barColor);
        
        for (int i = 0; i < entityDisplayBarLength; i++) {
            bar.append(i < filledBars ? "\u2588" : "\u2592"); 
        }
        
        bar.append(ChatColor.RESET);
        return "[" + bar + "]";
    }
    
    /**
     * A per-type override under animals.<type>.food_values.<MATERIAL> wins. Next come the built-in
     * per-material keys, and any other material restores hungerRestoreAmount.
     */
    private int getFoodValue(Material foodType, String animalType) {
        String configPath = "animals." + animalType + ".food_values." + foodType.name();
        if (config.contains(configPath)) {
            return config.getInt(configPath);
        }
        
        switch (foodType) {
            case HAY_BLOCK: return config.getInt("food-values.hay_block", 5);
            case WHEAT: return config.getInt("food-values.wheat", 1);
            case GOLDEN_CARROT: return config.getInt("food-values.golden_carrot", 3);
            case CARROT: return config.getInt("food-values.carrot", 2);
            case POTATO: return config.getInt("food-values.potato", 2);
            case BEETROOT: return config.getInt("food-values.beetroot", 1);
            case APPLE: return config.getInt("food-values.apple", 2);
            default: return hungerRestoreAmount;
        }
    }
    
    /**
     * Menu kills only check the level. Hit kills check the level first and then the tool, e.g.
     * with SHEARS required, a level-2 animal hit with a sword gives WRONG_TOOL.
     */
    private KillResult validateKillAttempt(Player player, AnimalData data, boolean fromGUI) {
        if (fromGUI) {
            return data.getLevel() >= killRequiredLevel ? KillResult.SUCCESS : KillResult.LEVEL_TOO_LOW;
        }
        
        ItemStack heldItem = player.getInventory().getItemInMainHand();
        // An empty required item means any held item, or an empty hand, counts as the right tool.
        boolean hasRequiredTool = killRequiredItem.isEmpty() || 
            (heldItem != null && heldItem.getType().name().equalsIgnoreCase(killRequiredItem));
        
        if (data.getLevel() < killRequiredLevel) {
            return KillResult.LEVEL_TOO_LOW;
        }

        return hasRequiredTool ? KillResult.SUCCESS : KillResult.WRONG_TOOL;
    }
    
    /**
     * Computes every value first and then replaces tokens in one chain. No token is a substring of
     * another, e.g. "{hunger}" does not occur inside "{hunger_percent}", so the replacement order
     * does not garble results. Null text returns "".
     */
    public String processEnhancedPlaceholders(String text, Animals animal, AnimalData data) {
        if (text == null) return "";
        
        String animalType = animal.getType().name().toLowerCase();
        String displayName = config.getString("animals." + animalType + ".display_name", animalType);

        List<String> feedItemsList = config.getStringList("animals." + animalType + ".feed_items");
        String feedItemsStr = feedItemsList.isEmpty() ? "none" : 
            feedItemsList.stream().map(item -> item.toLowerCase().replace("_", " ")).collect(Collectors.joining(", "));
        
        List<String> resourceItemsList = config.getStringList("animals." + animalType + ".resource_items");
        String resourceType = "none";
        
        if (!resourceItemsList.isEmpty()) {
            // At bond 75 or more, with the default threshold, the second listed resource item is
            // shown, matching what getResourceItem gives.
            int index = (data.getBondLevel() >= bondThresholdRareDrops && resourceItemsList.size() > 1) ? 1 : 0;
            resourceType = resourceItemsList.get(index).toLowerCase().replace("_", " ");
        }
        
        int nextThreshold = getNextBondThreshold(data.getBondLevel());
        String bondEffects = getBondEffects(data.getBondLevel());
        // A max hunger of 0 gives 0% instead of dividing by zero.
        double hungerPercent = data.getMaxHunger() > 0 ? (double) data.getHunger() / data.getMaxHunger() * 100 : 0;
        String hungerStatus = getHungerStatus(data.getHunger(), data.getMaxHunger());
        String customName = data.getCustomName() != null ? data.getCustomName() : displayName;
        // Kept at 1 or more so level 0 does not show 0 required feedings.
        int requiredFeeds = Math.max(1, feedingsPerLevel * data.getLevel());
        // Bond 60 gives 1.60.
        double bondMultiplier = 1.0 + (data.getBondLevel() / 100.0);
        // A chance of 0.05 is shown as "5.00%".
        double productionRate = getProductionChance(data) * 100;
        String dropQuality = getDropQuality(data.getLevel());
        
        String homeStatus = "N/A";
        String homeRadius = "N/A";
        String homeCenter = "N/A";
        String defaultRadius = "N/A";
        
        // Without a home manager every home token shows N/A; with one, an animal without a home
        // shows "Not set", radius 0 and "---".
        if (animalHomeManager != null) {
            AnimalHomeManager.HomeData homeData = animalHomeManager.getHomeData(animal.getUniqueId());
            if (homeData != null) {
                homeStatus = "&aSet";
                homeRadius = String.valueOf(homeData.getRadius());
                Location center = homeData.getCenter();
                // %.0f rounds each coordinate to a whole number, e.g. 12.6 shows as 13.
                homeCenter = String.format("X: %.0f, Y: %.0f, Z: %.0f", center.getX(), center.getY(), center.getZ());
            } else {
                homeStatus = "&cNot set";
                homeRadius = "0";
                homeCenter = "---";
            }
            defaultRadius = String.valueOf(animalHomeManager.getDefaultRadius());
        }
        
        return ChatColor.translateAlternateColorCodes('&', 
            text.replace("{animal_name}", displayName)
                .replace("{hunger}", String.valueOf(data.getHunger()))
                .replace("{maxhunger}", String.valueOf(data.getMaxHunger()))
                .replace("{hunger_percent}", String.format("%.0f", hungerPercent))
                .replace("{hunger_status}", hungerStatus)
                .replace("{level}", String.valueOf(data.getLevel()))
                .replace("{max_level}", String.valueOf(maxLevel))
                .replace("{bond}", String.valueOf(data.getBondLevel()))
                .replace("{feed_count}", String.valueOf(data.getFeedCount()))
                .replace("{required_feeds}", String.valueOf(requiredFeeds))
                .replace("{resources}", String.valueOf(data.getResourceCount()))
                .replace("{resource_type}", resourceType)
                .replace("{feed_items}", feedItemsStr)
                .replace("{hunger_restore}", String.valueOf(hungerRestoreAmount))
                .replace("{bond_gain}", String.valueOf(bondFeedingGain))
                .replace("{bond_multiplier}", String.format("%.2f", bondMultiplier))
                .replace("{production_rate}", String.format("%.2f%%", productionRate))
                .replace("{name}", customName)
                .replace("{nextlevel}", String.valueOf(data.getLevel() + 1))
                .replace("{upgrade_cost}", String.valueOf(upgradeCost))
                .replace("{upgrade_item}", upgradeItem.name().toLowerCase().replace("_", " "))
                .replace("{min_kill_level}", String.valueOf(killRequiredLevel))
                .replace("{drop_quality}", dropQuality)
                .replace("{next_threshold}", String.valueOf(nextThreshold))
                .replace("{bond_effects}", bondEffects)
                .replace("{upgrade_bond_gain}", String.valueOf(bondUpgradeGain))
                .replace("{resource_threshold}", String.valueOf(bondThresholdResource) + "%")
                .replace("{status}", homeStatus)
                .replace("{radius}", homeRadius)
                .replace("{center}", homeCenter)
                .replace("{default_radius}", defaultRadius)
        );
    }
     
    /**
     * Corner block by bond, with defaults: 75+ gold, 50+ iron, 25+ copper, otherwise cobblestone;
     * bond 60 gets iron with the silver label. Each corner item is tagged with a non_pickup byte
     * in its persistent data.
     */
    private void addSpecialDecorations(Inventory gui, String layoutType, AnimalData data) {
        Material decorMaterial;
        String decorKey;
        
        if (data.getBondLevel() >= bondThresholdRareDrops) {
            decorMaterial = Material.GOLD_BLOCK;
            decorKey = "decoration_gold";
        } else if (data.getBondLevel() >= bondThresholdResource) {
            decorMaterial = Material.IRON_BLOCK;
            decorKey = "decoration_silver";
        } else if (data.getBondLevel() >= 25) {
            decorMaterial = Material.COPPER_BLOCK;
            decorKey = "decoration_bronze";
        } else {
            decorMaterial = Material.COBBLESTONE;
            decorKey = "decoration_base";
        }
        
        int[] cornerSlots = getCornerSlots(layoutType);
        
        for (int slot : cornerSlots) {
            // The corner slots are non-negative constants, so only the upper bound needs checking.
            if (slot >= gui.getSize()) continue;
            
            ItemStack decorItem = new ItemStack(decorMaterial);
            ItemMeta meta = decorItem.getItemMeta();
            
            if (meta != null) {
                meta.setDisplayName(getMessage(null, decorKey));
                meta.setLore(Arrays.asList(
                    getMessage(null, "decoration_bond_level")
                        .replace("{bond}", String.valueOf(data.getBondLevel())),
                    getMessage(null, "decoration_bond_status")
                        .replace("{status}", getBondStatus(data.getBondLevel()))
                ));
                
                meta.getPersistentDataContainer().set(
                    new NamespacedKey(this, "non_pickup"),
                    PersistentDataType.BYTE,
                    (byte) 1
                );
                
                decorItem.setItemMeta(meta);
            }
            
            gui.setItem(slot, decorItem);
        }
    }
    
    /**
     * The particles depend on the settings, but the burp sound always plays.
     */
    private void playFeedingEffects(Animals animal) {
        if (enableParticles && guiBondParticlesEnabled) {
            animal.getWorld().spawnParticle(Particle.HEART, 
                animal.getLocation().add(0, 1, 0), 5);
            totalParticlesSpawned++;
        }
        animal.getWorld().playSound(animal.getLocation(), 
            Sound.ENTITY_PLAYER_BURP, 1.0f, 1.0f);
        totalSoundsPlayed++; 
    }
    
    /**
     * Hearts over both parents and sparkles over the baby, then the baby's ambient sound 20 ticks
     * later if it still exists. Types without a listed sound use the eating sound.
     */
    private void playBreedingEffects(Animals parent1, Animals parent2, Animals baby) {
        if (enableParticles) {
            parent1.getWorld().spawnParticle(Particle.HEART, 
                parent1.getLocation().add(0, 2, 0), 5, 0.5, 0.5, 0.5, 0);
            parent2.getWorld().spawnParticle(Particle.HEART, 
                parent2.getLocation().add(0, 2, 0), 5, 0.5, 0.5, 0.5, 0);
            baby.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, 
                baby.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
            totalParticlesSpawned += 3;
        }
        
        parent1.getWorld().playSound(parent1.getLocation(), 
            Sound.ENTITY_GENERIC_EAT, 1.0f, 1.0f);
        totalSoundsPlayed++; 
        
        new BukkitRunnable() {
            @Override
            public void run() {
                if (baby.isValid()) {
                    Sound babySound;
                    switch (baby.getType()) {
                        case COW: babySound = Sound.ENTITY_COW_AMBIENT; break;
                        case SHEEP: babySound = Sound.ENTITY_SHEEP_AMBIENT; break;
                        case PIG: babySound = Sound.ENTITY_PIG_AMBIENT; break;
                        case CHICKEN: babySound = Sound.ENTITY_CHICKEN_AMBIENT; break;
                        default: babySound = Sound.ENTITY_GENERIC_EAT; break;
                    }
                    baby.getWorld().playSound(baby.getLocation(), babySound, 0.8f, 1.5f);
                    totalSoundsPlayed++; 
                }
            }
        }.runTaskLater(this, 20L);
    }
    
    /**
     * The hurt sound is played to the killer only, at the animal's location.
     */
    private void playKillEffects(Player player, Animals animal) {
        player.playSound(animal.getLocation(), Sound.ENTITY_GENERIC_HURT, 1.0f, 1.0f);
        totalSoundsPlayed++; 
        if (enableParticles) {
            animal.getWorld().spawnParticle(Particle.SMOKE_NORMAL, 
                animal.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
            totalParticlesSpawned++;
        }
    }
    
    /**
     * On enable, every online evnorio.admin holder gets a clickable notice. The literal text is
     * both the lookup key and the fallback, so without a matching messages entry the text itself
     * is sent.
     */
    private void sendAdminPatreonMessage() {
        String messageKey = "&e[EvnoRio] &7You are using the PAID version of the plugin, thank you for your support!"; 
        String message = messages.getString(language + "." + messageKey, messageKey);
        
        String coloredMessage = ChatColor.translateAlternateColorCodes('&', message);
        
        TextComponent clickableMessage = new TextComponent(coloredMessage);
        clickableMessage.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://patreon.com/ExampleAuthor"));
        clickableMessage.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder("Click to visit Patreon!").create()));
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("evnorio.admin")) {
                player.spigot().sendMessage(clickableMessage);
            }
        }
    }
    
    /**
     * Join-time notice with a click action and hover text; the message key falls back to the
     * inline text.
     */
    private void sendAdminPatreonMessage(Player player) {
        String messageKey = "free_version_notice"; 
        String message = messages.getString(language + "." + messageKey, 
            "&e[EvnoRio] &7This is the free version of the plugin! Unlock the full version at &b&npatreon.com/ExampleAuthor&7!");
        String coloredMessage = ChatColor.translateAlternateColorCodes('&', message);
        
        TextComponent clickableMessage = new TextComponent(coloredMessage);
        clickableMessage.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://patreon.com/ExampleAuthor"));
        clickableMessage.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder("Click to visit Patreon!").create()));
        player.spigot().sendMessage(clickableMessage);
    }
    
    /**
     * Always false while ignoring is disabled, whatever the set holds.
     */
    private boolean isEntityTypeIgnored(EntityType type) {
        if (ignoreEntitiesEnabled && ignoredEntityTypes != null) {
            return ignoredEntityTypes.contains(type.name());
        }
        return false;
    }
    
    /**
     * The expansion is registered only when PlaceholderAPI is installed.
     */
    private void registerPlaceholderAPI() {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new EvnoRioExpansion(this).register();
            LOGGER.info("PlaceholderAPI support enabled.");
        }
    }
    
    /**
     * computeIfAbsent makes creation atomic on the ConcurrentHashMap, so two concurrent callers
     * get the same instance. The defaults are read from config on every creation. An animal
     * evicted from the cache while absent first gets its saved values back from data.yml.
     */
    public AnimalData getOrCreateAnimalData(UUID id) {
        // Restores an evicted animal's record from its saved section before computeIfAbsent, so
        // defaults are only used for animals that have never been saved.
        if (!animalDataCache.containsKey(id) && dataBase.contains(id.toString())) {
            loadAnimalDataFromConfig(id, id.toString());
        }
        return animalDataCache.computeIfAbsent(id, k -> {
            logDebug("Creating new default data for " + id);
            int defaultHunger = config.getInt("default_values.hunger", 10);
            int defaultMaxHunger = config.getInt("default_values.max_hunger", 10);
            int defaultLevel = config.getInt("default_values.level", 1);
            int defaultBond = config.getInt("default_values.bond", 0);
            int defaultResources = config.getInt("default_values.resources", 0);
            int defaultFeedCount = config.getInt("default_values.feed_count", 0);

            return new AnimalData(defaultHunger, defaultMaxHunger, defaultLevel, defaultFeedCount, defaultBond, defaultResources);
        });
    }
    
    /**
     * The size is always 54, so getGUILayoutType gives "large", and the large positions, borders
     * and second-page slots are the ones used.
     */
    private int getGUISize(Animals animal) {
        return 54;
    }
    
    /**
     * Maps inventory size to layout: 27 is small, 45 is medium, and any other size is large.
     */
    private String getGUILayoutType(int size) {
        switch (size) {
            case 27:
                return "small";
            case 45:
                return "medium";
            default:
                return "large";
        }
    }
    
    /**
     * Creates a record if needed, then uses the custom name, then the configured display name,
     * then the raw enum name such as "COW".
     */
    private String getGUITitle(Animals animal, String layoutType) {
        String animalType = animal.getType().name().toLowerCase();
        AnimalData data = getOrCreateAnimalData(animal.getUniqueId());
        String displayName = data.getCustomName() != null ? data.getCustomName() :
            config.getString("animals." + animalType + ".display_name", animal.getType().name());

        String titleTemplate;
        switch (layoutType) {
            case "small":
                titleTemplate = guiTitleSmall;
                break;
            case "medium":
                titleTemplate = guiTitleMedium;
                break;
            default:
                titleTemplate = guiTitleLarge;
        }
        
        return ChatColor.translateAlternateColorCodes('&', 
            titleTemplate.replace("{animal_name}", displayName));
    }
    
    /**
     * Treats a missing compatibility helper as unsupported, so handlers that use this simply
     * ignore the entity.
     */
    private boolean isSupportedAnimal(Entity entity) {
        if (compatibility == null) {
            logDebug("PluginCompatibility is null, entity check failed.");
            return false;
        }
        return compatibility.isSupportedEntity(entity);
    }
    
    /**
     * The feed list is read under the animal's type key, so custom mob types use their own
     * animals.<type>.feed_items list.
     */
    private boolean hasValidFeedItemForAnimal(Player player, Animals animal) {
        if (compatibility == null) {
            logDebug("PluginCompatibility is null, feed item check failed.");
            return false;
        }
        
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getAmount() <= 0) return false;
        
        String animalTypeKey = getAnimalTypeKey(animal);
        List<String> feedItems = config.getStringList("animals." + animalTypeKey + ".feed_items");
        
        return compatibility.isValidFeedItem(item, feedItems);
    }
    
    private String getAnimalTypeKey(Animals animal) {
        if (compatibility.isMythicMobsEnabled() && compatibility.isMythicMob(animal)) {
            String mythicType = compatibility.getMythicMobType(animal);
            if (mythicType != null) {
                return mythicType.toLowerCase();
            }
        }
        return animal.getType().name().toLowerCase();
    }
    
    /**
     * Four corners of each grid of nine columns; six rows gives 0, 8, 45 and 53.
     */
    private int[] getCornerSlots(String layoutType) {
        switch (layoutType.toLowerCase()) {
            case "small":
                return new int[]{0, 8, 18, 26};
            case "medium":
                return new int[]{0, 8, 36, 44};
            case "large":
                return new int[]{0, 8, 45, 53};
            default:
                return new int[]{0, 8, 45, 53};
        }
    }
    
    /**
     * For players, the configured language is used unless it is "default", in which case the
     * language part of the client locale is used, such as "ru" for "ru_ru". Non-players, including
     * null, always get "en". A missing key falls back to the "en" entry, and then to a visible
     * "Message not found" text.
     */
    public String getMessage(CommandSender sender, String key) {
        String locale = sender instanceof Player && !language.equals("default") ? language
            : sender instanceof Player ? ((Player) sender).getLocale().split("_")[0] : "en";
        String message = messages.getString(locale + "." + key, messages.getString("en." + key, "Message not found: " + key));
        return ChatColor.translateAlternateColorCodes('&', message);
    }
    
    /**
     * Gated by the debug setting; messages go through the named logger with a [DEBUG] prefix.
     */
    public void logDebug(String message) {
        if (debug) {
            LOGGER.info("[DEBUG] " + message);
        }
    }
    
    /**
     * getMaterial needs the exact enum name, hence the upper-casing. A null name throws inside the
     * try and also falls back.
     */
    private Material getMaterialSafely(String materialName, Material fallback) {
        try {
            Material material = Material.getMaterial(materialName.toUpperCase());
            if (material != null) return material;
            
            LOGGER.warning("Invalid material: " + materialName + ", using fallback: " + fallback.name());
            return fallback;
        } catch (Exception e) {
            LOGGER.warning("Error parsing material: " + materialName + ", using fallback: " + fallback.name());
            return fallback;
        }
    }
    
    
    /**
     * A new value replaces the player's previous value from this plugin, so only the latest animal
     * is remembered.
     */
    private void setLastAnimalMetadata(Player player, Animals animal) {
        player.setMetadata(LAST_ANIMAL_META_KEY, new FixedMetadataValue(this, animal));
    }
    
    /**
     * Stale metadata, whose animal is removed or invalid, is cleared here, so later lookups return
     * null at once.
     */
    public Animals getAnimalFromMetadata(Player player) {
        if (!player.hasMetadata(LAST_ANIMAL_META_KEY)) return null;
        
        Object value = player.getMetadata(LAST_ANIMAL_META_KEY).get(0).value();
        if (value instanceof Animals && ((Animals) value).isValid()) {
            return (Animals) value;
        } else {
            player.removeMetadata(LAST_ANIMAL_META_KEY, this);
            return null;
        }
    }
    
    /**
     * Linear scan of the id map; -1 means no id has been assigned.
     */
    private int getAnimalId(UUID id) {
        return animalIdMap.entrySet().stream()
            .filter(entry -> entry.getValue().equals(id))
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse(-1);
    }
    
    @EventHandler
    public void onPlayerInteractEntityVanillaMilk(PlayerInteractEntityEvent event) {
        if (disableVanillaMilking) return;
        if (!(event.getRightClicked() instanceof Animals)) return;
        if (event.getHand() != EquipmentSlot.HAND) return;
        
        Animals animal = (Animals) event.getRightClicked();
        if (isEntityTypeIgnored(animal.getType())) return; 
        
        Player player = event.getPlayer();
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        
        if (itemInHand.getType() != Material.BUCKET) return;
        
        String animalTypeKey = animal.getType().name().toUpperCase();
        if (!vanillaMilkableAnimals.contains(animalTypeKey)) return;
        
        // nextDouble(100) gives [0, 100), so a chance of 30 succeeds on 29.9 and fails on 30.0,
        // and a chance of 100 always succeeds.
        if (ThreadLocalRandom.current().nextDouble(100) >= vanillaMilkingChance) {
            String failureMsg = vanillaMilkingFailureMsg
                .replace("{animal_name}", getAnimalDisplayName(animal));
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', failureMsg));
            return;
        }
        
        ItemStack milkBucket = new ItemStack(Material.MILK_BUCKET);
        
        // A full inventory drops the milk at the animal instead of losing it.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(milkBucket);
        if (!overflow.isEmpty()) {
            for (ItemStack item : overflow.values()) {
                animal.getWorld().dropItemNaturally(animal.getLocation(), item);
            }
        }
        
        // A single bucket is replaced by air; a stack just shrinks by one.
        if (itemInHand.getAmount() == 1) {
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        } else {
            itemInHand.setAmount(itemInHand.getAmount() - 1);
            
        }
        
        animal.getWorld().playSound(animal.getLocation(), Sound.ENTITY_COW_MILK, 1.0f, 1.0f);
        totalSoundsPlayed++; 
        
        // Cancelled so vanilla milking cannot hand out a second bucket.
        event.setCancelled(true);
    }
    
    @EventHandler
    public void onPlayerInteractEntityBlockVanillaMilk(PlayerInteractEntityEvent event) {
        if (!disableVanillaMilking) return;
        if (!(event.getRightClicked() instanceof Animals)) return;
        if (event.getHand() != EquipmentSlot.HAND) return;
        
        Animals animal = (Animals) event.getRightClicked();
        if (isEntityTypeIgnored(animal.getType())) return;
        
        if (animal.getType() != EntityType.COW && animal.getType() != EntityType.MUSHROOM_COW) {
            return;
        }
        
        Player player = event.getPlayer();
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        
        if (itemInHand.getType() == Material.BUCKET) {
            event.setCancelled(true);
        }
    }
    
    public AnimalData getAnimalData(UUID id) {
        return animalDataCache.get(id);
    }
    
    public void setAnimalData(UUID id, AnimalData data) {
        animalDataCache.put(id, data);
    }
    
    public void removeAnimalData(UUID id) {
        animalDataCache.remove(id);
    }
    
    /**
     * Returns the live cache map; changes made through it affect the records directly.
     */
    public Map<UUID, AnimalData> getAnimalDataCache() {
        return animalDataCache;
    }
    
    public Map<Integer, UUID> getAnimalIdMap() {
        return animalIdMap;
    }
    
    public PluginCompatibility getCompatibility() {
        return compatibility;
    }
    
    public CustomDropManager getCustomDropManager() {
        return customDropManager;
    }
    
    public AnimalDataManager getAnimalDataManager() {
        return animalDataManager;
    }
    
    public EvnoRioCrutch getCrutch() {
        return crutch;
    }
    
    public boolean isRidingDisabled() {
        return disableRiding;
    }
    
    public boolean isResourceCollectionDisabled() {
        return disableResourceCollection;
    }
    
    public boolean isVanillaMilkingDisabled() {
        return disableVanillaMilking;
    }
    
    private String getAnimalDisplayName(Animals animal) {
        return compatibility.getEntityDisplayName(animal);
    }
    
    /**
     * Picks one of four escaped symbols from the current second modulo 4 and puts it in place of
     * one marker character. The symbol only changes when the menu is rebuilt.
     */
    private String addAnimatedElements(String display, AnimalData data) {
        long time = System.currentTimeMillis() / 1000;
        String[] animations = {"\u2726", "\u2727", "\u2605", "\u2606"};
        String currentAnim = animations[(int)(time % animations.length)];
        return display.replace("\u2728", currentAnim);
    }
    
    /**
     * Handles the first matching token type only, checked in the order hunger, bond, level; e.g.
     * hunger 5/10 on a 20-cell bar gives 10 filled cells.
     */
    private String addProgressBars(String line, AnimalData data) {
        if (line.contains("{hunger_bar}")) {
            String hungerBar = createProgressBar(data.getHunger(), data.getMaxHunger(), 
                ChatColor.GREEN, ChatColor.RED, 20);
            return line.replace("{hunger_bar}", hungerBar);
        } else if (line.contains("{bond_bar}")) {
            String bondBar = createProgressBar(data.getBondLevel(), 100, 
                ChatColor.LIGHT_PURPLE, ChatColor.GRAY, 20);
            return line.replace("{bond_bar}", bondBar);
        } else if (line.contains("{level_bar}")) {
            String levelBar = createProgressBar(data.getLevel(), maxLevel, 
                ChatColor.GOLD, ChatColor.DARK_GRAY, 10);
            return line.replace("{level_bar}", levelBar);
        }
        
        return line;
    }
    
    /**
     * A max of 0 is treated as 1. A current above max gives more filled cells than length, and the
     * empty loop then adds none. Example: bond 37/100 on 15 cells is 5.55, truncated to 5 filled.
     */
    private String createProgressBar(int current, int max, ChatColor fillColor, ChatColor emptyColor, int length) {
        if (max == 0) max = 1;
        int filled = (int)((double)current / max * length);
        
        StringBuilder bar = new StringBuilder();
        bar.append(fillColor);
        for (int i = 0; i < filled; i++) {
            bar.append("\u2588"); 
        }
        bar.append(emptyColor);
        for (int i = filled; i < length; i++) {
            bar.append("\u2592"); 
        }
        bar.append(ChatColor.RESET);
        
        return bar.toString();
    }
    
    private void addDynamicLore(List<String> lore, String itemType, AnimalData data) {
        switch (itemType) {
            case "hunger_display":
                lore.add("");
                lore.add(getMessage(null, "hunger_status"));
                lore.add(createProgressBar(data.getHunger(), data.getMaxHunger(), 
                    ChatColor.GREEN, ChatColor.RED, 15));
                break;
                
            case "bond_display":
                lore.add("");
                lore.add(getMessage(null, "bond_progress"));
                lore.add(createProgressBar(data.getBondLevel(), 100, 
                    ChatColor.LIGHT_PURPLE, ChatColor.GRAY, 15));
                
                // The sentinel 101 fails the second test, so the hint is left out once all
                // thresholds are passed.
                int nextThreshold = getNextBondThreshold(data.getBondLevel());
                if (nextThreshold > data.getBondLevel() && nextThreshold <= 100) {
                    lore.add(getMessage(null, "bond_next_threshold")
                        .replace("{threshold}", String.valueOf(nextThreshold - data.getBondLevel())));
                }
                break;
                
            case "level_display":
                if (data.getLevel() < maxLevel) {
                    lore.add("");
                    lore.add(getMessage(null, "level_progress"));
                    // The bar shows feedCount against the feedings needed at the current level,
                    // the same test startFeedingProcess uses for a level-up.
                    int required = feedingsPerLevel * data.getLevel();
                    lore.add(createProgressBar(data.getFeedCount(), required
                        , ChatColor.GOLD, ChatColor.DARK_GRAY, 15));
                }
                break;
        }
    }
    /**
     * Glow marks bond at the rare-drops tier, a maxed level, an upgrade still possible, and
     * resources waiting to be collected.
     */
    private boolean shouldAddGlow(String itemType, AnimalData data) {
        return switch (itemType) {
            case "bond_display" -> data.getBondLevel() >= bondThresholdRareDrops;
            case "level_display" -> data.getLevel() >= maxLevel;
            case "upgrade_action" -> data.getLevel() < maxLevel;
            case "collect_action" -> data.getResourceCount() > 0;
            default -> false;
        };
    }
        
    /**
     * 101 is above the largest bond of 100, so "no next threshold" is never mistaken for a real
     * target.
     */
    private int getNextBondThreshold(int currentBond) {
        if (currentBond < bondThresholdResource) return bondThresholdResource;
        if (currentBond < bondThresholdRareDrops) return bondThresholdRareDrops;
        if (currentBond < bondThresholdBonusResources) return bondThresholdBonusResources;
        return 101; 
    }
    
    /**
     * Several effects are joined with newline characters into one string.
     */
    private String getBondEffects(int bondLevel) {
        List<String> effects = new ArrayList<>();
        
        if (bondLevel >= bondThresholdResource) {
            effects.add("&8\u25b8 &aResource Production Unlocked");
        }
        if (bondLevel >= bondThresholdRareDrops) {
            effects.add("&8\u25b8 &aRare Drops Available");
        }
        if (bondLevel >= bondThresholdBonusResources) {
            effects.add("&8\u25b8 &aBonus Resources Active");
        }
        
        return effects.isEmpty() ? "&8\u25b8 &7No Effects" : String.join("\n", effects);
    }
    
    /**
     * Percent bands: 75+ healthy, 50+ hungry, 25+ starving, otherwise critical; 7/10 is 70% and
     * reads hungry. A max of 0 counts as critical.
     */
    private String getHungerStatus(int hunger, int maxHunger) {
        if (maxHunger == 0) return getMessage(null, "hunger_status_critical");
        
        double percent = (double) hunger / maxHunger * 100;
        
        if (percent >= 75) return getMessage(null, "hunger_status_healthy");
        if (percent >= 50) return getMessage(null, "hunger_status_hungry");
        if (percent >= 25) return getMessage(null, "hunger_status_starving");
        return getMessage(null, "hunger_status_critical");
    }
    
    /**
     * Fixed level bands that do not depend on maxLevel.
     */
    private String getDropQuality(int level) {
        if (level >= 4) return getMessage(null, "drop_quality_legendary");
        if (level >= 3) return getMessage(null, "drop_quality_rare");
        if (level >= 2) return getMessage(null, "drop_quality_uncommon");
        return getMessage(null, "drop_quality_common");
    }
    
    /**
     * Uses the rare-drops and resource thresholds for the top two bands and a fixed 25 for the
     * third.
     */
    private String getBondStatus(int bondLevel) {
        if (bondLevel >= bondThresholdRareDrops) return getMessage(null, "bond_status_legendary");
        if (bondLevel >= bondThresholdResource) return getMessage(null, "bond_status_strong");
        if (bondLevel >= 25) return getMessage(null, "bond_status_moderate");
        return getMessage(null, "bond_status_weak");
    }
    
    /**
     * The item comes from animals.<type>.resource_items, second entry at the rare-drops bond when
     * listed. The amount is the stored count, plus 1 to 2 at the bonus threshold, and at least 1.
     * E.g. count 4 at bond 100 gives 5 or 6 items.
     */
    private ItemStack getResourceItem(Animals animal, AnimalData data) {
        String animalType = animal.getType().name().toLowerCase();
        List<String> resourceItems = config.getStringList("animals." + animalType + ".resource_items");
        
        if (resourceItems.isEmpty()) return null;
        
        String resourceItem = (data.getBondLevel() >= bondThresholdRareDrops && resourceItems.size() > 1) ?
            resourceItems.get(1) : resourceItems.get(0);
        
        Material resourceType = getMaterialSafely(resourceItem, Material.STONE);
        int amount = data.getResourceCount();
        
        if (data.getBondLevel() >= bondThresholdBonusResources) {
            amount += random.nextInt(2) + 1;
        }
        
        return new ItemStack(resourceType, Math.max(1, amount));
    }
    
    /**
     * Chance per hunger tick that one resource is added, e.g. 0.10 at bond 75 to 99 with defaults.
     */
    private double getProductionChance(AnimalData data) {
        if (data.getBondLevel() >= bondThresholdBonusResources) return 0.15;
        if (data.getBondLevel() >= bondThresholdRareDrops) return 0.1;
        if (data.getBondLevel() >= bondThresholdResource) return 0.05;
        return 0.0;
    }
    
    /**
     * Searches a box of 10 blocks on each axis; each nearby player gets the message and sound, and
     * the smoke is spawned once for each of them.
     */
    private void notifyNearbyPlayers(Animals animal, String messageKey) {
        for (Entity entity : animal.getNearbyEntities(NOTIFICATION_RADIUS, NOTIFICATION_RADIUS, NOTIFICATION_RADIUS)) {
            if (entity instanceof Player) {
                Player player = (Player) entity;
                player.sendMessage(getMessage(player, messageKey)
                    .replace("{animal}", getAnimalDisplayName(animal)));
                player.playSound(animal.getLocation(), Sound.ENTITY_VILLAGER_DEATH, 1.0f, 1.0f);
                
                if (enableParticles) {
                    animal.getWorld().spawnParticle(Particle.SMOKE_NORMAL, 
                        animal.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
                }
            }
        }
    }
    
    /**
     * Only the level message has a placeholder, filled with the required kill level.
     */
    private void sendKillMessage(Player player, KillResult result) {
        String baseKey;
        switch (result) {
            case SUCCESS:
                baseKey = "animal_killed";
                break;
            case WRONG_TOOL:
                baseKey = "animal_killed_wrong_tool"; 
                break;
            case LEVEL_TOO_LOW:
                baseKey = "kill_level_required";
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + result);
        }

        if (result == KillResult.LEVEL_TOO_LOW) { 
            player.sendMessage(getMessage(player, baseKey)
                .replace("{level}", String.valueOf(killRequiredLevel))); 
        } else {
            player.sendMessage(getMessage(player, baseKey));
        }
    }
    
    /**
     * Allows ASCII letters, one escaped letter range, digits, space, underscore, hyphen, '!' and
     * '.', and at least one character.
     */
    private boolean isValidName(String name) {
        return name.matches("^[a-zA-Z\u0430-\u044f\u0410-\u042f0-9 _\\-!.]+$");
    }
    
    public boolean isPremiumAnimalHomeEnabled() {
        return PREMIUM_ANIMAL_HOME_ENABLED;
    }
    
    /**
     * Public wrapper around the private metadata lookup, with the same clearing of stale entries.
     */
    public Animals getAnimalFromMetadataPublic(Player player) {
        return getAnimalFromMetadata(player);
    }
    
    /**
     * Writes the animal's main record through saveAnimalData, into the in-memory dataBase only.
     */
    public void saveAnimalHomeDataPublic(UUID id) {
        saveAnimalData(id);
    }
    
    public void saveDataBaseSilentlyPublic() {
        saveDataBaseSilently();
    }
    
    /**
     * Returns the live data.yml tree, so other components can add their own sections and have them
     * written by the next save.
     */
    public FileConfiguration getDataBasePublic() {
        return dataBase;
    }
    
    public AnimalHomeManager getAnimalHomeManager() {
        return animalHomeManager;
    }
    
    /**
     * The first call, or one with no positive time elapsed, starts the window. Later calls divide
     * the counters by the seconds since then and start a new window, e.g. 12 tick runs over 3600
     * seconds reports 0.00 per second.
     */
    private void handleResourceCheckCommand(CommandSender sender) {
        long currentTime = System.currentTimeMillis();
        double timeSinceLastCheck = (currentTime - lastResourceCheck) / 1000.0; 

        if (lastResourceCheck == 0 || timeSinceLastCheck <= 0) {
            sender.sendMessage(ChatColor.GOLD + "[EvnoRio] " + ChatColor.YELLOW + "Starting resource monitoring...");
            resetResourceStats();
            return;
        }

        double avgTicksPerSecond = totalTicksProcessed / timeSinceLastCheck;
        // Zero tick runs gives 0 instead of dividing by zero.
        double avgAnimalsPerTick = totalTicksProcessed > 0 ? (double) totalAnimalsProcessed / totalTicksProcessed : 0;
        double avgSavesPerSecond = totalDataSaves / timeSinceLastCheck;
        double avgGUIPerSecond = totalGUIOpens / timeSinceLastCheck;

        sender.sendMessage(ChatColor.GOLD + "=== EvnoRio Resource Usage (Interval: " + String.format("%.2f", timeSinceLastCheck) + "s) ===");
        sender.sendMessage(ChatColor.AQUA + "Active Animals in Cache: " + ChatColor.WHITE + animalDataCache.size());
        sender.sendMessage(ChatColor.AQUA + "Total Tick Tasks: " + ChatColor.WHITE + totalTicksProcessed);
        sender.sendMessage(ChatColor.AQUA + "Total Animals Processed (in ticks): " + ChatColor.WHITE + totalAnimalsProcessed);
        sender.sendMessage(ChatColor.AQUA + "Total Data Saves (to memory): " + ChatColor.WHITE + totalDataSaves);
        sender.sendMessage(ChatColor.AQUA + "Total GUI Opens: " + ChatColor.WHITE + totalGUIOpens);

        sender.sendMessage(ChatColor.GOLD + "--- Averages per second ---");
        sender.sendMessage(ChatColor.YELLOW + "Tick Tasks / sec: " + ChatColor.WHITE + String.format("%.2f", avgTicksPerSecond));
        sender.sendMessage(ChatColor.YELLOW + "Data Saves / sec: " + ChatColor.WHITE + String.format("%.2f", avgSavesPerSecond));
        sender.sendMessage(ChatColor.YELLOW + "GUI Opens / sec: " + ChatColor.WHITE + String.format("%.2f", avgGUIPerSecond));
        sender.sendMessage(ChatColor.GOLD + "--- Averages per tick task ---");
        sender.sendMessage(ChatColor.YELLOW + "Animals Processed / tick: " + ChatColor.WHITE + String.format("%.2f", avgAnimalsPerTick));

        resetResourceStats();
    }

    /**
     * Also stamps lastResourceCheck, which marks the start of the next measuring window.
     */
    private void resetResourceStats() {
        totalTicksProcessed = 0;
        totalAnimalsProcessed = 0;
        totalDataSaves = 0;
        totalGUIOpens = 0;
        totalFeedingActions = 0;
        totalKillActions = 0;
        totalUpgradeActions = 0;
        totalCollectActions = 0;
        totalBondDecays = 0;
        totalAnimalDeaths = 0;
        totalAnimalBirths = 0;
        totalParticlesSpawned = 0;
        totalSoundsPlayed = 0;
        lastResourceCheck = System.currentTimeMillis();
    }
}
