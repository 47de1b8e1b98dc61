// Stand-in for the Minecraft server's API (Bukkit): a metadata value that keeps what it was given.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owner;
    private final Object value;

    public FixedMetadataValue(Plugin owner, Object value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public Object value() { return value; }

    @Override
    public boolean asBoolean() { return value instanceof Boolean b ? b : value != null && Boolean.parseBoolean(value.toString()); }

    @Override
    public Plugin getOwningPlugin() { return owner; }
}
