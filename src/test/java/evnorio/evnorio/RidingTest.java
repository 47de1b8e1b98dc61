/*
 * Checks riding from its two entry points: a plain right-click on an animal and the /sp command,
 * each on a fresh test server. The cow helper places a cow at a chosen distance with a set level
 * and hunger, the two values riding is gated on. The tests read Steve's vehicle, the animal's
 * velocity and position, taming state and the last chat message. Refusals cover a level below 6,
 * hunger below 5, an existing passenger, riding disabled in config and a missing permission.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Riding and /sp. */
class RidingTest {
    @TempDir
    File dir;

    /**
     * Spawns a cow dx blocks east of the spawn point; Steve stands one block east of it, so dx 3
     * is two blocks from him.
     */
    private Animals cow(TestServer t, double dx, int level, int hunger) {
        Animals cow = t.spawn(EntityType.COW, dx);
        t.data(cow).setLevel(level);
        t.data(cow).setHunger(hunger);
        return cow;
    }

    @Test
    void ridesAlongTheLookAndGetsOffBySneaking() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = cow(t, 3, 6, 5);
        // Without sneaking, the right-click mounts rather than opening the menu.
        t.steve.interact(cow);
        assertSame(cow, t.steve.getVehicle());
        assertEquals(TestServer.msg("riding_started", "{animal}", "COW"), t.lastMessage());

        double x = cow.getLocation().getX();
        double before = cow.getVelocity().getX();
        // Expected push per turn: min(0.2 + 0.01 per level + bond/100 × 0.05, 0.5) × 1.5 × 0.15;
        // at level 6 and bond 0 that is 0.26 × 0.225 = 0.0585, added to 90% of the old x velocity.
        double nudge = Math.min(0.2 + 6 * 0.01 + t.data(cow).getBondLevel() / 100.0 * 0.05, 0.5) * 1.5 * 0.15;
        // Yaw -90 faces positive x, so the push lands on x alone and is applied at the turn,
        // before any tick.
        t.steve.turn(-90, 0);
        assertEquals(before * 0.9 + nudge, cow.getVelocity().getX(), 1e-9);
        t.tick(5);
        assertTrue(cow.getVelocity().getX() > 0.05 && Math.abs(cow.getVelocity().getZ()) < 1e-6);
        assertTrue(cow.getLocation().getX() > x + 0.2);
        double z = cow.getLocation().getZ();
        // Yaw 0 faces positive z; after 10 ticks the old x speed has fallen below 0.01 and the cow
        // moves along z.
        t.steve.turn(0, 0);
        t.tick(10);
        assertTrue(cow.getVelocity().getZ() > 0.05 && Math.abs(cow.getVelocity().getX()) < 0.01);
        assertTrue(cow.getLocation().getZ() > z + 0.2);

        // Three ticks of sneaking dismount the rider and leave the cow with no passengers.
        t.steve.setSneaking(true);
        t.tick(3);
        assertNull(t.steve.getVehicle());
        assertTrue(cow.getPassengers().isEmpty());
        assertEquals(TestServer.msg("riding_stopped"), t.lastMessage());
    }

    @Test
    void aRideLeavesAnOwnedPetItsOwnerAndAWildLlamaUntamed() throws Exception {
        // A cooldown of 0 lets the llama ride start right after the wolf ride.
        TestServer t = TestServer.start(dir, Map.of("animals.wolf.display_name", "Wolf", "animals.llama.display_name", "Llama", "riding.cooldown", 0));
        Player alex = t.server.join("Alex", false);
        for (EntityType type : new EntityType[] {EntityType.WOLF, EntityType.LLAMA}) {
            Tameable animal = (Tameable) t.spawn(type);
            // Only the wolf gets an owner; the ride must leave each animal's taming and owner as
            // they were.
            if (type == EntityType.WOLF) {
                animal.setTamed(true);
                animal.setOwner(alex);
            }
            t.data(animal).setLevel(6);
            t.steve.interact(animal);
            assertSame(animal, t.steve.getVehicle());
            t.steve.setSneaking(true);
            t.tick(3);
            // Sneaking is switched off so the next round's right-click mounts instead of opening
            // the menu.
            t.steve.setSneaking(false);
            assertNull(t.steve.getVehicle());
            assertEquals(type == EntityType.WOLF, animal.isTamed(), type.name());
            assertEquals(type == EntityType.WOLF ? alex : null, animal.getOwner(), type.name());
        }
    }

    @Test
    void hungerBelowFiveThrowsTheRiderOff() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = cow(t, 3, 6, 10);
        t.steve.interact(cow);
        // The ride continues across a config reload.
        t.steve.performCommand("evnorio reload");
        t.data(cow).setHunger(5);
        // Hunger 5 still carries the rider after 21 ticks; at hunger 4 he is thrown off within 20
        // ticks.
        t.tick(21);
        assertSame(cow, t.steve.getVehicle());
        t.data(cow).setHunger(4);
        t.tick(20);
        assertNull(t.steve.getVehicle());
        assertEquals(TestServer.msg("riding_stopped_exhausted"), t.lastMessage());
    }

    @Test
    void aPigTakesOneSaddleFromTheHand() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals pig = t.spawn(EntityType.PIG);
        t.data(pig).setLevel(6);
        t.steve.interact(pig);
        // Without a saddle in hand the pig is not mounted; holding two, one is used and one stays.
        assertNull(t.steve.getVehicle());
        t.hold(Material.SADDLE, 2);
        t.steve.interact(pig);
        assertSame(pig, t.steve.getVehicle());
        assertEquals(1, t.steve.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void refusesLowLevelHungryRiddenAndDisabled() throws Exception {
        // Each server gets its own subfolder, and the first is stopped before the second starts
        // with riding disabled.
        TestServer t = TestServer.start(new File(dir, "on"));
        Animals young = cow(t, 3, 5, 10);
        t.steve.interact(young);
        // Level 5 is refused against the required 6; hunger 4 is refused against a maximum of 10.
        assertEquals(TestServer.msg("ride_level_too_low", "{animal}", "Cow", "{required_level}", 6, "{level}", 5), t.lastMessage());
        Animals hungry = cow(t, 3, 6, 4);
        t.steve.interact(hungry);
        assertEquals(TestServer.msg("ride_hunger_too_low", "{animal}", "Cow", "{hunger}", 4, "{max_hunger}", 10), t.lastMessage());
        Animals taken = cow(t, 3, 6, 10);
        Player alex = t.server.join("Alex", false);
        // Alex already rides this cow, so Steve is refused and stays on foot.
        taken.addPassenger(alex);
        t.steve.interact(taken);
        assertEquals(TestServer.msg("animal_already_ridden"), t.lastMessage());
        assertNull(t.steve.getVehicle());
        t.stop();

        TestServer off = TestServer.start(new File(dir, "off"), Map.of("disable-riding", true));
        off.steve.interact(cow(off, 3, 6, 10));
        assertEquals(TestServer.msg("ride_disabled"), off.lastMessage());
        assertNull(off.steve.getVehicle());
    }

    @Test
    void spMountsTheNearestLevelSixAnimalWithinFiveBlocks() throws Exception {
        TestServer t = TestServer.start(dir);
        // From Steve these cows are 4, 2, 3.5 and 1 blocks away; the nearest is level 1 and
        // skipped, so the level-6 cow 2 blocks away is mounted.
        cow(t, 5, 6, 10);
        Animals near = cow(t, 3, 6, 10);
        cow(t, 4.5, 6, 10);
        cow(t, 2, 1, 10);
        t.steve.performCommand("sp");
        assertSame(near, t.steve.getVehicle());
        // The start message names the entity type, COW, whereas the refusals use the display name
        // Cow.
        assertEquals(TestServer.msg("riding_started", "{animal}", "COW"), t.lastMessage());
    }

    @Test
    void spRefusesWithoutAFitAnimal() throws Exception {
        TestServer t = TestServer.start(dir);
        // One cow is 6.5 blocks from Steve, out of reach, and the other is level 5, so no animal
        // qualifies.
        cow(t, 7.5, 6, 10);
        cow(t, 2, 5, 10);
        t.steve.performCommand("sp");
        assertEquals(TestServer.msg("no_rideable_animal_nearby"), t.lastMessage());
        // A level-6 cow in reach with hunger 4 gives the hunger refusal instead.
        cow(t, 4, 6, 4);
        t.steve.performCommand("sp");
        assertEquals(TestServer.msg("animal_too_hungry"), t.lastMessage());
        assertNull(t.steve.getVehicle());
        // Without evnorio.ride the command gives the permission refusal.
        t.steve.setPermission("evnorio.ride", false);
        t.steve.performCommand("sp");
        assertEquals(TestServer.msg("no_permission"), t.lastMessage());
    }
}
