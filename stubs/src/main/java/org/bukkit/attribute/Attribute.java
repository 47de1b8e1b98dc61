// Stand-in for the Minecraft server's API (Bukkit): entity attributes.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MOVEMENT_SPEED
}
