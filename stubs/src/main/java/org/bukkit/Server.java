// Stand-in for the Minecraft server: one world, its players, the plug-ins loaded from their plugin.yml, commands and
// a scheduler whose ticks advance only when the console or a test says so. The four plug-ins EvnoRio talks to
// (ProtocolLib, PlaceholderAPI, MythicMobs, MMOItems) are stand-ins installed unless left out.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import io.lumine.mythic.bukkit.MythicBukkit;
import me.clip.placeholderapi.PlaceholderAPI;
import net.Indyuce.mmoitems.MMOItems;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    public static final Set<String> STAND_IN_PLUGINS = Set.of("ProtocolLib", "PlaceholderAPI", "MythicMobs", "MMOItems");
    private static final Logger LOGGER = Logger.getLogger("Server");
    private final File folder;
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();

    /** Starts in the folder (plugins/ and world/ there), with the world's saved entities and the named stand-ins. */
    public Server(File folder, Set<String> standIns) {
        this.folder = folder;
        Bukkit.setServer(this);
        world.load(new File(folder, "world/entities.yml"));
        MythicBukkit.reset(standIns.contains("MythicMobs"));
        MMOItems.reset(standIns.contains("MMOItems"));
        PlaceholderAPI.reset();
        for (String name : standIns) {
            Plugin plugin = switch (name) {
                case "MythicMobs" -> MythicBukkit.inst();
                case "MMOItems" -> MMOItems.plugin;
                default -> new StandInPlugin(name);
            };
            pluginManager.addPlugin(plugin);
        }
    }

    private record StandInPlugin(String getName) implements Plugin {
        @Override
        public boolean isEnabled() {
            return true;
        }
    }

    /** Loads a plug-in jar. */
    public JavaPlugin loadPlugin(File jar) throws IOException, ReflectiveOperationException {
        return loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
    }

    /** Loads the plug-in whose plugin.yml the class loader serves, and makes its main class. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        YamlConfiguration yaml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("no plugin.yml");
            yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        pluginManager.addPlugin(plugin);
        loaded.add(plugin);
        return plugin;
    }

    public void enablePlugins() {
        loaded.forEach(pluginManager::enablePlugin);
    }

    public Player join(String name, boolean op) {
        Player player = world.addPlayer(name, op);
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Runs n ticks: the scheduler's tasks, then the world. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
            world.tick();
        }
    }

    /** Disables the plug-ins while the world is still there, then saves the world. */
    public void stop() throws IOException, InterruptedException {
        for (int i = loaded.size() - 1; i >= 0; i--) pluginManager.disablePlugin(loaded.get(i));
        scheduler.shutdown();
        world.save(new File(folder, "world/entities.yml"));
        players.forEach(p -> p.setOnline(false));
        LOGGER.info("Server stopped.");
    }

    /** Runs "label args..." from plugin.yml commands; a false result shows the usage. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase();
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        for (JavaPlugin plugin : loaded) {
            ConfigurationSection commands = plugin.getDescription().getCommands();
            // Only the command's name matches here, unlike Bukkit, which also matches aliases and
            // checks the command's permission before running it.
            if (!plugin.isEnabled() || commands == null || !commands.contains(label)) continue;
            String usage = commands.getString(label + ".usage", "");
            if (!plugin.onCommand(sender, new Command(label, usage), label, args) && !usage.isEmpty()) {
                // Sent as one message here, unlike Bukkit, which sends the usage line by line,
                // split at newlines.
                sender.sendMessage(usage.replace("<command>", label));
            }
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** The `default:` of a permission node in the loaded plugin.yml files, or null. */
    public String getPermissionDefault(String node) {
        for (JavaPlugin plugin : loaded) {
            String def = plugin.getDescription().getPermissionDefault(node);
            if (def != null) return def;
        }
        return null;
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public World getWorld() { return world; }
    public List<World> getWorlds() { return List.of(world); }

    public Collection<Player> getOnlinePlayers() {
        return players.stream().filter(Player::isOnline).toList();
    }

    public Entity getEntity(java.util.UUID uuid) {
        return world.getEntity(uuid);
    }
}
