/*
 * Checks how spawned animals are tracked and how feeding by right-click with food in hand works.
 * Feeding changes hunger, feed count and bond, food values are looked up through several
 * fallbacks, feed counts lead to level-ups with a capped max hunger, and feeding two strong cows
 * breeds a calf. Most tests set an AnimalData directly, interact once, then compare the values and
 * the last chat message. The helpers at the bottom build expected messages and fresh fed animals.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Spawn tracking, feeding with the food-value and level-up rules, breeding. */
class FeedingTest {
    @TempDir
    File dir;

    @Test
    void tracksASpawnedAnimalWithDefaultDataAndANameTag() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        AnimalData d = t.data(cow);
        assertEquals(List.of(10, 10, 1, 0, 0, 0), List.of(d.getHunger(), d.getMaxHunger(), d.getLevel(),
            d.getFeedCount(), d.getBondLevel(), d.getResourceCount()));
        assertEquals("Cow [Lvl 1] [██████████]", t.name(cow));
    }

    @Test
    void spawnTrackingHonoursDefaultValuesIgnoredTypesAndTheAnimalsList() throws Exception {
        TestServer t = TestServer.start(dir, Map.of("default_values.bond", 30,
            "ignored-entity-types.enabled", true, "ignored-entity-types.types", List.of("PIG")));
        AnimalData cow = t.data(t.spawn(EntityType.COW));
        assertEquals(30, cow.getBondLevel());
        assertEquals(0, cow.getFeedCount());
        for (EntityType type : List.of(EntityType.PIG, EntityType.HORSE)) {
            Animals animal = t.spawn(type);
            assertNull(t.data(animal), type.name());
            assertNull(animal.getCustomName(), type.name());
        }
    }

    @Test
    void feedingRaisesHungerFeedCountAndBondAndLevelsUp() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        AnimalData d = t.data(cow);
        d.setHunger(4);
        t.hold(Material.WHEAT, 10);
        t.steve.interact(cow);
        assertEquals(List.of(5, 1, 5), List.of(d.getHunger(), d.getFeedCount(), d.getBondLevel()));
        assertEquals(9, t.steve.getInventory().getItemInMainHand().getAmount());
        assertEquals(fed("Cow", 5, 10, 5, 1), t.lastMessage());

        // Four more feedings bring the feed count to 5, which levels the cow up to 2. Max hunger
        // rises from 10 to 12 and the feed count resets to 0.
        for (int i = 0; i < 4; i++) t.steve.interact(cow);
        assertEquals(List.of(2, 12, 0), List.of(d.getLevel(), d.getMaxHunger(), d.getFeedCount()));
        assertEquals(TestServer.msg("level_up", "{level}", 2), t.lastMessage());

        // Feeding at max hunger is refused: no wheat is used (the stack stays at 5) and the feed
        // count does not move.
        d.setHunger(12);
        t.steve.interact(cow);
        assertEquals(TestServer.msg("animal_already_full", "{animal}", "Cow"), t.lastMessage());
        assertEquals(5, t.steve.getInventory().getItemInMainHand().getAmount());
        assertEquals(0, d.getFeedCount());
    }

    @Test
    void foodValueComesFromTheAnimalThenTheCropTableThenTheDefault() throws Exception {
        TestServer t = TestServer.start(dir, Map.of("animals.cow.food_values.WHEAT", 3,
            "food-values.wheat", 2, "hunger-restore-amount", 4));
        assertEquals(fed("Cow", 4, 10, 5, 3), feed(t, EntityType.COW, Material.WHEAT, 1));
        assertEquals(fed("Sheep", 3, 10, 5, 2), feed(t, EntityType.SHEEP, Material.WHEAT, 1));
        assertEquals(fed("Chicken", 10, 10, 5, 4), feed(t, EntityType.CHICKEN, Material.WHEAT_SEEDS, 8));
    }

    @Test
    void levelUpNeedsFeedingsPerLevelTimesLevelAndMaxHungerIsCapped() throws Exception {
        TestServer t = TestServer.start(dir, Map.of("feedings-per-level", 2));
        Animals cow = t.spawn(EntityType.COW);
        AnimalData d = t.data(cow);
        d.setLevel(3);
        d.setMaxHunger(14);
        d.setHunger(1);
        d.setFeedCount(4);
        t.hold(Material.WHEAT, 2);
        t.steve.interact(cow);
        assertEquals(List.of(3, 14, 5), List.of(d.getLevel(), d.getMaxHunger(), d.getFeedCount()));
        t.steve.interact(cow);
        assertEquals(List.of(4, 15, 0), List.of(d.getLevel(), d.getMaxHunger(), d.getFeedCount()));
    }

    @Test
    void feedingTwoHighLevelAnimalsBreedsABabyOnceInFiveMinutes() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        Animals partner = t.spawn(EntityType.COW, 8);
        set(t.data(cow), 6, 40, 14);
        set(t.data(partner), 7, 60, 12);
        t.hold(Material.WHEAT, 5);
        t.steve.interact(cow);

        List<Animals> cows = cows(t);
        assertEquals(3, cows.size());
        Animals baby = cows.stream().filter(a -> a != cow && a != partner).findFirst().orElseThrow();
        assertFalse(baby.isAdult());
        AnimalData b = t.data(baby);
        assertEquals(List.of(4, 26, 0, 13, 13), List.of(b.getLevel(), b.getBondLevel(), b.getFeedCount(),
            b.getMaxHunger(), b.getHunger()));
        // The breeding message is the second-to-last message, not the last one.
        assertEquals(TestServer.msg("breeding_success", "{animal}", "Cow", "{baby_level}", 4, "{baby_bond}", 26),
            t.messages().get(t.messages().size() - 2));

        // A second feeding straight away breeds no fourth cow.
        t.steve.interact(cow);
        assertEquals(3, cows(t).size());
    }

    /**
     * Builds the expected fed_animal text from messages.yml with the given placeholder values.
     */
    private static String fed(String animal, int hunger, int max, int bond, int food) {
        return TestServer.msg("fed_animal", "{animal}", animal, "{hunger}", hunger, "{max_hunger}", max,
            "{bond}", bond, "{food_value}", food);
    }

    /**
     * Each call spawns a new animal and holds exactly one food item, so calls do not affect each
     * other's hunger or stack. It returns the reply to that single feeding.
     */
    private static String feed(TestServer t, EntityType type, Material food, int hunger) {
        Animals animal = t.spawn(type);
        t.data(animal).setHunger(hunger);
        t.hold(food, 1);
        t.steve.interact(animal);
        return t.lastMessage();
    }

    /**
     * Hunger is set to 5 so that it is below every given max hunger and the feeding is accepted.
     */
    private static void set(AnimalData d, int level, int bond, int maxHunger) {
        d.setLevel(level);
        d.setBondLevel(bond);
        d.setMaxHunger(maxHunger);
        d.setHunger(5);
    }

    /**
     * Counts every cow in the world, including a newly bred calf.
     */
    private static List<Animals> cows(TestServer t) {
        return t.server.getWorld().getEntitiesByClass(Animals.class).stream()
            .filter(a -> a.getType() == EntityType.COW).toList();
    }
}
