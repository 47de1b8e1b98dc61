/*
 * Answers PlaceholderAPI requests for animal stats by one of two paths. An identifier like
 * "level_by_id_7" maps the number through the plugin's id map to a UUID and returns that animal's
 * level. Any other identifier needs a player whose "lastAnimal" metadata holds a valid animal;
 * that animal's data fills a format template read from config. When a lookup finds nothing, the
 * configured "placeholders.fallback" text is returned, defaulting to "N/A".
 */
package evnorio.evnorio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Animals;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class EvnoRioExpansion extends PlaceholderExpansion {

    private final EvnoRio plugin;
    private final Map<String, String> placeholders;

    public EvnoRioExpansion(EvnoRio plugin) {
        this.plugin = plugin;
        // Templates are read once here, so later edits to "placeholders.list" are not seen by this
        // instance.
        this.placeholders = loadPlaceholders();
    }

    @Override
    public @NotNull String getIdentifier() {
        return "evnorio";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String identifier) {
        // Checked before the player null test, so this form works without a player.
        if (identifier.startsWith("level_by_id_")) {
            try {
                // A non-numeric suffix such as "level_by_id_x" throws here and returns the
                // fallback text.
                int animalId = Integer.parseInt(identifier.substring("level_by_id_".length()));
                UUID animalUuid = plugin.getAnimalIdMap().get(animalId);
                if (animalUuid == null) return plugin.getConfig().getString("placeholders.fallback", "N/A");

                AnimalData data = plugin.getAnimalData(animalUuid);
                if (data == null) return plugin.getConfig().getString("placeholders.fallback", "N/A");

                return String.valueOf(data.getLevel());
            } catch (NumberFormatException e) {
                return plugin.getConfig().getString("placeholders.fallback", "N/A");
            }
        }

        if (player == null) return "";
        Animals animal = getAnimalFromMetadata(player);
        if (animal == null) return plugin.getConfig().getString("placeholders.fallback", "N/A");

        final AnimalData data = plugin.getAnimalData(animal.getUniqueId());
        if (data == null) return plugin.getConfig().getString("placeholders.fallback", "N/A");

        // Keys were lowercased at load, so lookup ignores case; an identifier not in the list
        // gives null.
        String format = placeholders.get(identifier.toLowerCase());
        if (format == null) return null;

        // For {hunger_percent}, a hunger of 30 with a max of 40 gives 0.75 × 100, formatted as
        // "75".
        return format
                .replace("{hunger}", String.valueOf(data.getHunger()))
                .replace("{max_hunger}", String.valueOf(data.getMaxHunger()))
                .replace("{level}", String.valueOf(data.getLevel()))
                .replace("{bond}", String.valueOf(data.getBondLevel()))
                .replace("{resources}", String.valueOf(data.getResourceCount()))
                .replace("{animal_type}", animal.getType().name())
                .replace("{hunger_percent}", String.format("%.0f", (data.getHunger() / (double) data.getMaxHunger()) * 100));
    }

    private Animals getAnimalFromMetadata(Player player) {
        if (!player.hasMetadata("lastAnimal")) return null;

        // Only the first metadata value is read.
        Object metaValue = player.getMetadata("lastAnimal").get(0).value();
        if (metaValue instanceof Animals animal && animal.isValid()) {
            return animal;
        }

        // Stale or non-animal metadata is dropped so later requests skip it.
        player.removeMetadata("lastAnimal", plugin);
        return null;
    }

    private Map<String, String> loadPlaceholders() {
        Map<String, String> placeholderMap = new HashMap<>();
        List<Map<?, ?>> placeholderList = plugin.getConfig().getMapList("placeholders.list");

        for (Map<?, ?> placeholderConfig : placeholderList) {
            @SuppressWarnings("unchecked")
            Map<String, Object> configMap = (Map<String, Object>) placeholderConfig;
            String key = (String) configMap.get("key");
            String format = (String) configMap.get("format");

            // Entries missing a key or format are skipped; for a repeated key, the last entry
            // wins.
            if (key != null && format != null) {
                placeholderMap.put(key.toLowerCase(), format);
            }
        }
        return placeholderMap;
    }
}
