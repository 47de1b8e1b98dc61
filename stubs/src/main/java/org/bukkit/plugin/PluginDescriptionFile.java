// Stand-in for the Minecraft server's API (Bukkit): a plug-in's plugin.yml.
package org.bukkit.plugin;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
    private final YamlConfiguration yaml;

    public PluginDescriptionFile(YamlConfiguration yaml) {
        this.yaml = yaml;
    }

    public String getName() { return yaml.getString("name"); }
    public String getVersion() { return yaml.getString("version", ""); }
    public String getMain() { return yaml.getString("main"); }

    /** The commands section (name to usage, aliases ...), or null. */
    public ConfigurationSection getCommands() { return yaml.getConfigurationSection("commands"); }

    /** The `default:` of a permission node: "true", "op", "false" or null when the node is not declared. */
    public String getPermissionDefault(String node) {
        return yaml.contains("permissions." + node) ? yaml.getString("permissions." + node + ".default", "op") : null;
    }
}
