/*
 * Runs the plugin on a fresh TestServer in a temporary folder and drives it through the simulated
 * player steve, commands, ticks and a console sender. The tests then check data.yml, chat
 * messages, inventory contents and PlaceholderAPI output. Together they cover saving and restoring
 * animal data, the /evnorio subcommands, the /animalhome gate, bucket milking, placeholders and
 * the notice admins get when they join. Each test starts its own server, so no state carries over
 * between tests except files written under dir.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Persistence, /evnorio, /animalhome, milking, placeholders, admin notice. */
class CommandsAndDataTest {
    /**
     * JUnit gives each test a new empty folder, and the server writes its plugin files under
     * plugins/EvnoRio inside it.
     */
    @TempDir
    File dir;

    /**
     * Reads the file again on every call, so a check always sees the latest write. A file that
     * does not exist yet loads as an empty configuration, which lets tests assert that a key is
     * absent before the first save.
     */
    private YamlConfiguration dataYml() {
        return YamlConfiguration.loadConfiguration(new File(dir, "plugins/EvnoRio/data.yml"));
    }

    private static boolean hasMilk(TestServer t) {
        return t.steve.getInventory().containsAtLeast(new ItemStack(Material.MILK_BUCKET), 1);
    }

    /**
     * Formats the main-hand stack as type and amount, for example "BUCKET x1", so a leftover stack
     * can be compared as a single string.
     */
    private static String hand(TestServer t) {
        ItemStack item = t.steve.getInventory().getItemInMainHand();
        return item.getType() + " x" + item.getAmount();
    }

    @Test
    void animalDataIsSavedOnStopAndComesBackOnTheNextStart() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        String key = cow.getUniqueId().toString();
        AnimalData data = t.data(cow);
        data.setLevel(4);
        data.setHunger(6);
        data.setBondLevel(40);
        data.setResourceCount(2);
        t.stop();
        YamlConfiguration yml = dataYml();
        assertEquals(List.of(4, 6, 40, 2), List.of(yml.getInt(key + ".level"), yml.getInt(key + ".hunger"),
            yml.getInt(key + ".bondLevel"), yml.getInt(key + ".resourceCount")));
        // The -1 default means a missing id would make the following check expect nextAnimalId to
        // be 0.
        int id = yml.getInt(key + ".id", -1);
        assertEquals(id + 1, yml.getInt("nextAnimalId"));

        TestServer again = TestServer.start(dir);
        AnimalData back = again.plugin.getAnimalData(cow.getUniqueId());
        assertEquals(List.of(4, 6, 40, 2), List.of(back.getLevel(), back.getHunger(), back.getBondLevel(), back.getResourceCount()));
        // The restored level shows up in the name tag right after enable, without any interaction.
        assertTrue(again.name((Animals) again.server.getEntity(cow.getUniqueId())).startsWith("Cow [Lvl 4]"));
        Animals calf = again.spawn(EntityType.COW, 5);
        again.data(calf).setLevel(2);
        again.stop();
        // The calf is numbered after the restart, yet it gets exactly id + 1. The id counter
        // therefore survived the restart and was not reset.
        assertEquals(id + 1, dataYml().getInt(calf.getUniqueId() + ".id"));
    }

    @Test
    void autosaveAndReloadWriteDataYmlAndKeepAbsentAnimalsSaved() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        Animals pig = t.spawn(EntityType.PIG, 5);
        String cowKey = cow.getUniqueId().toString();
        String pigKey = pig.getUniqueId().toString();
        t.data(cow).setLevel(2);
        t.data(pig).setBondLevel(30);
        t.tick(5999);
        assertFalse(dataYml().contains(cowKey));
        t.tick(1);
        YamlConfiguration yml = dataYml();
        assertEquals(2, yml.getInt(cowKey + ".level"));
        assertTrue(yml.getInt(cowKey + ".id", -1) >= 0);
        assertEquals(30, yml.getInt(pigKey + ".bondLevel"));
        // The pig only had its bond changed, and it is saved without an id, while the cow, whose
        // level was raised, gets one.
        assertFalse(yml.contains(pigKey + ".id"));

        // A removed animal's data leaves the cache on reload but stays in data.yml.
        // getOrCreateAnimalData reads it back from there with bond 30 intact.
        pig.remove();
        t.data(cow).setBondLevel(15);
        t.steve.performCommand("evnorio reload");
        yml = dataYml();
        assertEquals(15, yml.getInt(cowKey + ".bondLevel"));
        assertNull(t.data(pig));
        assertEquals(30, yml.getInt(pigKey + ".bondLevel"));
        assertEquals(30, t.plugin.getOrCreateAnimalData(pig.getUniqueId()).getBondLevel());
    }

    @Test
    void evnorioShowsStatusAndReloadAppliesTheChangedConfig() throws Exception {
        TestServer t = TestServer.start(dir);
        t.steve.performCommand("evnorio");
        assertEquals(TestServer.msg("plugin_active"), t.lastMessage());
        File file = new File(dir, "plugins/EvnoRio/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("bond.feeding-bond-gain", 20);
        config.save(file);
        t.steve.performCommand("evnorio reload");
        assertEquals(TestServer.msg("config_reloaded"), t.lastMessage());
        Animals cow = t.spawn(EntityType.COW);
        t.data(cow).setHunger(5);
        t.hold(Material.WHEAT, 1);
        t.steve.interact(cow);
        assertEquals(20, t.data(cow).getBondLevel());

        // Once op status is removed, the reload subcommand answers with no_permission, as the last
        // message shows.
        t.steve.setOp(false);
        t.steve.performCommand("evnorio reload");
        assertEquals(TestServer.msg("no_permission"), t.lastMessage());
    }

    @Test
    void debugShowsTheLastAnimalAndResourcesReportsUsage() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        t.steve.interact(cow);
        t.steve.performCommand("evnorio debug");
        assertTrue(t.messages().stream().anyMatch(m -> m.contains("Hunger=10/10, Level=1")));
        assertTrue(t.messages().stream().anyMatch(m -> m.contains("UUID: " + cow.getUniqueId())));
        // The first resources call only starts monitoring. The short sleep lets time pass before
        // the second call prints the report, which counts the one cached cow.
        t.steve.performCommand("evnorio resources");
        assertEquals("[EvnoRio] Starting resource monitoring...", ChatColor.stripColor(t.lastMessage()));
        Thread.sleep(20);
        t.steve.performCommand("evnorio resources");
        assertTrue(t.messages().stream().map(ChatColor::stripColor).anyMatch("Active Animals in Cache: 1"::equals));
    }

    @Test
    void animalHomeIsPremiumOnlyAndForPlayersOnly() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        t.steve.interact(cow);
        String premium = ChatColor.RED + "This feature is only available in the premium version!";
        t.steve.performCommand("animalhome set 5");
        assertEquals(premium, t.lastMessage());
        t.steve.performCommand("animalhome confirm");
        assertEquals(premium, t.lastMessage());
        assertNull(t.plugin.getAnimalHomeManager().getHomeData(cow.getUniqueId()));

        List<String> said = new ArrayList<>();
        // A minimal sender that records messages and passes every permission check. It shows the
        // command rejects a sender that is not a player before doing anything else.
        t.server.dispatchCommand(new CommandSender() {
            @Override public void sendMessage(String message) { said.add(message); }
            @Override public boolean hasPermission(String permission) { return true; }
            @Override public String getName() { return "CONSOLE"; }
        }, "animalhome");
        assertEquals(List.of("This command is for players only."), said);
    }

    @Test
    void aBucketOnACowGivesMilk() throws Exception {
        TestServer t = TestServer.start(dir);
        t.hold(Material.BUCKET, 2);
        t.steve.interact(t.spawn(EntityType.COW));
        assertTrue(hasMilk(t));
        assertEquals("BUCKET x1", hand(t));
    }

    @Test
    void aFailedRollGivesNoMilkAndDisabledMilkingBlocksTheBucket() throws Exception {
        // A milk chance of 0 makes every roll fail. Each server gets its own subfolder so the two
        // configurations never share files.
        TestServer t = TestServer.start(new File(dir, "a"), Map.of("vanilla_milking.chance", 0));
        t.hold(Material.BUCKET, 1);
        t.steve.interact(t.spawn(EntityType.COW));
        assertTrue(t.messages().contains(ChatColor.RED + "The Cow gave no milk this time."));
        assertFalse(hasMilk(t));
        t.stop();

        TestServer u = TestServer.start(new File(dir, "b"), Map.of("disable-vanilla-milking", true));
        u.hold(Material.BUCKET, 1);
        // With vanilla milking disabled, the interaction event itself is cancelled, so the bucket
        // is neither used nor replaced.
        assertTrue(u.steve.interact(u.spawn(EntityType.COW)).isCancelled());
        assertFalse(hasMilk(u));
        assertEquals("BUCKET x1", hand(u));
    }

    @Test
    void placeholdersAreFilledFromTheLastAnimal() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        t.data(cow).setHunger(4);
        t.data(cow).setLevel(3);
        t.data(cow).setBondLevel(30);
        t.data(cow).setResourceCount(2);
        t.steve.interact(cow);
        // The hunger percent is derived from hunger 4 out of max 10, which is 40. Every value
        // comes from the cow steve just interacted with.
        assertEquals("4 10 3 30 2 40 COW", PlaceholderAPI.setPlaceholders(t.steve,
            "%evnorio_hunger% %evnorio_max_hunger% %evnorio_level% %evnorio_bond% %evnorio_resources% %evnorio_hunger_percent% %evnorio_animal_type%"));
    }

    @Test
    void levelByIdAnswersForNumberedAnimalsAndFallsBackForUnknownIds() throws Exception {
        TestServer t = TestServer.start(dir);
        Animals cow = t.spawn(EntityType.COW);
        t.data(cow).setLevel(3);
        // The reload saves the cow and gives it an id. The test reads that id from data.yml, and
        // an id 7 higher, which no animal has, resolves to N/A.
        t.steve.performCommand("evnorio reload");
        int id = dataYml().getInt(cow.getUniqueId() + ".id", -1);
        assertEquals("3 N/A", PlaceholderAPI.setPlaceholders(t.steve, "%evnorio_level_by_id_" + id + "% %evnorio_level_by_id_" + (id + 7) + "%"));
    }

    @Test
    void adminsGetTheClickableFreeVersionNoticeOnJoin() throws Exception {
        TestServer t = TestServer.start(dir);
        // The notice was sent to steve when he joined as an admin, as a text component with a
        // click action that opens a link.
        TextComponent notice = (TextComponent) t.steve.getComponents().get(0);
        assertEquals(TestServer.msg("free_version_notice"), notice.getText());
        assertEquals(ClickEvent.Action.OPEN_URL, notice.getClickEvent().getAction());
        // The second argument false joins Alex without admin rights, and he receives no component
        // at all.
        assertTrue(t.server.join("Alex", false).getComponents().isEmpty());
    }
}
