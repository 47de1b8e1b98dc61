/*
 * Lets players mount and steer animals that have plugin data, such as pigs, cows, wolves and
 * llamas, and cleans up when they dismount. A right-click runs a chain of checks: cooldown, level,
 * hunger, free seat, ridable type and saddle. If all pass, the rider is recorded, the animal is
 * adjusted, and a per-tick control task starts. Each tick the task blends the player's look
 * direction into the animal's velocity and triggers auto-jumps at obstacles. Move events add a
 * smaller push when the player turns. All end paths funnel into stopRiding: sneaking, vehicle
 * exit, heavy damage, low hunger, a forced stop, or an invalid vehicle. stopRiding cancels the
 * task, restores the animal and clears every per-player map entry.
 */
package evnorio.evnorio;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Donkey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Mule;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class AnimalRidingSystem implements Listener {

    private final EvnoRio plugin;
    /**
     * Shared map of plugin animal state keyed by animal UUID; a missing entry means the animal is
     * not tracked and cannot be ridden through the click handler.
     */
    private final Map<UUID, AnimalData> animalDataMap;

    /**
     * Keyed by player UUID; an entry means the player counts as riding. Entries leave only through
     * stopRiding or the maintenance task's offline branch.
     */
    private final Map<UUID, RidingData> ridingPlayers = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds when each player last started a ride, compared against ridingCooldown
     * before a new ride.
     */
    private final Map<UUID, Long> ridingCooldowns = new ConcurrentHashMap<>();
    /**
     * Time of each player's last auto-jump, used to enforce jumpCooldown so several obstacle
     * checks in one tick yield a single jump.
     */
    private final Map<UUID, Long> lastJumpTime = new ConcurrentHashMap<>();
    /**
     * Holds each rider's control task so stopRiding can cancel it from outside the task.
     */
    private final Map<UUID, BukkitTask> ridingTasks = new ConcurrentHashMap<>();
    /**
     * Per player, per message key, the last send time, used to throttle repeats to
     * MESSAGE_COOLDOWN.
     */
    private final Map<UUID, Map<String, Long>> lastMessageTimes = new ConcurrentHashMap<>();

    // Maps for movement tracking
    private final Map<UUID, Location> lastPlayerLocations = new ConcurrentHashMap<>();
    /**
     * Number of consecutive ticks the animal barely moved while still having velocity; three in a
     * row trigger an obstacle check.
     */
    private final Map<UUID, Integer> stuckCounter = new ConcurrentHashMap<>();

    // Configurable constants
    private final int minRidingLevel;
    /**
     * Milliseconds a player must wait after starting a ride before starting another.
     */
    private final long ridingCooldown;
    /**
     * Scales every computed riding speed, both for the speed attribute and for the per-tick
     * steering push.
     */
    private final double ridingSpeedMultiplier;
    /**
     * Vertical velocity written on each auto-jump.
     */
    private final double jumpForce;
    /**
     * Hunger below this blocks a new ride and ends an active one in the maintenance task.
     */
    private final int minHungerToRide;
    /**
     * Minimum milliseconds between two auto-jumps for the same rider.
     */
    private final long jumpCooldown;
    /**
     * Distance in blocks per tick below which a moving animal counts as stuck.
     */
    private final double autoJumpThreshold;
    private final boolean autoJumpEnabled;
    /**
     * Five seconds between two sends of the same message key to one player.
     */
    private static final long MESSAGE_COOLDOWN = 5000;

    /**
     * Reads the riding settings from config, then registers listeners and starts the maintenance
     * task. Both happen only when riding is enabled, so a disabled system never receives events or
     * ticks.
     */
    public AnimalRidingSystem(EvnoRio plugin, Map<UUID, AnimalData> animalDataMap) {
        this.plugin = plugin;
        this.animalDataMap = animalDataMap;

        // Every field is final, so the disabled branch must assign each one before returning
        // early.
        if (plugin.isRidingDisabled()) {
            // Default values when riding is disabled
            this.minRidingLevel = 6;
            this.ridingCooldown = 5000L;
            this.ridingSpeedMultiplier = 1.5;
            this.jumpForce = 0.42;
            this.minHungerToRide = 5;
            this.jumpCooldown = 500L;
            this.autoJumpThreshold = 0.1;
            this.autoJumpEnabled = true;
            // Do NOT register events, start tasks, or perform further initialization
            logDebug("Riding system is disabled in config. Skipping full initialization.");
            return;
        }

        this.minRidingLevel = plugin.getConfig().getInt("riding.min_level", 6);
        this.ridingCooldown = plugin.getConfig().getLong("riding.cooldown", 5000);
        this.ridingSpeedMultiplier = plugin.getConfig().getDouble("riding.speed_multiplier", 1.5);
        this.jumpForce = plugin.getConfig().getDouble("riding.jump_force", 0.42);
        this.minHungerToRide = plugin.getConfig().getInt("riding.min_hunger_to_ride", 5);
        this.jumpCooldown = plugin.getConfig().getLong("riding.jump_cooldown", 500);
        this.autoJumpThreshold = plugin.getConfig().getDouble("riding.auto_jump_threshold", 0.1);
        this.autoJumpEnabled = plugin.getConfig().getBoolean("riding.auto_jump_enabled", true);

        // Registration comes after all fields are set, so no handler can run with unassigned
        // settings.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        startMaintenanceTask();

        logDebug("AnimalRidingSystem initialized with jump force: " + this.jumpForce +
                ", auto-jump: " + this.autoJumpEnabled);
    }

    // Helper method to get AnimalData for an animal
    private AnimalData getAnimalData(UUID animalUUID) {
        return animalDataMap.get(animalUUID);
    }

    /**
     * Runs the ride gates in order and returns silently on the first failure. For example, with a
     * 5000 ms cooldown, a player who started a ride at time 0 and tries again at 3000 is rejected,
     * since 3000 < 5000. Being public, it can also be called outside the click handler, with the
     * caller supplying the AnimalData.
     */
    public void startRidingCommand(Player player, Animals animal, AnimalData data) {
        if (ridingCooldowns.containsKey(player.getUniqueId())) {
            long lastRide = ridingCooldowns.get(player.getUniqueId());
            if (System.currentTimeMillis() - lastRide < ridingCooldown) {
                return;
            }
        }

        if (data.getLevel() < minRidingLevel) {
            return;
        }

        if (data.getHunger() < minHungerToRide) {
            return;
        }

        // Any passenger at all blocks the ride, not only players.
        if (!animal.getPassengers().isEmpty()) {
            return;
        }

        if (!isRidableAnimal(animal)) {
            return;
        }

        if (requiresSaddle(animal)) {
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            if (mainHand.getType() != Material.SADDLE) {
                return;
            }
            // Uses up one saddle from the held stack before the ride is attempted.
            mainHand.setAmount(mainHand.getAmount() - 1);
        }

        startRiding(player, animal, data);
    }

    /**
     * Turns a plain right-click on a ridable animal into a ride attempt. Feeding items and
     * sneaking fall through untouched, so other interaction handling keeps working.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (plugin.isRidingDisabled()) {
            return;
        }

        if (!(event.getRightClicked() instanceof Animals)) {
            return;
        }

        // Interact events fire once per hand; ignoring the off-hand keeps one click from trying to
        // mount twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Animals animal = (Animals) event.getRightClicked();
        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();

        if (isAnimalFood(animal, item.getType())) {
            return;
        }

        if (player.isSneaking() || !isRidableAnimal(animal)) {
            return;
        }

        // Cancelled before the data lookup, so a ridable but untracked animal still has its normal
        // interaction cancelled, just without a ride.
        event.setCancelled(true);

        AnimalData data = getAnimalData(animal.getUniqueId());
        if (data == null) {
            return;
        }

        startRidingCommand(player, animal, data);
    }

    /**
     * If the mount succeeds, it sets up all per-rider state in one place. Setup order: adjust the
     * animal, record the rider and cooldown, seed stuck tracking, then start the control task that
     * reads that state.
     */
    private void startRiding(Player player, Animals animal, AnimalData data) {
        // addPassenger returning false means the game refused the mount; nothing has been recorded
        // yet, so no cleanup is needed.
        if (!animal.addPassenger(player)) {
            sendMessage(player, "animal_already_ridden");
            return;
        }

        makeAnimalRideable(animal, data);
        RidingData ridingData = new RidingData(animal.getUniqueId());
        ridingPlayers.put(player.getUniqueId(), ridingData);
        ridingCooldowns.put(player.getUniqueId(), System.currentTimeMillis());

        // Initialize movement tracking
        lastPlayerLocations.put(player.getUniqueId(), player.getLocation());
        stuckCounter.put(player.getUniqueId(), 0);

        startRidingControlTask(player, animal, ridingData, data);

        sendMessage(player, "riding_started", "{animal}", getAnimalDisplayName(animal));
        playRidingStartEffects(animal, player);

        logDebug("Player " + player.getName() + " started riding " + animal.getType() + " (Level " + data.getLevel() + ")");
    }

    /**
     * Starts a task that runs every tick, beginning one tick from now, and steers the animal until
     * the ride ends. The task removes its own tracking on exit but leaves the ridingPlayers entry
     * to stopRiding or the maintenance task.
     */
    private void startRidingControlTask(Player player, Animals animal, RidingData ridingData, AnimalData data) {
        UUID playerId = player.getUniqueId();

        BukkitTask task = new BukkitRunnable() {
            private double lastYaw = player.getLocation().getYaw();
            private boolean isMoving = false;
            private int tickCounter = 0;

            @Override
            public void run() {
                // Counts ticks so the periodic auto-jump check can run on every fifth one.
                tickCounter++;

                // A missing entry means stopRiding already ran elsewhere, so the task only tidies
                // up.
                if (!ridingPlayers.containsKey(playerId) || !player.isOnline()) {
                    cleanup();
                    return;
                }

                // The player has left the animal or the animal has died or unloaded; stopRiding
                // clears state, then cleanup ends this task.
                if (!(player.getVehicle() instanceof Animals) || !animal.isValid()) {
                    stopRiding(player, "invalid_vehicle");
                    cleanup();
                    return;
                }

                // Handle auto-jump and movement
                if (autoJumpEnabled) {
                    checkMovementAndObstacles(player, animal, ridingData, data);
                }

                Vector movement = handleRidingMovement(player, animal, ridingData, data);
                if (movement != null) {
                    animal.setVelocity(movement);
                }

                // Periodic auto-jump check every 5 ticks while the player is not sneaking
                if (!player.isSneaking() && tickCounter % 5 == 0 && autoJumpEnabled) {
                    checkAutoJump(player, animal, ridingData, data);
                }
            }

            // Cancels this task and drops the per-tick tracking entries; ridingPlayers itself is
            // not touched here.
            private void cleanup() {
                cancel();
                ridingTasks.remove(playerId);
                lastPlayerLocations.remove(playerId);
                stuckCounter.remove(playerId);
            }
        }.runTaskTimer(plugin, 1L, 1L);

        ridingTasks.put(playerId, task);
    }

    /**
     * Detects an animal that is pushing against something. It compares this tick's animal position
     * with the one stored last tick. For example, with a 0.1 threshold, an animal that moved 0.03
     * blocks while its velocity length is 0.2 gains one stuck tick. On the third such tick an
     * obstacle check runs and the count resets.
     */
    private void checkMovementAndObstacles(Player player, Animals animal, RidingData ridingData, AnimalData data) {
        UUID playerId = player.getUniqueId();
        Location currentLoc = animal.getLocation();
        Location lastLoc = lastPlayerLocations.get(playerId);

        // First call for this rider only stores a position; there is nothing to compare yet.
        if (lastLoc == null) {
            lastPlayerLocations.put(playerId, currentLoc.clone());
            return;
        }

        // Check if animal is stuck (not moving when it should be)
        double distance = currentLoc.distance(lastLoc);

        if (distance < autoJumpThreshold && animal.getVelocity().length() > 0.1) {
            // Animal appears to be stuck
            int stuck = stuckCounter.getOrDefault(playerId, 0) + 1;
            stuckCounter.put(playerId, stuck);

            if (stuck >= 3) { // Stuck for 3 ticks
                checkForObstaclesAndJump(player, animal, data);
                stuckCounter.put(playerId, 0); // Reset counter
            }
        } else {
            stuckCounter.put(playerId, 0); // Reset if moving normally
        }

        // Stores a clone so the saved position is independent of the Location object used this
        // tick.
        lastPlayerLocations.put(playerId, currentLoc.clone());
    }

    /**
     * Looks 1.2 blocks ahead along the player's flattened look direction and jumps when it finds a
     * one-block rise with two free blocks above it. It tests first at ground level, then one block
     * up; if neither applies, it hands off to the step and fence checks.
     */
    private void checkForObstaclesAndJump(Player player, Animals animal, AnimalData data) {
        Location animalLoc = animal.getLocation();

        // Only grounded animals jump, which prevents repeated boosts in mid-air.
        if (!animal.isOnGround()) {
            return;
        }

        Vector direction = player.getLocation().getDirection();
        // Vertical look is dropped so looking up or down does not move the probe point above or
        // below the path.
        direction.setY(0);
        direction.normalize();

        // Check slightly more than 1 block ahead for obstacles
        Location checkLoc = animalLoc.clone().add(direction.multiply(1.2));

        // Check for solid blocks at ground level
        Block groundBlock = checkLoc.getBlock();
        if (groundBlock.getType().isSolid()) {
            // Check if there's space above for jumping
            Block blockAbove = checkLoc.clone().add(0, 1, 0).getBlock();
            Block blockAbove2 = checkLoc.clone().add(0, 2, 0).getBlock();

            if (!blockAbove.getType().isSolid() && !blockAbove2.getType().isSolid()) {
                performAutoJump(player, animal, data, 1.0);
                return;
            }
        }

        // Check for obstacles at leg level
        Block legBlock = checkLoc.clone().add(0, 1, 0).getBlock();
        if (legBlock.getType().isSolid()) {
            Block blockAbove = checkLoc.clone().add(0, 2, 0).getBlock();
            Block blockAbove2 = checkLoc.clone().add(0, 3, 0).getBlock();

            if (!blockAbove.getType().isSolid() && !blockAbove2.getType().isSolid()) {
                performAutoJump(player, animal, data, 1.0);
                return;
            }
        }

        // Check for half-blocks and steps
        checkForStepsAndJump(player, animal, data, checkLoc);
    }

    /**
     * Matches block types by name fragments, so any material whose name contains SLAB, STAIRS,
     * STEP, FENCE, WALL or GATE qualifies. The partial-obstacle branch does not return, so the
     * fence branch may call performAutoJump again in the same tick; the jump cooldown then rejects
     * the second call.
     */
    private void checkForStepsAndJump(Player player, Animals animal, AnimalData data, Location checkLoc) {
        Block groundBlock = checkLoc.getBlock();
        Block blockAbove = checkLoc.clone().add(0, 1, 0).getBlock();

        // Check for steps/slabs
        if (groundBlock.getType().isSolid() &&
                (groundBlock.getType().name().contains("SLAB") ||
                        groundBlock.getType().name().contains("STAIRS") ||
                        groundBlock.getType().name().contains("STEP"))) {
            performAutoJump(player, animal, data, 0.7);
            return;
        }

        // Check for partial obstacles
        if (blockAbove.getType().isSolid()) {
            Block blockAbove2 = checkLoc.clone().add(0, 2, 0).getBlock();
            if (!blockAbove2.getType().isSolid()) {
                performAutoJump(player, animal, data, 1.0);
            }
        }

        // Check for fences and walls
        if (groundBlock.getType().name().contains("FENCE") ||
                groundBlock.getType().name().contains("WALL") ||
                groundBlock.getType().name().contains("GATE")) {
            performAutoJump(player, animal, data, 0.8);
        }
    }

    /**
     * Probes 0.8 blocks ahead along the animal's own velocity rather than the player's look
     * direction, so it reacts to where the animal is actually heading. The vector is normalised
     * before the vertical part is removed. For example, velocity (0.3, 0, 0.4) normalises to (0.6,
     * 0, 0.8), and times 0.8 gives an offset of (0.48, 0, 0.64).
     */
    private void checkAutoJump(Player player, Animals animal, RidingData ridingData, AnimalData data) {
        if (!animal.isOnGround()) {
            return;
        }

        Vector velocity = animal.getVelocity();
        // A nearly still animal has no meaningful heading to probe along.
        if (velocity.length() < 0.1) {
            return;
        }

        Location animalLoc = animal.getLocation();
        Vector direction = velocity.clone().normalize();
        direction.setY(0);

        // Check closer to animal
        Location checkLoc = animalLoc.clone().add(direction.multiply(0.8));

        Block frontBlock = checkLoc.getBlock();
        if (frontBlock.getType().isSolid()) {
            Block above1 = checkLoc.clone().add(0, 1, 0).getBlock();
            Block above2 = checkLoc.clone().add(0, 2, 0).getBlock();

            if (!above1.getType().isSolid() && !above2.getType().isSolid()) {
                performAutoJump(player, animal, data, 1.0);
                return;
            }
        }

        Block frontBlockUp = checkLoc.clone().add(0, 1, 0).getBlock();
        if (frontBlockUp.getType().isSolid()) {
            Block above1 = checkLoc.clone().add(0, 2, 0).getBlock();
            Block above2 = checkLoc.clone().add(0, 3, 0).getBlock();

            if (!above1.getType().isSolid() && !above2.getType().isSolid()) {
                performAutoJump(player, animal, data, 1.0);
            }
        }
    }

    /**
     * Applies a jump if the rider's jump cooldown has passed. Horizontal velocity is kept and only
     * Y is replaced. For example, with a 500 ms cooldown, after a jump at 1000 ms a call at 1300
     * returns early and one at 1500 jumps.
     */
    private void performAutoJump(Player player, Animals animal, AnimalData data, double heightMultiplier) {
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        if (lastJumpTime.containsKey(playerId)) {
            if (currentTime - lastJumpTime.get(playerId) < jumpCooldown) {
                return;
            }
        }

        // getAnimalJumpForce returns the configured jumpForce for every animal, so AnimalData does
        // not change the height.
        double jumpForce = getAnimalJumpForce(data);

        Vector velocity = animal.getVelocity();
        velocity.setY(jumpForce);
        animal.setVelocity(velocity);

        // Recorded only after the jump is applied, so a rejected call does not extend the
        // cooldown.
        lastJumpTime.put(playerId, currentTime);

        player.playSound(animal.getLocation(), Sound.ENTITY_HORSE_JUMP, 0.8f, 1.2f);

        if (plugin.getConfig().getBoolean("enable-particles", true)) {
            animal.getWorld().spawnParticle(Particle.CLOUD,
                    animal.getLocation().add(0, 0.5, 0),
                    5, 0.3, 0.1, 0.3, 0.05);
        }
    }

    /**
     * Keeps 80% of the animal's horizontal velocity and adds 0.3 times the riding speed along the
     * player's flattened look direction; Y is untouched so gravity and jumps still act. For
     * example, a base of 0.275 times 1.5 gives 0.4125 and a push of about 0.124. If nothing else
     * changed the velocity, this blend alone would settle at five times the push, about 0.62.
     */
    private Vector handleRidingMovement(Player player, Animals animal, RidingData ridingData, AnimalData data) {
        Location playerLoc = player.getLocation();

        Vector direction = playerLoc.getDirection();
        direction.setY(0);
        direction.normalize();

        Vector movement = animal.getVelocity().clone();

        double baseSpeed = getAnimalSpeed(data, animal.getType()) * ridingSpeedMultiplier;

        Vector targetVelocity = direction.multiply(baseSpeed * 0.3);

        movement.setX(movement.getX() * 0.8 + targetVelocity.getX());
        movement.setZ(movement.getZ() * 0.8 + targetVelocity.getZ());

        return movement;
    }

    private double getAnimalJumpForce(AnimalData data) {
        return this.jumpForce;
    }

    /**
     * Adds a lighter steering push, keeping 90% and adding 0.15 times the speed, on top of the
     * tick task. It applies only when the player turns their head; moves that change position
     * without a rotation are ignored here.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        if (!ridingPlayers.containsKey(player.getUniqueId())) {
            return;
        }

        Entity vehicle = player.getVehicle();
        if (!(vehicle instanceof Animals)) {
            return;
        }

        Animals animal = (Animals) vehicle;
        RidingData ridingData = ridingPlayers.get(player.getUniqueId());
        // The entry can be removed between the containsKey check and this lookup, so null is still
        // possible.
        if (ridingData == null) {
            return;
        }

        AnimalData animalData = getAnimalData(animal.getUniqueId());
        if (animalData == null) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();

        if (from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch()) {
            Vector direction = to.getDirection();
            direction.setY(0);
            direction.normalize();

            double baseSpeed = getAnimalSpeed(animalData, animal.getType()) * ridingSpeedMultiplier;

            Vector velocity = animal.getVelocity();
            Vector targetVelocity = direction.multiply(baseSpeed * 0.15);

            velocity.setX(velocity.getX() * 0.9 + targetVelocity.getX());
            velocity.setZ(velocity.getZ() * 0.9 + targetVelocity.getZ());

            animal.setVelocity(velocity);
        }
    }

    /**
     * Reacts only to the start of sneaking. It removes the player one tick later, outside the
     * event. The control task then finds no animal vehicle on its next tick and calls stopRiding.
     */
    @EventHandler
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();
        if (!event.isSneaking()) {
            return;
        }

        if (ridingPlayers.containsKey(player.getUniqueId())) {
            Entity vehicle = player.getVehicle();
            if (vehicle instanceof Animals) {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        vehicle.removePassenger(player);
                    }
                }.runTaskLater(plugin, 1L);
            }
        }
    }

    /**
     * Ends a ride and undoes everything startRiding set up. It does nothing when no entry exists,
     * so the many callers can overlap without double-stopping. If the animal cannot be found by
     * UUID, for example because it unloaded, its attributes are not restored.
     */
    private void stopRiding(Player player, String reason) {
        UUID playerId = player.getUniqueId();
        RidingData ridingData = ridingPlayers.get(playerId);

        if (ridingData == null) {
            return;
        }

        BukkitTask task = ridingTasks.get(playerId);
        if (task != null) {
            // Cancelling here also covers callers outside the task, such as the damage handler and
            // forceStopRiding.
            task.cancel();
            ridingTasks.remove(playerId);
        }

        Animals animal = (Animals) Bukkit.getEntity(ridingData.animalId);
        if (animal != null) {
            animal.removePassenger(player);
            restoreAnimalAttributes(animal);
        }

        ridingPlayers.remove(playerId);
        lastJumpTime.remove(playerId);
        lastPlayerLocations.remove(playerId);
        stuckCounter.remove(playerId);
        // Message throttling for this player is cleared before the stop message is sent, so the
        // stop message is never suppressed.
        lastMessageTimes.remove(playerId);

        // Unlisted reasons such as invalid_vehicle fall to the default key.
        String messageKey = switch (reason) {
            case "exhausted" -> "riding_stopped_exhausted";
            case "knocked_off" -> "riding_stopped_knocked_off";
            case "forced" -> "riding_stopped";
            case "dismount" -> "riding_stopped";
            default -> "riding_stopped";
        };
        sendMessage(player, messageKey);

        playRidingStopEffects(player);
        logDebug("Player " + player.getName() + " stopped riding: " + reason);
    }

    /**
     * Tags the animal with ride metadata so restoreAnimalAttributes can undo the changes. It saves
     * the original AI flag, forces AI on, sets the movement speed and applies type-specific
     * changes. Any exception is caught and logged only in debug mode, so the ride goes ahead even
     * if setup stopped partway.
     */
    private void makeAnimalRideable(Animals animal, AnimalData data) {
        try {
            animal.setMetadata("riding", new FixedMetadataValue(plugin, true));
            animal.setMetadata("rider_level", new FixedMetadataValue(plugin, data.getLevel()));

            // The pre-ride AI flag must be stored before setAI overwrites it.
            animal.setMetadata("original_ai", new FixedMetadataValue(plugin, animal.hasAI()));
            animal.setAI(true);

            if (animal.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED) != null) {
                double speed = getAnimalSpeed(data, animal.getType()) * ridingSpeedMultiplier;
                animal.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(speed);
            }

            switch (animal.getType()) {
                case PIG -> {
                    if (animal instanceof Pig pig) pig.setSaddle(true);
                }
                case LLAMA -> {
                    if (animal instanceof Llama llama && !llama.isTamed()) {
                        llama.setTamed(true);
                        // A wild animal counts as tamed but has no owner, so no player gains
                        // ownership from riding. An already tamed one keeps its owner.
                        llama.setOwner(null);
                        animal.setMetadata("temp_tamed", new FixedMetadataValue(plugin, true));
                    }
                }
                case DONKEY -> {
                    if (animal instanceof Donkey donkey && !donkey.isTamed()) {
                        donkey.setTamed(true);
                        donkey.setOwner(null);
                        animal.setMetadata("temp_tamed", new FixedMetadataValue(plugin, true));
                    }
                }
                case MULE -> {
                    if (animal instanceof Mule mule && !mule.isTamed()) {
                        mule.setTamed(true);
                        mule.setOwner(null);
                        animal.setMetadata("temp_tamed", new FixedMetadataValue(plugin, true));
                    }
                }
                case WOLF -> {
                    if (animal instanceof Wolf wolf) {
                        if (!wolf.isTamed()) {
                            wolf.setTamed(true);
                            wolf.setOwner(null);
                            // Only animals tamed for the ride are marked, so restore untames
                            // them and nothing else.
                            animal.setMetadata("temp_tamed", new FixedMetadataValue(plugin, true));
                        }
                        wolf.setSitting(false);
                    }
                }
                case CAT -> {
                    if (animal instanceof Cat cat) {
                        if (!cat.isTamed()) {
                            cat.setTamed(true);
                            cat.setOwner(null);
                            animal.setMetadata("temp_tamed", new FixedMetadataValue(plugin, true));
                        }
                        cat.setSitting(false);
                    }
                }
                // Types without a dedicated case are only tagged, which restore removes again.
                default -> animal.setMetadata("custom_rideable", new FixedMetadataValue(plugin, true));
            }

            logDebug("Made " + animal.getType() + " rideable with speed " + (getAnimalSpeed(data, animal.getType()) * ridingSpeedMultiplier));

        } catch (Exception e) {
            logDebug("Error making animal rideable: " + e.getMessage());
        }
    }

    /**
     * Reverses makeAnimalRideable using the metadata it left. Speed returns to a fixed per-type
     * value from getDefaultSpeed, not to the value the animal had before the ride. Every pig has
     * its saddle flag cleared here. Errors are swallowed and logged like in setup.
     */
    private void restoreAnimalAttributes(Animals animal) {
        try {
            if (animal.hasMetadata("original_ai")) {
                boolean originalAI = animal.getMetadata("original_ai").get(0).asBoolean();
                animal.setAI(originalAI);
            } else {
                // Without the saved flag, AI is switched on as a fallback.
                animal.setAI(true);
            }

            // Read before the metadata is removed below
            boolean tempTamed = animal.hasMetadata("temp_tamed");

            animal.removeMetadata("riding", plugin);
            animal.removeMetadata("rider_level", plugin);
            animal.removeMetadata("original_ai", plugin);
            animal.removeMetadata("custom_rideable", plugin);
            animal.removeMetadata("temp_tamed", plugin);

            if (animal.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED) != null) {
                // Fixed per-type value; see getDefaultSpeed.
                double defaultSpeed = getDefaultSpeed(animal.getType());
                animal.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(defaultSpeed);
            }

            switch (animal.getType()) {
                case PIG -> {
                    if (animal instanceof Pig pig) pig.setSaddle(false);
                }
                case WOLF -> {
                    if (animal instanceof Wolf wolf && tempTamed) {
                        wolf.setTamed(false);
                        wolf.setOwner(null);
                    }
                }
                case CAT -> {
                    if (animal instanceof Cat cat && tempTamed) {
                        cat.setTamed(false);
                        cat.setOwner(null);
                    }
                }
                // Only animals marked temp_tamed lose tamed status; their owner was already set to
                // null during setup.
                case LLAMA, DONKEY, MULE -> {
                    if (animal instanceof Tameable tameable && tempTamed) {
                        tameable.setTamed(false);
                    }
                }
                default -> {
                }
            }

            logDebug("Restored attributes for " + animal.getType());

        } catch (Exception e) {
            logDebug("Error restoring animal attributes: " + e.getMessage());
        }
    }

    /**
     * Fixed movement speeds per type used on restore; any other type gets 0.2.
     */
    private double getDefaultSpeed(EntityType type) {
        return switch (type) {
            case PIG -> 0.25;
            case LLAMA -> 0.175;
            case DONKEY, MULE -> 0.175;
            case WOLF -> 0.3;
            case CAT -> 0.3;
            case HORSE -> 0.225;
            case COW -> 0.2;
            case SHEEP -> 0.23;
            case GOAT -> 0.2;
            case PANDA -> 0.15;
            default -> 0.2;
        };
    }

    /**
     * Schedules stopRiding one tick later rather than inside the exit event, for players the
     * system is tracking.
     */
    @EventHandler
    public void onVehicleExit(VehicleExitEvent event) {
        if (!(event.getExited() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getExited();
        if (ridingPlayers.containsKey(player.getUniqueId())) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    stopRiding(player, "dismount");
                }
            }.runTaskLater(plugin, 1L);
        }
    }

    /**
     * Warns the rider whenever their mount is hurt, throttled to once per five seconds per player.
     * Heavier hits can also throw them off. Only the first player among the passengers is
     * considered. For example, a hit of 6 gives a 30% chance of knock-off, while a hit of exactly
     * 4.0 never does.
     */
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Animals)) {
            return;
        }
        Animals animal = (Animals) event.getEntity();
        if (animal.getPassengers().isEmpty()) {
            return;
        }
        Player rider = null;
        for (Entity passenger : animal.getPassengers()) {
            if (passenger instanceof Player) {
                rider = (Player) passenger;
                break;
            }
        }
        if (rider == null || !ridingPlayers.containsKey(rider.getUniqueId())) {
            return;
        }
        sendMessage(rider, "riding_animal_hurt");
        if (event.getDamage() > 4.0 && Math.random() < 0.3) {
            stopRiding(rider, "knocked_off");
        }
    }

    /**
     * Starts a task that runs immediately and then every 20 ticks, about once a second, as a
     * safety net for rides the other paths missed. ConcurrentHashMap iterators tolerate stopRiding
     * removing entries during the loop.
     */
    void startMaintenanceTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                Iterator<Map.Entry<UUID, RidingData>> iterator = ridingPlayers.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<UUID, RidingData> entry = iterator.next();
                    Player player = Bukkit.getPlayer(entry.getKey());
                    RidingData ridingData = entry.getValue();
                    // An offline player cannot be messaged, so their entry is dropped directly
                    // instead of going through stopRiding; their control task ends on its own
                    // check.
                    if (player == null || !player.isOnline()) {
                        iterator.remove();
                        lastPlayerLocations.remove(entry.getKey());
                        stuckCounter.remove(entry.getKey());
                        continue;
                    }
                    Entity vehicle = player.getVehicle();
                    if (!(vehicle instanceof Animals) || !vehicle.isValid()) {
                        stopRiding(player, "invalid_vehicle");
                        continue;
                    }
                    Animals animal = (Animals) vehicle;
                    AnimalData animalData = getAnimalData(animal.getUniqueId());
                    // Riders of untracked animals are never stopped for hunger.
                    if (animalData != null && animalData.getHunger() < minHungerToRide) {
                        stopRiding(player, "exhausted");
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Sends a localised message unless it is turned off in config or was sent with the same key in
     * the last five seconds. Replacements come in pairs of placeholder and value, so the array
     * must have even length or the last lookup runs past its end. The time is recorded only after
     * a successful send.
     */
    private void sendMessage(Player player, String key, String... replacements) {
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        if (key.equals("riding_auto_jump") || key.equals("riding_auto_jump_step") || key.equals("riding_auto_jump_fence")) {
            if (!plugin.getConfig().getBoolean("riding.show_auto_jump_messages", false)) {
                return;
            }
        }
        if (key.equals("riding_controls") && !plugin.getConfig().getBoolean("riding.show_control_messages", false)) {
            return;
        }
        // Creates the player's inner map on first use so the lookups below never see null.
        lastMessageTimes.computeIfAbsent(playerId, k -> new HashMap<>());
        Map<String, Long> playerMessageTimes = lastMessageTimes.get(playerId);
        if (playerMessageTimes.containsKey(key)) {
            long lastMessageTime = playerMessageTimes.get(key);
            if (currentTime - lastMessageTime < MESSAGE_COOLDOWN) {
                return;
            }
        }
        String message = plugin.getMessage(player, key);
        for (int i = 0; i < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        player.sendMessage(message);
        playerMessageTimes.put(key, currentTime);
    }

    /**
     * Uses the coloured custom name only when one is set; otherwise the raw type name, such as
     * PIG.
     */
    private String getAnimalDisplayName(Animals animal) {
        AnimalData data = getAnimalData(animal.getUniqueId());
        if (data != null && data.getCustomName() != null) {
            return data.getColoredName(animal.getType().name());
        }
        return animal.getType().name();
    }

    /**
     * Reads the debug flag on every call, so changing the config value takes effect without
     * reinitialising.
     */
    private void logDebug(String message) {
        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("[DEBUG] " + message);
        }
    }

    /**
     * Fixed lists decide the listed types. Any other type reads a per-type config key, for example
     * animals.fox.rideable, and defaults to ridable.
     */
    private boolean isRidableAnimal(Animals animal) {
        return switch (animal.getType()) {
            case PIG, LLAMA, DONKEY, MULE, WOLF, CAT, COW, SHEEP, GOAT, PANDA -> true;
            case HORSE -> false;
            case CHICKEN, RABBIT, BAT, PARROT -> false;
            default -> plugin.getConfig().getBoolean("animals." + animal.getType().name().toLowerCase() + ".rideable", true);
        };
    }

    /**
     * Pigs use their own setting, which defaults to requiring a saddle; all other types share one
     * setting that defaults to no saddle.
     */
    private boolean requiresSaddle(Animals animal) {
        if (animal.getType() == EntityType.PIG) {
            return plugin.getConfig().getBoolean("riding.pig_requires_saddle", true);
        }
        return plugin.getConfig().getBoolean("riding.require_saddle", false);
    }

    /**
     * Compares against Material names, so the config list must use the exact upper-case enum
     * names, such as WHEAT.
     */
    private boolean isAnimalFood(Animals animal, Material material) {
        String animalType = animal.getType().name().toLowerCase();
        return plugin.getConfig().getStringList("animals." + animalType + ".feed_items").contains(material.name());
    }

    /**
     * Base speed from config plus 0.01 per level plus up to 0.05 from bond, capped at 0.5. For
     * example, base 0.2 at level 5 with bond 50 gives 0.2 + 0.05 + 0.025 = 0.275. Level 30 would
     * reach 0.5 and be capped there.
     */
    private double getAnimalSpeed(AnimalData data, EntityType animalType) {
        String type = animalType.name().toLowerCase();
        double baseSpeed = plugin.getConfig().getDouble("animals." + type + ".riding_speed", 0.2);
        double levelBonus = data.getLevel() * 0.01;
        double bondBonus = (data.getBondLevel() / 100.0) * 0.05;
        return Math.min(baseSpeed + levelBonus + bondBonus, 0.5);
    }

    private void playRidingStartEffects(Animals animal, Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_HORSE_SADDLE, 1.0f, 1.0f);
        if (plugin.getConfig().getBoolean("enable-particles", true)) {
            // Hearts appear two blocks above the animal's position, roughly over the rider.
            animal.getWorld().spawnParticle(Particle.HEART, animal.getLocation().add(0, 2, 0), 5, 0.5, 0.5, 0.5, 0);
        }
    }

    private void playRidingStopEffects(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_HORSE_LAND, 1.0f, 0.8f);
    }

    /**
     * True from a successful mount until stopRiding or the maintenance task removes the entry.
     */
    public boolean isPlayerRiding(UUID playerId) {
        return ridingPlayers.containsKey(playerId);
    }

    /**
     * Only online players can be stopped this way, since stopRiding needs the Player object.
     */
    public void forceStopRiding(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && ridingPlayers.containsKey(playerId)) {
            stopRiding(player, "forced");
        }
    }

    /**
     * Returns a copy, so callers cannot change the live riding state through it.
     */
    public Map<UUID, RidingData> getRidingPlayers() {
        return new HashMap<>(ridingPlayers);
    }

    /**
     * Holds only the ridden animal's UUID; stopRiding resolves it back to an entity with
     * Bukkit.getEntity.
     */
    private static class RidingData {
        public final UUID animalId;

        public RidingData(UUID animalId) {
            this.animalId = animalId;
        }
    }
}
