/*
 * Checks the 54-slot animal menu opened with openMenu and driven by clicking slots. It covers the
 * layout and decorations taken from config.yml, feeding, killing and upgrading from the menu, the
 * info messages and the locked home entry on page 2. The helpers read the top inventory's items
 * with colour codes stripped, and has checks the player's own inventory. Some checks call tick(1)
 * first, so the menu shows refreshed values before its items are read.
 */
package evnorio.evnorio;

import static evnorio.evnorio.TestServer.msg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Animal menu, menu feed, menu kill, menu upgrade, info, page 2. */
class MenuTest {
    @TempDir
    File dir;

    /**
     * The top inventory of the open view is the animal menu, not the player's own inventory.
     */
    private static ItemStack slot(TestServer t, int slot) {
        return t.steve.getOpenInventory().getTopInventory().getItem(slot);
    }

    private static String name(TestServer t, int slot) {
        return ChatColor.stripColor(slot(t, slot).getItemMeta().getDisplayName());
    }

    private static List<String> lore(TestServer t, int slot) {
        return slot(t, slot).getItemMeta().getLore().stream().map(ChatColor::stripColor).collect(Collectors.toList());
    }

    private static String title(TestServer t) {
        return ChatColor.stripColor(t.steve.getOpenInventory().getTitle());
    }

    private static boolean has(TestServer t, Material m, int n) {
        return t.steve.getInventory().containsAtLeast(new ItemStack(m), n);
    }

    @Test
    void menuShowsEveryConfiguredItemDecorationAndKeepsItsItems() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        t.openMenu(cow);

        assertEquals("Sanctuary: Cow", title(t));
        assertEquals(54, t.steve.getOpenInventory().getTopInventory().getSize());
        ConfigurationSection items = TestServer.load("config.yml").getConfigurationSection("gui.items");
        for (String key : items.getKeys(false)) {
            int at = items.getInt(key + ".positions.large");
            assertEquals(Material.valueOf(items.getString(key + ".material")), slot(t, at).getType(), key);
            assertFalse((name(t, at) + lore(t, at)).contains("{"), key);
        }
        assertEquals("Level 1/10", name(t, 20));
        // At full hunger the bar in the hunger item's lore is 20 blocks long.
        assertTrue(lore(t, 22).contains("█".repeat(20)));
        assertEquals("Page 2 >>", name(t, 41));
        for (int border : TestServer.load("config.yml").getIntegerList("gui.layouts.large.decoration_border")) {
            assertEquals(" ", slot(t, border).getItemMeta().getDisplayName().replace(ChatColor.RESET.toString(), ""));
        }
        for (int corner : new int[] {0, 8, 45, 53}) assertEquals(Material.COBBLESTONE, slot(t, corner).getType());

        // Clicking a menu item does not give it to the player: the hay block stays in slot 22.
        t.steve.click(22);
        assertEquals(Material.HAY_BLOCK, slot(t, 22).getType());
        assertFalse(has(t, Material.HAY_BLOCK, 1));

        // The corner material depends on bond. It is cobblestone at bond 0 and gold block at bond
        // 80 once the menu is reopened.
        t.data(cow).setBondLevel(80);
        t.openMenu(cow);
        for (int corner : new int[] {0, 8, 45, 53}) assertEquals(Material.GOLD_BLOCK, slot(t, corner).getType());
        t.stop();

        // A second server in its own folder with a different large title. There, clicking a border
        // pane changes nothing, and clicking the info slot still sends the feedings line.
        TestServer plain = TestServer.start(new File(dir, "default"), Map.of("gui.titles.large", "&6&l{animal_name} Sanctuary"));
        plain.openMenu(plain.spawn(EntityType.COW));
        plain.steve.click(1);
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, slot(plain, 1).getType());
        plain.steve.click(13);
        assertEquals(msg("info_feedings", "{feed_count}", 0), plain.lastMessage());
    }

    @Test
    void menuFeedFeedsWithFoodInHandOnly() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        t.data(cow).setHunger(4);
        t.data(cow).setFeedCount(4);
        t.hold(Material.WHEAT, 2);
        t.openMenu(cow);
        t.steve.click(29);

        assertTrue(t.messages().contains(msg("gui_fed_animal", "{animal}", "Cow", "{hunger}", 5, "{max_hunger}", 12,
            "{bond}", 5, "{food_value}", 1)));
        assertEquals(msg("level_up", "{level}", 2), t.lastMessage());
        assertEquals(1, t.steve.getInventory().getItemInMainHand().getAmount());
        assertEquals(2, t.data(cow).getLevel());
        t.tick(1);
        assertEquals("Hunger 5/12", name(t, 22));

        // A held item that is not food gets no_gui_feed_item and leaves hunger at 5.
        t.hold(Material.DIRT, 1);
        t.steve.click(29);
        assertEquals(msg("no_gui_feed_item"), t.lastMessage());
        assertEquals(5, t.data(cow).getHunger());
    }

    @Test
    void menuKillNeedsTheRequiredLevelAndErasesTheAnimal() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals young = t.spawn(EntityType.COW);
        t.openMenu(young);
        t.steve.click(39);
        assertEquals(msg("kill_level_required", "{level}", 2), t.lastMessage());
        assertTrue(young.isValid());

        Animals cow = t.spawn(EntityType.COW, -3);
        t.data(cow).setLevel(2);
        t.plugin.saveAnimalData(cow.getUniqueId());
        t.openMenu(cow);
        t.steve.click(39);

        assertFalse(cow.isValid());
        assertEquals(msg("animal_killed"), t.lastMessage());
        assertNull(t.plugin.getAnimalData(cow.getUniqueId()));
        List<Item> drops = t.server.getWorld().getEntitiesByClass(Item.class);
        assertEquals(1, drops.size());
        ItemStack drop = drops.get(0).getItemStack();
        assertEquals(Material.BEEF, drop.getType());
        assertTrue(drop.getAmount() >= 1 && drop.getAmount() <= 2);
        assertTrue(drops.get(0).getLocation().distance(cow.getLocation()) < 1);

        t.stop();
        YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(dir, "plugins/EvnoRio/data.yml"));
        assertFalse(data.contains(cow.getUniqueId().toString()));
        assertTrue(data.contains(young.getUniqueId().toString()));
    }

    @Test
    void menuUpgradeTakesTheItemsAndStopsAtMaxLevel() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        t.steve.getInventory().addItem(new ItemStack(Material.GOLDEN_CARROT, 4));
        t.openMenu(cow);
        t.steve.click(33);

        List<String> m = t.messages();
        assertEquals(List.of(msg("animal_upgraded", "{animal}", "Cow", "{level}", 2),
            msg("upgrade_level_change", "{old_level}", 1, "{new_level}", 2),
            msg("upgrade_max_hunger_change", "{old_max_hunger}", 10, "{new_max_hunger}", 12),
            msg("upgrade_bond_change", "{old_bond}", 0, "{new_bond}", 10)), m.subList(m.size() - 4, m.size()));
        assertTrue(has(t, Material.GOLDEN_CARROT, 1) && !has(t, Material.GOLDEN_CARROT, 2));
        t.tick(1);
        assertEquals("Upgrade to level 3", name(t, 33));

        // With only 1 carrot left, the upgrade is refused with cost 3 and the level stays at 2.
        t.steve.click(33);
        assertEquals(msg("not_enough_resources", "{cost}", 3, "{upgrade_item}", "golden carrot"), t.lastMessage());
        assertEquals(2, t.data(cow).getLevel());

        t.steve.getInventory().addItem(new ItemStack(Material.GOLDEN_CARROT, 2));
        // Max hunger is set to 14 before upgrading, so 14 + 2 = 16 is clamped to 15.
        t.data(cow).setMaxHunger(14);
        t.steve.click(33);
        assertEquals(15, t.data(cow).getMaxHunger());

        t.steve.getInventory().addItem(new ItemStack(Material.GOLDEN_CARROT, 3));
        // At level 10 the upgrade is refused as max level, and the 3 carrots just added are kept.
        t.data(cow).setLevel(10);
        t.steve.click(33);
        assertEquals(msg("animal_already_max_level", "{animal}", "Cow"), t.lastMessage());
        assertTrue(has(t, Material.GOLDEN_CARROT, 3));
    }

    @Test
    void infoSendsTheAnimalsValuesAndItsName() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        AnimalData d = t.data(cow);
        d.setLevel(3);
        d.setHunger(7);
        d.setBondLevel(30);
        d.setResourceCount(2);
        d.setFeedCount(4);
        t.openMenu(cow);
        t.steve.click(13);

        List<String> expected = List.of(msg("info_header", "{animal}", "Cow"),
            msg("info_level", "{level}", 3, "{max_level}", 10), msg("info_hunger", "{hunger}", 7, "{max_hunger}", 10),
            msg("info_bond", "{bond}", 30), msg("info_resources", "{resources}", 2), msg("info_feedings", "{feed_count}", 4));
        List<String> m = t.messages();
        assertEquals(expected, m.subList(m.size() - 6, m.size()));

        d.setCustomName("Bessie");
        t.steve.click(13);
        assertEquals(msg("info_name", "{name}", "Bessie"), t.lastMessage());
    }

    @Test
    void pageTwoShowsTheLockedHomeAndGoesBack() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        t.openMenu(cow);
        t.steve.click(41);

        assertEquals("Sanctuary: Cow [Page 2]", title(t));
        assertEquals(Material.ARROW, slot(t, 49).getType());
        assertEquals(Material.OAK_DOOR, slot(t, 21).getType());
        String locked = TestServer.load("config.yml").getStringList("gui_second_page.items.animal_home.lore_premium_locked").get(0);
        assertEquals(List.of("Home: Not set", "Radius: 0", ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', locked))),
            lore(t, 21));

        t.steve.click(21);
        assertTrue(t.messages().stream().anyMatch(s -> s.contains("This feature requires the Premium version!")));

        t.steve.click(49);
        assertEquals("Sanctuary: Cow", title(t));
        assertNotNull(slot(t, 41));
    }
}
