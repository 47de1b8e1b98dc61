// Stand-in for the Minecraft server's API (Bukkit): an online player. Besides the API the plug-in calls, it has
// the actions the console and tests use to play (interact, attack, click, chat, sneak, turn, performCommand).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private boolean op;
    private boolean online = true;
    private boolean sneaking;
    private int exp;
    private final List<String> messages = new ArrayList<>();
    private final List<BaseComponent> components = new ArrayList<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Spigot spigot = new Spigot();

    public Player(int entityId, UUID uuid, String name, Location location, boolean op) {
        super(entityId, uuid, EntityType.PLAYER, location);
        this.name = name;
        this.op = op;
    }

    public class Spigot {
        public void sendMessage(BaseComponent... message) {
            for (BaseComponent c : message) {
                components.add(c);
                messages.add(c.toLegacyText());
            }
        }
    }

    @Override
    public String getName() { return name; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isSneaking() { return sneaking; }
    /**
     * Always en_us here, while Bukkit returns the client's language setting.
     */
    public String getLocale() { return "en_us"; }
    public Spigot spigot() { return spigot; }
    public void giveExp(int amount) { exp += amount; }
    public int getTotalExperience() { return exp; }
    /**
     * Sounds and particles are dropped here.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { }
    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double speed) { }

    /** Every line sent to this player, components as their legacy text, in order. */
    public List<String> getMessages() { return messages; }
    public List<BaseComponent> getComponents() { return components; }

    @Override
    public void sendMessage(String message) { messages.add(message); }

    /** A node set for this player wins; else op has every permission and others the `default: true` nodes of plugin.yml. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        // Op here passes even nodes whose default is false, while on a server ops get only true
        // and op defaults.
        return set != null ? set : op || "true".equals(Bukkit.getServer().getPermissionDefault(node));
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    public boolean performCommand(String line) {
        return Bukkit.getServer().dispatchCommand(this, line);
    }

    /** Right-click with the main hand. */
    public PlayerInteractEntityEvent interact(Entity target) {
        return Bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(this, target, EquipmentSlot.HAND));
    }

    /** A hit; uncancelled damage lowers a living target's health and kills it at 0. */
    public EntityDamageByEntityEvent attack(Entity target, double damage) {
        EntityDamageByEntityEvent event = Bukkit.getPluginManager().callEvent(new EntityDamageByEntityEvent(this, target, damage));
        if (!event.isCancelled() && target instanceof LivingEntity living) living.setHealth(living.getHealth() - damage);
        return event;
    }

    /** A click on a raw slot of the open view; uncancelled, the clicked stack moves into this player's inventory. */
    public InventoryClickEvent click(int rawSlot) {
        InventoryView view = getOpenInventory();
        InventoryClickEvent event = Bukkit.getPluginManager().callEvent(new InventoryClickEvent(view, this, rawSlot));
        ItemStack item = view.getItem(rawSlot);
        if (!event.isCancelled() && item != null && rawSlot < view.getTopInventory().getSize()) {
            view.setItem(rawSlot, null);
            getInventory().addItem(item);
        }
        return event;
    }

    /** A chat line; uncancelled, every player sees it. */
    public AsyncPlayerChatEvent chat(String text) {
        // Fired on the calling thread here, while the server usually fires it off the main thread.
        AsyncPlayerChatEvent event = Bukkit.getPluginManager().callEvent(new AsyncPlayerChatEvent(this, text));
        if (!event.isCancelled()) Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage("<" + name + "> " + text));
        return event;
    }

    public PlayerToggleSneakEvent setSneaking(boolean sneak) {
        PlayerToggleSneakEvent event = Bukkit.getPluginManager().callEvent(new PlayerToggleSneakEvent(this, sneak));
        if (!event.isCancelled()) sneaking = sneak;
        return event;
    }

    /** Turns the head to a yaw and pitch (degrees). */
    public PlayerMoveEvent turn(float yaw, float pitch) {
        Location to = getLocation();
        to = new Location(to.getWorld(), to.getX(), to.getY(), to.getZ(), yaw, pitch);
        PlayerMoveEvent event = Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(this, getLocation(), to));
        if (!event.isCancelled()) look(yaw, pitch);
        return event;
    }
}
