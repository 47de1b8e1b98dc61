package evnorio.evnorio;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Starts the stand-in server in a folder, loads EvnoRio through its plugin.yml from the test classpath, enables it
 * and joins Steve (op) beside the spawn point, as the console does. Shared by every test.
 */
final class TestServer {
    /**
     * Loaded once from the test classpath and shared by every test.
     */
    static final YamlConfiguration MESSAGES = load("messages.yml");
    final File dir;
    final Server server;
    final EvnoRio plugin;
    final Player steve;

    private TestServer(File dir, Map<String, Object> config, String... leaveOut) throws Exception {
        this.dir = dir;
        // With no overrides nothing is written, and the plugin starts on its own defaults.
        // Overrides go into the plugin folder before the server starts, so they are read on
        // enable.
        if (!config.isEmpty()) {
            YamlConfiguration yaml = load("config.yml");
            // In a Bukkit YamlConfiguration, setting null removes the path.
            config.forEach(yaml::set);
            yaml.save(new File(dir, "plugins/EvnoRio/config.yml"));
        }
        Set<String> standIns = new HashSet<>(Server.STAND_IN_PLUGINS);
        standIns.removeAll(List.of(leaveOut));
        server = new Server(dir, standIns);
        plugin = (EvnoRio) server.loadPlugin(TestServer.class.getClassLoader());
        server.enablePlugins();
        steve = server.join("Steve", true);
    }

    /** The shipped config.yml with the given paths set (null removes one), and all stand-in plug-ins but leaveOut. */
    static TestServer start(File dir, Map<String, Object> config, String... leaveOut) throws Exception {
        return new TestServer(dir, config, leaveOut);
    }

    static TestServer start(File dir) throws Exception {
        return new TestServer(dir, Map.of());
    }

    static YamlConfiguration load(String resource) {
        // A resource missing from the classpath gives a null stream, and loading then fails.
        return YamlConfiguration.loadConfiguration(new InputStreamReader(
            TestServer.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8));
    }

    /** The en text of a messages.yml key, colours translated, with {placeholder}/value pairs filled in. */
    static String msg(String key, Object... replacements) {
        // Only the "en" section is read. '&' codes become colour codes.
        String text = ChatColor.translateAlternateColorCodes('&', MESSAGES.getString("en." + key));
        // Arguments are placeholder/value pairs; an odd count throws. For example,
        // msg("animal_renamed", "{name}", "Bessie") replaces every "{name}".
        for (int i = 0; i < replacements.length; i += 2) text = text.replace(replacements[i].toString(), replacements[i + 1].toString());
        return text;
    }

    Animals spawn(EntityType type) {
        return spawn(type, 3);
    }

    /** An animal dx blocks east of the spawn point (Steve stands 1 block east of it). */
    Animals spawn(EntityType type, double dx) {
        return (Animals) server.getWorld().spawnEntity(server.getWorld().getSpawnLocation().add(dx, 0, 0), type);
    }

    AnimalData data(Animals animal) {
        return plugin.getAnimalData(animal.getUniqueId());
    }

    void hold(Material material, int amount) {
        steve.getInventory().setItemInMainHand(new ItemStack(material, amount));
    }

    List<String> messages() {
        return steve.getMessages();
    }

    String lastMessage() {
        // Throws if Steve has received no message yet.
        return messages().get(messages().size() - 1);
    }

    /** Opens the animal's menu as sneak + right-click does. */
    void openMenu(Animals animal) {
        // Sneaking is cleared afterwards so later interactions mount instead of reopening the
        // menu.
        steve.setSneaking(true);
        steve.interact(animal);
        steve.setSneaking(false);
    }

    String name(Animals animal) {
        return ChatColor.stripColor(animal.getCustomName());
    }

    void tick(int n) {
        server.tick(n);
    }

    void stop() throws Exception {
        server.stop();
    }
}
