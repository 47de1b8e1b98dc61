/*
 * Checks killing by melee and the plugin's timed tasks. A lethal hit is cancelled and the plugin
 * performs the kill and picks the drop from the cow's level, bond and the held item. A hunger tick
 * lowers hunger, drains bond when hunger is low and kills at zero. Bond decay runs only when
 * enabled. Data of animals that are gone is moved to fallback_base.yml. Tests move time forward
 * with tick and read the cached AnimalData.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Melee kill, hunger tick, bond decay and orphan clean-up. */
class KillAndTicksTest {
    @TempDir
    File dir;

    @Test
    void lethalHitIsCancelledAndThePluginKills() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        t.data(cow).setLevel(2);

        EntityDamageByEntityEvent hit = t.steve.attack(cow, 20);

        assertTrue(hit.isCancelled());
        assertFalse(cow.isValid());
        assertNull(t.data(cow));
        Item drop = t.server.getWorld().getEntitiesByClass(Item.class).get(0);
        assertTrue(drop.getLocation().distance(cow.getLocation()) < 0.01);
        assertEquals(Material.BEEF, drop.getItemStack().getType());
        assertEquals(TestServer.msg("animal_killed"), t.lastMessage());
    }

    @Test
    void hitThatIsNotLethalPasses() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);

        assertFalse(t.steve.attack(cow, 2).isCancelled());
        assertTrue(cow.isValid());
        assertEquals(8, cow.getHealth());
        assertNotNull(t.data(cow));
        assertTrue(t.server.getWorld().getEntitiesByClass(Item.class).isEmpty());
    }

    @Test
    void killResultAndDropTierRules() throws Exception {
        TestServer t = TestServer.start(dir, Map.of("kill.required-item", "IRON_SWORD", "drop.chances.1", 100));

        ItemStack garbage = kill(t, 1, 0, Material.IRON_SWORD);
        assertEquals(Material.BONE, garbage.getType());
        assertTrue(List.of(1, 2).contains(garbage.getAmount()));
        assertEquals(TestServer.msg("kill_level_required", "{level}", 2), t.lastMessage());

        kill(t, 2, 0, Material.WHEAT);
        assertEquals(TestServer.msg("animal_killed_wrong_tool"), t.lastMessage());

        ItemStack standard = kill(t, 2, 74, Material.IRON_SWORD);
        assertEquals(Material.BEEF, standard.getType());
        assertTrue(List.of(1, 2).contains(standard.getAmount()));
        assertEquals(TestServer.msg("animal_killed"), t.lastMessage());

        ItemStack rare = kill(t, 2, 84, Material.IRON_SWORD);
        assertEquals(Material.DIAMOND, rare.getType());
        assertTrue(List.of(3, 4).contains(rare.getAmount()));
    }

    @Test
    void hungerTickStarvesAndKillsTheAnimal() throws Exception {
        TestServer t = TestServer.start(dir, Map.of("hunger-decrease-interval", 20));
        Animals cow = t.spawn(EntityType.COW);
        t.data(cow).setBondLevel(10);

        t.tick(20);
        assertEquals(9, t.data(cow).getHunger());
        assertEquals(10, t.data(cow).getBondLevel());

        t.data(cow).setHunger(3);
        t.tick(40);
        assertEquals(1, t.data(cow).getHunger());
        assertEquals(6, t.data(cow).getBondLevel());

        t.tick(20);
        assertFalse(cow.isValid());
        assertNull(t.data(cow));
        assertEquals(TestServer.msg("animal_died", "{animal}", "Cow"), t.lastMessage());
    }

    @Test
    void bondDecaysEachIntervalDownToZeroOnlyWhenEnabled() throws Exception {
        TestServer on = TestServer.start(new File(dir, "on"),
            Map.of("bond.enable-decay", true, "bond.decay-interval", 20, "bond.decay-rate", 3));
        Animals cow = on.spawn(EntityType.COW);
        on.data(cow).setBondLevel(5);
        on.tick(20);
        assertEquals(2, on.data(cow).getBondLevel());
        on.tick(20);
        assertEquals(0, on.data(cow).getBondLevel());

        TestServer off = TestServer.start(new File(dir, "off"), Map.of("bond.decay-interval", 20));
        Animals pig = off.spawn(EntityType.PIG);
        off.data(pig).setBondLevel(5);
        off.tick(40);
        assertEquals(5, off.data(pig).getBondLevel());
    }

    @Test
    void orphanDataMovesToTheFallbackFileAlsoAfterAReload() throws Exception {
        TestServer t = TestServer.start(dir);
        t.steve.performCommand("evnorio reload");
        Animals cow = t.spawn(EntityType.COW);
        t.data(cow).setLevel(3);
        t.data(cow).setBondLevel(40);
        t.tick(6001);
        cow.remove();
        assertNotNull(t.data(cow));

        t.tick(5999);

        assertNull(t.data(cow));
        File fallback = new File(dir, "plugins/EvnoRio/fallback_base.yml");
        String path = "animals." + cow.getUniqueId();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(fallback);
        // The fallback file is written in the background, so the test polls for up to about five
        // seconds before reading the values.
        for (int i = 0; i < 50 && !yaml.contains(path + ".level"); i++) {
            Thread.sleep(100);
            yaml = YamlConfiguration.loadConfiguration(fallback);
        }
        assertEquals(3, yaml.getInt(path + ".level"));
        assertEquals(40, yaml.getInt(path + ".bondLevel"));
        // A saved hunger of 9 means hunger dropped by one during the elapsed ticks.
        assertEquals(9, yaml.getInt(path + ".hunger"));
    }

    /**
     * Kills a cow at the given level and bond while holding the given item. The drop is removed
     * from the world before it is returned, so the next call again finds exactly one drop.
     */
    private static ItemStack kill(TestServer t, int level, int bond, Material held) {
        Animals cow = t.spawn(EntityType.COW);
        t.data(cow).setLevel(level);
        t.data(cow).setBondLevel(bond);
        t.hold(held, 1);
        assertTrue(t.steve.attack(cow, 20).isCancelled());
        assertFalse(cow.isValid());
        List<Item> drops = t.server.getWorld().getEntitiesByClass(Item.class);
        assertEquals(1, drops.size());
        drops.get(0).remove();
        return drops.get(0).getItemStack();
    }
}
