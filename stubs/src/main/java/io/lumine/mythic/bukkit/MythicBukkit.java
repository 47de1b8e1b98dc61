// Stand-in for the MythicMobs plug-in: the plug-in itself and its API entry point.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.mobs.MobExecutor;

import org.bukkit.plugin.Plugin;

public class MythicBukkit implements Plugin {
    private static MythicBukkit instance;
    private final MobExecutor mobManager = new MobExecutor();

    /** A fresh instance when installed, none otherwise. */
    public static void reset(boolean installed) {
        instance = installed ? new MythicBukkit() : null;
    }

    public static MythicBukkit inst() {
        return instance;
    }

    public MobExecutor getMobManager() { return mobManager; }

    @Override
    public String getName() { return "MythicMobs"; }

    @Override
    public boolean isEnabled() { return true; }
}
