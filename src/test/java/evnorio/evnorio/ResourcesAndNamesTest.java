/*
 * Checks how animals store and hand out resources and how the menu renames and recolours them,
 * each test on a fresh test server. A test spawns a cow and sets its bond, hunger or resource
 * count directly through its AnimalData. It then acts as Steve: a sneak-right-click opens the
 * animal menu, and slots 31, 11 and 15 pick collect, rename and colour. Results are read from
 * AnimalData, Steve's inventory, dropped items and the last chat message, which is compared with
 * the en text of messages.yml.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Resources, rename and name colour. */
class ResourcesAndNamesTest {
    /**
     * A fresh folder for each test, so no server sees another test's saved config or data.
     */
    @TempDir
    File dir;

    @Test
    void hungerTicksStoreResourcesThatTheCollectItemHandsOut() throws Exception {
        // A 20-tick hunger interval means each t.tick(20) in the loop below spans one full
        // interval.
        TestServer t = TestServer.start(dir, Map.of("hunger-decrease-interval", 20));
        Animals cow = t.spawn(EntityType.COW);
        AnimalData data = t.data(cow);
        data.setBondLevel(100);
        // Runs at most 200 intervals and stops at the first stored resource; hunger is reset to 10
        // each round so the cow never runs down while waiting.
        for (int i = 0; i < 200 && data.getResourceCount() == 0; i++) {
            data.setHunger(10);
            t.tick(20);
        }
        int stored = data.getResourceCount();
        assertTrue(stored > 0);
        collect(t, cow);
        int got = count(t, Material.BEEF);
        // At bond 100 the amount handed out is the stored count plus one or two, so 3 stored gives
        // 4 or 5 beef, while the bond-75 case below gets exactly what was stored.
        assertTrue(got == stored + 1 || got == stored + 2, "beef " + got + " from " + stored);
        assertEquals(0, data.getResourceCount());
        // The message reports the total handed out, bonus included, not the stored count.
        assertEquals(TestServer.msg("resources_collected", "{amount}", got, "{item}", "beef"), t.lastMessage());
    }

    @Test
    void theBondPicksTheResourceItemAndOverflowDropsAtTheAnimal() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        // Bond 50 gives leather and 75 gives beef, each at the stored amount; 60 below gives
        // leather again.
        t.data(cow).setBondLevel(50);
        t.data(cow).setResourceCount(3);
        collect(t, cow);
        assertEquals(3, count(t, Material.LEATHER));
        t.data(cow).setBondLevel(75);
        t.data(cow).setResourceCount(4);
        collect(t, cow);
        assertEquals(4, count(t, Material.BEEF));

        Inventory inventory = t.steve.getInventory();
        // Every slot holds a full dirt stack, so the collected leather has no room and must go to
        // the world.
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, new ItemStack(Material.DIRT, 64));
        t.data(cow).setBondLevel(60);
        t.data(cow).setResourceCount(5);
        collect(t, cow);
        // The overflow lands as one stack of 5 within a block of the cow, the store is still
        // emptied and the message still says 5.
        List<Item> drops = t.server.getWorld().getEntitiesByClass(Item.class);
        assertEquals(1, drops.size());
        assertEquals(Material.LEATHER, drops.get(0).getItemStack().getType());
        assertEquals(5, drops.get(0).getItemStack().getAmount());
        assertTrue(drops.get(0).getLocation().distance(cow.getLocation()) < 1);
        assertEquals(0, t.data(cow).getResourceCount());
        assertEquals(TestServer.msg("resources_collected", "{amount}", 5, "{item}", "leather"), t.lastMessage());
    }

    @Test
    void belowTheThresholdOrWithNothingStoredThereIsNothingToCollect() throws Exception {
        TestServer t = TestServer.start(dir, Map.of("hunger-decrease-interval", 20));
        Animals cow = t.spawn(EntityType.COW);
        AnimalData data = t.data(cow);
        // Bond 49 is one below the 50 that works above, so 100 fed hunger intervals store nothing.
        data.setBondLevel(49);
        for (int i = 0; i < 100; i++) {
            data.setHunger(10);
            t.tick(20);
        }
        assertEquals(0, data.getResourceCount());
        // Even with resources set by hand, bond 49 is refused and all 3 stay stored.
        data.setResourceCount(3);
        collect(t, cow);
        assertEquals(TestServer.msg("no_resources"), t.lastMessage());
        assertEquals(3, data.getResourceCount());
        // At full bond an empty store gives the same refusal and hands out no leather or beef.
        data.setBondLevel(100);
        data.setResourceCount(0);
        collect(t, cow);
        assertEquals(TestServer.msg("no_resources"), t.lastMessage());
        assertEquals(0, count(t, Material.LEATHER) + count(t, Material.BEEF));
    }

    @Test
    void disabledCollectionIsRefused() throws Exception {
        TestServer t = TestServer.start(dir, Map.of("disable-resource-collection", true));
        Animals cow = t.spawn(EntityType.COW);
        t.data(cow).setBondLevel(100);
        t.data(cow).setResourceCount(3);
        collect(t, cow);
        // This refusal is compared as a fixed red string rather than through msg, and the store
        // and inventory stay as they were.
        assertEquals(ChatColor.RED + "Resource collection is disabled.", t.lastMessage());
        assertEquals(3, t.data(cow).getResourceCount());
        assertEquals(0, count(t, Material.BEEF));
    }

    @Test
    void theNameItemRenamesTheAnimalFromChat() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        t.openMenu(cow);
        // Slot 11 closes the menu, leaving the player's own view titled Crafting, and sends the
        // rename instruction.
        t.steve.click(11);
        assertEquals("Crafting", t.steve.getOpenInventory().getTitle());
        assertEquals(TestServer.msg("rename_instruction"), t.lastMessage());
        t.steve.chat("Bessie");
        // As in rename(), a tick runs between the chat answer and the checks, so work left for the
        // next tick has run.
        t.tick(1);
        assertEquals("Bessie", t.data(cow).getCustomName());
        // The shown name puts the custom name first and a bracketed part after it, so only the
        // prefix is checked.
        assertTrue(t.name(cow).startsWith("Bessie ["), t.name(cow));
        assertEquals(TestServer.msg("animal_renamed", "{name}", "Bessie"), t.lastMessage());
    }

    @Test
    void renameCancelsTimesOutAndRefusesLongThenBadNames() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        // Both the English and the Russian cancel word end the rename with the same message.
        for (String word : List.of("Cancel", "отмена")) {
            rename(t, cow, word);
            assertEquals(TestServer.msg("rename_cancelled"), t.lastMessage());
        }
        t.openMenu(cow);
        t.steve.click(11);
        // The rename waits 600 ticks: after 599 the last message is still the instruction, and the
        // 600th tick cancels it.
        t.tick(599);
        assertEquals(TestServer.msg("rename_instruction"), t.lastMessage());
        t.tick(1);
        assertEquals(TestServer.msg("rename_cancelled"), t.lastMessage());

        // This 21-character answer is refused for length before its @ signs matter; the
        // 8-character Bad@Name is then refused as an invalid name.
        rename(t, cow, "Bad@Name@" + "x".repeat(12));
        assertEquals(TestServer.msg("name_too_long"), t.lastMessage());
        rename(t, cow, "Bad@Name");
        assertEquals(TestServer.msg("error_name"), t.lastMessage());
        // After both refusals the cow has no custom name, still shows the Cow label, and no
        // message repeats the refused text.
        assertNull(t.data(cow).getCustomName());
        assertTrue(t.name(cow).startsWith("Cow ["), t.name(cow));
        assertTrue(t.messages().stream().noneMatch(m -> m.contains("Bad@Name")));
    }

    @Test
    void aColourFromTheColourMenuRecoloursTheNameOnce() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        t.openMenu(cow);
        t.steve.click(15);
        // Slot 15 opens the colour menu; its title is compared with colour codes stripped.
        assertEquals("←🎨→ Name Color Selection", ChatColor.stripColor(t.steve.getOpenInventory().getTitle()));
        Inventory menu = t.steve.getOpenInventory().getTopInventory();
        // Every colour listed in the bundled config.yml must sit at its configured slot with its
        // configured material.
        for (Map<?, ?> colour : TestServer.load("config.yml").getMapList("color_selection_gui.colors")) {
            assertEquals(Material.valueOf((String) colour.get("material")), menu.getItem((Integer) colour.get("slot")).getType());
        }
        // Only messages added by the slot-10 click are compared, so it must send exactly one
        // confirmation, with the name in its new red.
        int before = t.messages().size();
        t.steve.click(10);
        assertEquals(ChatColor.RED, t.data(cow).getNameColor());
        assertTrue(cow.getCustomName().startsWith(ChatColor.RED + "Cow"), cow.getCustomName());
        assertEquals(List.of(ChatColor.GREEN + "✔ Name color changed to " + ChatColor.RED + "Cow"),
            t.messages().subList(before, t.messages().size()));
    }

    /**
     * Opens the menu and clicks slot 31, the collect item.
     */
    private static void collect(TestServer t, Animals animal) {
        t.openMenu(animal);
        t.steve.click(31);
    }

    /**
     * One full rename: menu, slot 11, the chat answer, then one tick for it to be handled.
     */
    private static void rename(TestServer t, Animals animal, String answer) {
        t.openMenu(animal);
        t.steve.click(11);
        t.steve.chat(answer);
        t.tick(1);
    }

    /**
     * Sums the material over every inventory slot, skipping empty null slots, so several stacks
     * add up.
     */
    private static int count(TestServer t, Material material) {
        int n = 0;
        for (int i = 0; i < t.steve.getInventory().getSize(); i++) {
            ItemStack stack = t.steve.getInventory().getItem(i);
            if (stack != null && stack.getType() == material) n += stack.getAmount();
        }
        return n;
    }
}
