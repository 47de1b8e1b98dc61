// Stand-in for the Minecraft server's API (Bukkit): the particles the plug-in spawns.
package org.bukkit;

public enum Particle {
    ENCHANTMENT_TABLE, FIREWORKS_SPARK, VILLAGER_HAPPY, HEART, SMOKE_NORMAL, CLOUD
}
