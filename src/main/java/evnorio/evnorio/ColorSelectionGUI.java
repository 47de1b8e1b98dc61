/*
 * Builds an inventory menu of color items from the config and applies the clicked color to an
 * animal's stored name. openColorSelectionGUI stores the target animal on the player as
 * "colorSelectionAnimal" metadata and opens the menu. onInventoryClick recognizes the menu only by
 * its localized title, reads the color tag from the clicked item, then updates, saves and
 * redisplays the animal's AnimalData. A click can only act after the menu was opened, because the
 * handler needs that metadata. Texts come from the plugin's "messages" config, read through
 * reflection, or else from built-in per-language maps.
 */
package evnorio.evnorio;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles the color selection GUI for changing animal name colors.
 * Provides a user-friendly interface for color customization with particle effects and debug logging.
 */
public class ColorSelectionGUI implements Listener {

    /**
     * Used only through logDebug, so nothing is logged unless "debug" is true in the config.
     */
    private static final Logger LOGGER = Logger.getLogger("EvnoRio");
    private final EvnoRio plugin;
    /**
     * Read once in the constructor, so later config changes do not reach this instance.
     */
    private final boolean enableParticles;
    /**
     * Besides the open sound, this flag also gates the success sound played in onInventoryClick.
     */
    private final boolean guiOpenSound;
    /**
     * Keyed first by language code, then by message key; consulted only when the messages config
     * yields nothing for a key.
     */
    private static final Map<String, Map<String, String>> DEFAULT_MESSAGES = new HashMap<>();

    static {
        // Инициализация дефолтных сообщений
        Map<String, String> en = new HashMap<>();
        // This title is also how onInventoryClick and isColorSelectionGUI recognize the menu, so
        // changing it changes which open inventories are handled.
        en.put("color_gui_title", "&d←🎨→ Name Color Selection");
        en.put("color_config_error", "&c✘ Color selection menu configuration error!");
        en.put("color_invalid_error", "&c✘ Error: invalid color!");
        en.put("color_animal_not_found", "&c✘ Error: animal not found!");
        en.put("color_animal_no_longer_exists", "&c✘ Animal no longer exists!");
        en.put("color_data_not_found", "&c✘ Animal data not found!");
        // The {color} and {name} placeholders are replaced in onInventoryClick after the & codes
        // have been translated.
        en.put("color_changed_success", "&a✔ Name color changed to {color}{name}");
        DEFAULT_MESSAGES.put("en", en);

        Map<String, String> ru = new HashMap<>();
        ru.put("color_gui_title", "&d←🎨→ Выбор цвета имени");
        ru.put("color_config_error", "&c✘ Ошибка конфигурации меню выбора цвета!");
        ru.put("color_invalid_error", "&c✘ Ошибка: недопустимый цвет!");
        ru.put("color_animal_not_found", "&c✘ Ошибка: животное не найдено!");
        ru.put("color_animal_no_longer_exists", "&c✘ Животное больше не существует!");
        ru.put("color_data_not_found", "&c✘ Данные животного не найдены!");
        ru.put("color_changed_success", "&a✔ Цвет имени изменён на {color}{name}");
        DEFAULT_MESSAGES.put("ru", ru);

        Map<String, String> pt = new HashMap<>();
        pt.put("color_gui_title", "&d←🎨→ Seleção de Cor do Nome");
        pt.put("color_config_error", "&c✘ Erro na configuração do menu de seleção de cor!");
        pt.put("color_invalid_error", "&c✘ Erro: cor inválida!");
        pt.put("color_animal_not_found", "&c✘ Erro: animal não encontrado!");
        pt.put("color_animal_no_longer_exists", "&c✘ Animal não existe mais!");
        pt.put("color_data_not_found", "&c✘ Dados do animal não encontrados!");
        pt.put("color_changed_success", "&a✔ Cor do nome alterada para {color}{name}");
        DEFAULT_MESSAGES.put("pt", pt);
        // "pt_BR" shares the Portuguese map; it is only reached when "language" is configured
        // exactly as "pt_BR", since a client locale is cut to its language part.
        DEFAULT_MESSAGES.put("pt_BR", pt);
    }

    public ColorSelectionGUI(EvnoRio plugin) {
        this.plugin = plugin;
        this.enableParticles = plugin.getConfig().getBoolean("enable-particles", true);
        this.guiOpenSound = plugin.getConfig().getBoolean("gui.animations.gui_open_sound", true);
        // The instance registers itself as a listener, so constructing it is enough for clicks to
        // be handled.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        logDebug("ColorSelectionGUI initialized and registered as listener");
    }

    /**
     * Opens the color selection GUI for the player and animal.
     *
     * @param player The player interacting with the GUI.
     * @param animal The animal whose name color will be changed.
     */
    public void openColorSelectionGUI(Player player, Animals animal) {
        // Checked first, so a dead animal never gets a menu or the selection metadata.
        if (!animal.isValid()) {
            player.sendMessage(getMessage(player, "color_animal_no_longer_exists"));
            logDebug("Failed to open color selection GUI: Invalid animal UUID " + animal.getUniqueId());
            return;
        }

        // Bukkit only accepts chest sizes that are a multiple of 9, up to 54; any other configured
        // value makes createInventory throw.
        int size = plugin.getConfig().getInt("color_selection_gui.size", 27);
        // The title is localized per player, and the click handler recomputes it for the same
        // player, so both must resolve to the same locale.
        String guiTitle = getMessage(player, "color_gui_title");
        Inventory colorGUI = Bukkit.createInventory(null, size, guiTitle);

        List<?> colors = plugin.getConfig().getList("color_selection_gui.colors");
        // With no entries, the player gets an error and no metadata is stored.
        if (colors == null || colors.isEmpty()) {
            player.sendMessage(getMessage(player, "color_config_error"));
            logDebug("No colors defined in color_selection_gui.colors");
            return;
        }

        int itemsAdded = 0;
        for (Object obj : colors) {
            if (!(obj instanceof Map)) {
                logDebug("Invalid color configuration entry: " + obj);
                continue;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> colorData = (Map<String, Object>) obj;

            // These casts expect strings; only "slot" may also be an integer.
            String materialName = (String) colorData.get("material");
            String colorName = (String) colorData.get("color");
            Object slotObj = colorData.get("slot");
            String displayName = (String) colorData.get("display_name");

            if (materialName == null || colorName == null || slotObj == null || displayName == null) {
                logDebug("Invalid color configuration: " + colorData);
                continue;
            }

            int slot;
            // Both 10 and "10" give slot 10; a string such as "ten", or any other type, skips the
            // entry.
            if (slotObj instanceof Integer) {
                slot = (Integer) slotObj;
            } else if (slotObj instanceof String) {
                try {
                    slot = Integer.parseInt((String) slotObj);
                } catch (NumberFormatException e) {
                    logDebug("Invalid slot format: " + slotObj);
                    continue;
                }
            } else {
                logDebug("Invalid slot type: " + slotObj.getClass().getSimpleName());
                continue;
            }

            // Names are upper-cased before lookup, so "red_wool" finds RED_WOOL.
            Material material = Material.getMaterial(materialName.toUpperCase());
            if (material == null) {
                logDebug("Invalid material: " + materialName);
                continue;
            }

            try {
                // Only validates the name; the upper-cased form is what gets stored, so the click
                // handler's valueOf accepts it.
                ChatColor.valueOf(colorName.toUpperCase());
            } catch (IllegalArgumentException e) {
                logDebug("Invalid ChatColor: " + colorName);
                continue;
            }

            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            // If the item has no meta, it is still placed, but without a name or a color tag, so
            // the click handler ignores it.
            if (meta != null) {
                meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', displayName));
                // The "color" key is what onInventoryClick reads back; "non_pickup" is written
                // here but not read in this class.
                meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "color"), PersistentDataType.STRING, colorName.toUpperCase());
                meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "non_pickup"), PersistentDataType.BYTE, (byte) 1);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                item.setItemMeta(meta);
            }

            // Slots run from 0 to size-1; with size 27, slot 27 is skipped and not counted.
            if (slot >= 0 && slot < size) {
                colorGUI.setItem(slot, item);
                itemsAdded++;
                logDebug("Added color item " + colorName + " at slot " + slot);
            } else {
                logDebug("Invalid slot for color " + colorName + ": " + slot + " (GUI size: " + size + ")");
            }
        }

        // If every entry was rejected, the menu is not opened and no metadata is set.
        if (itemsAdded == 0) {
            player.sendMessage(getMessage(player, "color_config_error"));
            logDebug("No valid color items were added to the GUI");
            return;
        }

        // Set before the menu opens so the first click already finds the animal; it holds the
        // entity reference until a click or cleanupPlayerMetadata removes it.
        player.setMetadata("colorSelectionAnimal", new FixedMetadataValue(plugin, animal));
        player.openInventory(colorGUI);
        logDebug("Opened color selection GUI for player " + player.getName() + " and animal " + animal.getUniqueId() + " with " + itemsAdded + " color options");

        if (guiOpenSound) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HARP, 1.0f, 1.0f);
        }
    }

    /**
     * Handles click events in the color selection GUI.
     *
     * @param event The inventory click event.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String expectedTitle = getMessage(player, "color_gui_title");
        // Any view whose title text equals the localized title is treated as this menu.
        if (!event.getView().getTitle().equals(expectedTitle)) return;

        // Cancelled before any other check, so no item can be moved in this view, even when the
        // click lands on an empty slot or an untagged item.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        // Empty slots return early and leave the menu open.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            logDebug("Clicked empty slot or null item in color selection GUI: slot=" + event.getRawSlot());
            return;
        }

        ItemMeta meta = clickedItem.getItemMeta();
        // Items without the plugin's "color" tag, for example decoration, are ignored.
        if (meta == null || !meta.getPersistentDataContainer().has(new NamespacedKey(plugin, "color"), PersistentDataType.STRING)) {
            logDebug("Clicked item lacks color data: slot=" + event.getRawSlot());
            return;
        }

        String colorName = meta.getPersistentDataContainer().get(new NamespacedKey(plugin, "color"), PersistentDataType.STRING);
        if (colorName == null) {
            logDebug("Color name is null in item NBT");
            return;
        }

        ChatColor selectedColor;
        try {
            selectedColor = ChatColor.valueOf(colorName.toUpperCase());
        } catch (IllegalArgumentException e) {
            player.sendMessage(getMessage(player, "color_invalid_error"));
            logDebug("Invalid ChatColor value: " + colorName);
            return;
        }

        // Without the metadata the animal is unknown, so the menu is closed rather than left open
        // and useless.
        if (!player.hasMetadata("colorSelectionAnimal")) {
            player.sendMessage(getMessage(player, "color_animal_not_found"));
            player.closeInventory();
            logDebug("No colorSelectionAnimal metadata for player " + player.getName());
            return;
        }

        // Only the first metadata value is used.
        Object metaValue = player.getMetadata("colorSelectionAnimal").get(0).value();
        // Handles a value that is not an animal and one that has died or unloaded since the menu
        // opened; in both cases the stale metadata is dropped.
        if (!(metaValue instanceof Animals animal) || !animal.isValid()) {
            player.sendMessage(getMessage(player, "color_animal_no_longer_exists"));
            player.removeMetadata("colorSelectionAnimal", plugin);
            player.closeInventory();
            logDebug("Invalid or non-existent animal in colorSelectionAnimal metadata for player " + player.getName());
            return;
        }

        AnimalData data = plugin.getAnimalData(animal.getUniqueId());
        if (data == null) {
            player.sendMessage(getMessage(player, "color_data_not_found"));
            player.closeInventory();
            logDebug("No AnimalData found for animal UUID " + animal.getUniqueId());
            return;
        }

        // The fallback order is the stored custom name, then the config entry "animals.<type in
        // lower case>.display_name", then the enum name; for a COW with no custom name the key
        // read is animals.cow.display_name, with "COW" as the default.
        String currentName = data.getCustomName() != null ? data.getCustomName() :
                plugin.getConfig().getString("animals." + animal.getType().name().toLowerCase() + ".display_name", animal.getType().name());
        // Color codes are stripped so the stored name is plain text and the color is kept only in
        // nameColor; "§cBessie" becomes "Bessie".
        String cleanName = ChatColor.stripColor(currentName);
        data.setCustomName(cleanName);
        data.setNameColor(selectedColor);
        // Saved before the display refresh so the persisted data already holds the new name and
        // color.
        plugin.saveAnimalData(animal.getUniqueId());
        plugin.updateHungerDisplay(animal, data);

        // For GREEN and "Bessie" the English text ends in "§aBessie", because ChatColor.toString()
        // yields the section-sign code.
        String successMessage = getMessage(player, "color_changed_success")
                .replace("{color}", selectedColor.toString())
                .replace("{name}", cleanName);
        player.sendMessage(successMessage);

        if (guiOpenSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
        }

        if (enableParticles) {
            // Spawns 10 particles one block above the animal's location, spread 0.3 on each axis,
            // at speed 0.
            animal.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, animal.getLocation().add(0, 1, 0),
                    10, 0.3, 0.3, 0.3, 0);
        }

        // Cleared only after the change is applied, so the other early returns above leave the
        // menu and metadata as they were, unless they clear them themselves.
        player.removeMetadata("colorSelectionAnimal", plugin);
        player.closeInventory();
        logDebug("Color changed to " + colorName + " for animal " + animal.getUniqueId() + " by player " + player.getName());
    }

    /**
     * Retrieves a localized message for the player with fallback.
     */
    private String getMessage(Player player, String key) {
        // A missing "language" key means "en", so the client locale is used only when the key is
        // exactly "default".
        String language = plugin.getConfig().getString("language", "en");
        // When "language" is set to anything but "default" it overrides the client locale for
        // every player. With "default", the language part of the client locale is used, so
        // "pt_br" becomes "pt" and "ru_ru" becomes "ru".
        String locale = (player != null && !language.equals("default")) ? language : (player != null ? player.getLocale().split("_")[0] : "en");

        // Попытка получить из конфига через рефлексию
        FileConfiguration messages = null;
        String message = null;
        try {
            // getDeclaredField only sees fields declared on the plugin's runtime class itself; any
            // failure is logged and the built-in texts are used instead.
            Field messagesField = plugin.getClass().getDeclaredField("messages");
            messagesField.setAccessible(true);
            messages = (FileConfiguration) messagesField.get(plugin);
            if (messages != null) {
                // Lookup order is locale, then "en", then "ru"; with locale "de" and no "de.<key>"
                // entry, the English entry is used.
                message = messages.getString(locale + "." + key,
                        messages.getString("en." + key,
                                messages.getString("ru." + key, null)));
            }
        } catch (Exception e) {
            logDebug("Failed to access messages config via reflection: " + e.getMessage());
        }

        // Если message == null, используем дефолтный
        if (message == null) {
            // getDefaultMessage always returns a string, so the translation below never receives
            // null.
            message = getDefaultMessage(key, locale);
        }

        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Возвращает дефолтное сообщение по ключу и локали.
     */
    private String getDefaultMessage(String key, String locale) {
        // An unknown locale such as "de" falls back to the English map.
        Map<String, String> localeMessages = DEFAULT_MESSAGES.get(locale);
        if (localeMessages == null) {
            localeMessages = DEFAULT_MESSAGES.get("en");
        }
        // An unknown key returns a visible "Message not found" text instead of null.
        if (localeMessages != null && localeMessages.containsKey(key)) {
            return localeMessages.get(key);
        }
        logDebug("No message found for key: " + key + " in locale: " + locale);
        return "Message not found: " + key;
    }

    /**
     * Handles the color selection logic (public method for external calls).
     *
     * @param event The inventory click event.
     */
    public void handleColorSelection(InventoryClickEvent event) {
        // All checks of the event handler apply here too, including the title match and the
        // cancellation.
        onInventoryClick(event);
    }

    /**
     * Checks if the inventory title matches the color selection GUI title.
     *
     * @param title  The inventory title to check.
     * @param player The player for localization.
     * @return True if the title matches.
     */
    public boolean isColorSelectionGUI(String title, Player player) {
        // Must be given the same player as when the menu was opened, so that the locale resolves
        // the same way.
        String expectedTitle = getMessage(player, "color_gui_title");
        return title.equals(expectedTitle);
    }

    /**
     * Clears the stored color selection metadata of the player.
     *
     * @param player The player whose metadata is cleared.
     */
    public void cleanupPlayerMetadata(Player player) {
        if (player.hasMetadata("colorSelectionAnimal")) {
            // Removes only the value owned by this plugin.
            player.removeMetadata("colorSelectionAnimal", plugin);
            logDebug("Cleaned up colorSelectionAnimal metadata for player " + player.getName());
        }
    }

    /**
     * Retrieves the list of available colors from the configuration.
     *
     * @return The list of color configurations.
     */
    public List<?> getAvailableColors() {
        // Returns the raw list without checking it; it may be null.
        return plugin.getConfig().getList("color_selection_gui.colors");
    }

    /**
     * Validates the color selection GUI configuration.
     *
     * @return True if the configuration is valid.
     */
    public boolean validateColorConfiguration() {
        // Mirrors the checks in openColorSelectionGUI, except that the slot is only checked for
        // presence, not for its type or range.
        List<?> colors = getAvailableColors();
        if (colors == null || colors.isEmpty()) {
            logDebug("No colors defined in configuration");
            return false;
        }

        int validColors = 0;
        for (Object obj : colors) {
            if (!(obj instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> colorData = (Map<String, Object>) obj;

            String materialName = (String) colorData.get("material");
            String colorName = (String) colorData.get("color");
            Object slotObj = colorData.get("slot");
            String displayName = (String) colorData.get("display_name");

            if (materialName == null || colorName == null || slotObj == null || displayName == null) {
                continue;
            }

            try {
                // getMaterial returns null instead of throwing for unknown names
                if (Material.getMaterial(materialName.toUpperCase()) == null) {
                    logDebug("Invalid color configuration entry: " + colorData);
                    continue;
                }
                // An unknown color name throws IllegalArgumentException, which the catch below
                // turns into a skipped entry.
                ChatColor.valueOf(colorName.toUpperCase());
                validColors++;
            } catch (Exception e) {
                logDebug("Invalid color configuration entry: " + colorData);
            }
        }

        logDebug("Validated " + validColors + " color configurations");
        // One entry that passes is enough for true.
        return validColors > 0;
    }

    private void logDebug(String message) {
        // The flag is read from the config on every call, not cached like the particle and sound
        // settings.
        if (plugin.getConfig().getBoolean("debug", false)) {
            LOGGER.info("[DEBUG] [ColorSelectionGUI] " + message);
        }
    }
}
