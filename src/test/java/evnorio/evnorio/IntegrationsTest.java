/*
 * Checks the plugin with the MythicMobs and MMOItems integrations and with vanilla custom kill
 * drops. The shared configs define a MythicMobs golden_cow type with a gold drop, an MMOItems feed
 * item and drop for cows, and a vanilla leather drop with a given chance. menuKill kills an animal
 * through the menu and returns the single item it drops, so each test compares that drop with the
 * configured one or with the standard beef fallback.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lumine.mythic.bukkit.MythicBukkit;
import java.io.File;
import java.util.List;
import java.util.Map;
import net.Indyuce.mmoitems.MMOItems;
import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MythicMobs, MMOItems and vanilla custom drops. */
class IntegrationsTest {
    @TempDir
    File dir;

    /**
     * Configures a golden_cow type with its display name and wheat as feed, plus a kill drop of
     * gold at chance 100.
     */
    private static final Map<String, Object> GOLDEN_COW = Map.of(
        "animals.golden_cow.display_name", "Golden Cow",
        "animals.golden_cow.feed_items", List.of("WHEAT"),
        "custom_drops.golden_cow.kill_drops.gold.type", "vanilla",
        "custom_drops.golden_cow.kill_drops.gold.material", "GOLD_INGOT",
        "custom_drops.golden_cow.kill_drops.gold.chance", 100);

    /**
     * Lets cows eat an MMOItems item as well as wheat, and sets that same item as a kill drop at
     * chance 100.
     */
    private static final Map<String, Object> MMO = Map.of(
        "animals.cow.feed_items", List.of("WHEAT", "mmoitems:CONSUMABLE:GOLDEN_BEEF"),
        "custom_drops.cow.kill_drops.beef.type", "mmoitems",
        "custom_drops.cow.kill_drops.beef.mmo_type", "CONSUMABLE",
        "custom_drops.cow.kill_drops.beef.mmo_id", "GOLDEN_BEEF",
        "custom_drops.cow.kill_drops.beef.chance", 100);

    /**
     * Builds a leather drop with an amount, a coloured name and lore, and the given chance. The &
     * codes in the name and lore come back as § codes on the dropped item.
     */
    private static Map<String, Object> vanillaDrop(int chance) {
        return Map.of(
            "custom_drops.cow.kill_drops.hide.type", "vanilla",
            "custom_drops.cow.kill_drops.hide.material", "LEATHER",
            "custom_drops.cow.kill_drops.hide.amount", 3,
            "custom_drops.cow.kill_drops.hide.display_name", "&6Quality leather",
            "custom_drops.cow.kill_drops.hide.lore", List.of("&7From a happy cow"),
            "custom_drops.cow.kill_drops.hide.chance", chance);
    }

    private static ItemStack item(Material material, String name) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(name);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Level 2 is set first because the menu refuses to kill a level-1 animal. Slot 39 is the kill
     * button, and the world must then hold exactly one dropped item.
     */
    private static ItemStack menuKill(TestServer t, Animals animal) {
        t.data(animal).setLevel(2);
        t.openMenu(animal);
        t.steve.click(39);
        assertFalse(animal.isValid());
        List<Item> drops = t.server.getWorld().getEntitiesByClass(Item.class);
        assertEquals(1, drops.size());
        return drops.get(0).getItemStack();
    }

    @Test
    void mythicMobIsTrackedUnderItsMythicType() throws Exception {
        TestServer t = TestServer.start(dir, GOLDEN_COW);
        Animals cow = (Animals) MythicBukkit.inst().getMobManager()
            .spawnMob("golden_cow", EntityType.COW, t.server.getWorld().getSpawnLocation().add(3, 0, 0)).getEntity();

        assertNotNull(t.data(cow));
        assertTrue(t.name(cow).startsWith("Golden Cow [Lvl 1] "), t.name(cow));
        ItemStack drop = menuKill(t, cow);
        assertEquals(Material.GOLD_INGOT, drop.getType());
        assertEquals(TestServer.msg("animal_killed"), t.lastMessage());
    }

    @Test
    void withoutMythicMobsTheMobIsAPlainCow() throws Exception {
        TestServer t = TestServer.start(dir, GOLDEN_COW);
        Animals mob = (Animals) MythicBukkit.inst().getMobManager()
            .spawnMob("golden_cow", EntityType.COW, t.server.getWorld().getSpawnLocation().add(3, 0, 0)).getEntity();
        t.stop();

        TestServer plain = TestServer.start(dir, GOLDEN_COW, "MythicMobs");
        Animals cow = (Animals) plain.server.getEntity(mob.getUniqueId());
        assertTrue(plain.name(cow).startsWith("Cow [Lvl 1] "), plain.name(cow));
        assertEquals(Material.BEEF, menuKill(plain, cow).getType());
    }

    @Test
    void mmoItemsItemDropsOnAKillAndFeedsTheCow() throws Exception {
        TestServer t = TestServer.start(dir, MMO);
        // The MMOItems item is registered only in this test, as an apple with a specific display
        // name.
        ItemStack goldenBeef = item(Material.APPLE, "§6Golden Beef");
        MMOItems.plugin.getItems().define(MMOItems.plugin.getTypes().register("CONSUMABLE"), "GOLDEN_BEEF", goldenBeef);
        Animals cow = t.spawn(EntityType.COW);
        t.data(cow).setHunger(4);
        ItemStack hand = goldenBeef.clone();
        hand.setAmount(2);
        t.steve.getInventory().setItemInMainHand(hand);

        // Feeding uses one of the two items. The food value in the message equals the hunger
        // gained over the starting value of 4.
        t.steve.interact(cow);

        AnimalData data = t.data(cow);
        assertTrue(data.getHunger() > 4);
        assertEquals(1, data.getFeedCount());
        assertEquals(1, t.steve.getInventory().getItemInMainHand().getAmount());
        assertEquals(TestServer.msg("fed_animal", "{animal}", "Cow", "{hunger}", data.getHunger(), "{max_hunger}", 10,
            "{bond}", data.getBondLevel(), "{food_value}", data.getHunger() - 4), t.lastMessage());
        // The kill drop is compared with isSimilar, so it must have the same type and meta as the
        // registered item.
        assertTrue(goldenBeef.isSimilar(menuKill(t, cow)));
    }

    @Test
    void undefinedMmoItemsDropFallsBackAndPlainItemDoesNotFeed() throws Exception {
        TestServer t = TestServer.start(dir, MMO);
        Animals first = t.spawn(EntityType.COW);
        t.data(first).setLevel(2);
        // At this point GOLDEN_BEEF is not defined yet, so the configured MMOItems drop cannot be
        // made and the kill falls back to beef.
        t.steve.attack(first, 20);
        List<Item> drops = t.server.getWorld().getEntitiesByClass(Item.class);
        assertEquals(1, drops.size());
        assertEquals(Material.BEEF, drops.get(0).getItemStack().getType());

        MMOItems.plugin.getItems().define(MMOItems.plugin.getTypes().register("CONSUMABLE"), "GOLDEN_BEEF",
            item(Material.APPLE, "§6Golden Beef"));
        Animals cow = t.spawn(EntityType.COW);
        t.data(cow).setHunger(4);
        // A plain apple has the right material but not the registered item's meta, so it is not
        // treated as feed: hunger stays at 4 and the apple is kept.
        t.hold(Material.APPLE, 1);
        t.steve.interact(cow);
        assertEquals(4, t.data(cow).getHunger());
        assertEquals(1, t.steve.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void vanillaCustomDropReplacesTheStandardDrop() throws Exception {
        TestServer t = TestServer.start(dir, vanillaDrop(100));
        ItemStack drop = menuKill(t, t.spawn(EntityType.COW));
        assertEquals(Material.LEATHER, drop.getType());
        assertEquals(3, drop.getAmount());
        assertEquals("§6Quality leather", drop.getItemMeta().getDisplayName());
        assertEquals(List.of("§7From a happy cow"), drop.getItemMeta().getLore());
        assertEquals(TestServer.msg("animal_killed"), t.lastMessage());
    }

    @Test
    void vanillaCustomDropAtChanceZeroFallsBackToTheStandardDrop() throws Exception {
        TestServer t = TestServer.start(dir, vanillaDrop(0));
        ItemStack drop = menuKill(t, t.spawn(EntityType.COW));
        assertEquals(Material.BEEF, drop.getType());
        assertFalse(drop.getItemMeta().hasDisplayName());
    }
}
