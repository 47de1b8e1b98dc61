// Stand-in for the Minecraft server's API (Bukkit): an entity in the world, with a simple physics step.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class Entity {
    private final int entityId;
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean onGround = true;
    private boolean valid = true;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private String customName;
    private boolean customNameVisible;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();

    public Entity(int entityId, UUID uuid, EntityType type, Location location) {
        this.entityId = entityId;
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
    }

    public int getEntityId() { return entityId; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { this.velocity = v.clone(); }
    public boolean isOnGround() { return onGround; }
    public boolean isValid() { return valid; }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    public Entity getVehicle() { return vehicle; }

    /** Leaves the world; location and world still answer. */
    public void remove() {
        for (Entity p : getPassengers()) removePassenger(p);
        if (vehicle != null) vehicle.removePassenger(this);
        valid = false;
    }

    /**
     * This always succeeds and keeps riders mounted, whereas Bukkit refuses to teleport an entity
     * that has passengers or has been removed.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    /** The location keeps this entity's own look when it moves with a vehicle. */
    protected void moveTo(double x, double y, double z) {
        location = new Location(location.getWorld(), x, y, z, location.getYaw(), location.getPitch());
    }

    protected void look(float yaw, float pitch) {
        location = new Location(location.getWorld(), location.getX(), location.getY(), location.getZ(), yaw, pitch);
    }

    /**
     * No mount or vehicle-enter event is fired here, unlike Bukkit.
     */
    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passengers.contains(passenger) || !valid) return false;
        if (passenger.vehicle != null) passenger.vehicle.removePassenger(passenger);
        passengers.add(passenger);
        passenger.vehicle = this;
        passenger.moveTo(location.getX(), location.getY() + 1, location.getZ());
        return true;
    }

    /** A living passenger that leaves fires VehicleExitEvent. */
    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        passenger.vehicle = null;
        // Cancelling this exit event is ignored here, whereas in Bukkit a cancelled
        // VehicleExitEvent keeps the rider mounted.
        if (passenger instanceof LivingEntity living) Bukkit.getPluginManager().callEvent(new VehicleExitEvent(this, living));
        return true;
    }

    /** Valid entities of this world in a box of the given half-sizes around this one, itself left out. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (Entity e : getWorld().getEntities()) {
            Location l = e.getLocation();
            if (e != this && Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                && Math.abs(l.getZ() - location.getZ()) <= z) near.add(e);
        }
        return near;
    }

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    public boolean hasMetadata(String key) {
        return !metadata.getOrDefault(key, List.of()).isEmpty();
    }

    public void removeMetadata(String key, Plugin owner) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) values.removeIf(v -> v.getOwningPlugin() == owner);
    }

    /**
     * One tick: a rider sits one block above its vehicle; anything else moves by its velocity, is stopped by solid
     * blocks ahead, falls with gravity until solid ground and slows by friction.
     */
    public void tick() {
        if (vehicle != null) {
            Location v = vehicle.location;
            moveTo(v.getX(), v.getY() + 1, v.getZ());
            return;
        }
        World w = getWorld();
        double x = location.getX(), y = location.getY(), z = location.getZ();
        double nx = x + velocity.getX(), nz = z + velocity.getZ(), ny = y + velocity.getY();
        if (w.isSolid(nx, y + 0.001, z)) { nx = x; velocity.setX(0); }
        if (w.isSolid(nx, y + 0.001, nz)) { nz = z; velocity.setZ(0); }
        onGround = velocity.getY() <= 0 && w.isSolid(nx, ny - 0.001, nz);
        if (onGround) {
            ny = Math.floor(ny - 0.001) + 1;
            velocity.setY(0);
        } else {
            velocity.setY((velocity.getY() - 0.08) * 0.98);
        }
        double friction = onGround ? 0.546 : 0.91;
        velocity.setX(velocity.getX() * friction).setZ(velocity.getZ() * friction);
        moveTo(nx, ny, nz);
    }
}
