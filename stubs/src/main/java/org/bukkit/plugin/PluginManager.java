// Stand-in for the Minecraft server's API (Bukkit): the loaded plug-ins and their event listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private static final Logger LOGGER = Logger.getLogger("Server");
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private int registered;

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation, int order) { }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Enables a plug-in; an exception from onEnable is logged and disables it. */
    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        LOGGER.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable (an exception is logged), then drops the plug-in's listeners and tasks. */
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        LOGGER.info("Disabling " + plugin.getName());
        java.setEnabled(false);
        try {
            java.onDisable();
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        handlers.removeIf(h -> h.plugin == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    /** Each public @EventHandler method with one event parameter; handlers run by priority, then registration. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, and a plug-in that is not enabled can still
        // register. Bukkit also picks up non-public handler methods declared on the class, and it
        // throws IllegalPluginAccessException for a disabled plug-in.
        Method[] methods = listener.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method m : methods) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            handlers.add(new Handler(plugin, listener, m, annotation, registered++));
        }
        handlers.sort(Comparator.comparing((Handler h) -> h.annotation.priority()).thenComparingInt(Handler::order));
    }

    /** Hands the event to every handler whose parameter type it is an instance of; returns the event. */
    public <T extends Event> T callEvent(T event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method.getParameterTypes()[0].isInstance(event) || (h.annotation.ignoreCancelled() && event.isCancelled())) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                LOGGER.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }
}
