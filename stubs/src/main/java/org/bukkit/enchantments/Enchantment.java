// Stand-in for the Minecraft server's API (Bukkit): enchantments.
package org.bukkit.enchantments;

/**
 * Only DURABILITY exists here, while Bukkit's Enchantment is not an enum and has many constants.
 */
public enum Enchantment {
    DURABILITY
}
