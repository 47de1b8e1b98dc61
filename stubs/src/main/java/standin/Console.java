// Stand-in for the Minecraft server's console and a player's client: the start. Loads the plug-in jars given on the
// command line, joins the player Steve (op) beside the spawn point and turns each line of standard input into one
// of his actions, printing what he sees. Log lines go to standard error.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.lumine.mythic.bukkit.MythicBukkit;
import me.clip.placeholderapi.PlaceholderAPI;
import net.Indyuce.mmoitems.MMOItems;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console {
    private static final String USAGE = "actions: /command args | console command args | spawn TYPE [x y z] | mythic MOBTYPE ENTITYTYPE"
        + " | mmoitem TYPE ID MATERIAL name... | hold MATERIAL [amount] | give MATERIAL amount | use N | sneak | unsneak"
        + " | turn YAW PITCH | slot K | close | chat text | hit N damage | tick [n] | setblock x y z MATERIAL | papi text"
        + " | op on|off | look | stop";
    private final Server server;
    private final Player steve;
    private int shownMessages;
    private String shownInventory = "";

    private Console(Server server, Player steve) {
        this.server = server;
        this.steve = steve;
    }

    /** Arguments: plug-in jars, and "--without NAME" to leave a stand-in plug-in out. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        Set<String> standIns = new HashSet<>(Server.STAND_IN_PLUGINS);
        List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without")) standIns.remove(args[++i]);
            else jars.add(new File(args[i]));
        }
        Server server = new Server(new File("."), standIns);
        for (File jar : jars) server.loadPlugin(jar);
        server.enablePlugins();
        Console console = new Console(server, server.join("Steve", true));
        console.show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.trim());
            try {
                console.act(line.trim());
            } catch (RuntimeException e) {
                System.out.println("usage: " + USAGE);
            }
            console.show();
        }
        server.stop();
        console.show();
    }

    private void act(String line) {
        String[] w = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        World world = server.getWorld();
        switch (w[0]) {
            case "console" -> server.dispatchCommand(server.getConsoleSender(), rest);
            case "spawn" -> {
                Location at = w.length >= 5 ? new Location(world, num(w[2]), num(w[3]), num(w[4])) : world.getSpawnLocation().add(3, 0, 0);
                Entity e = world.spawnEntity(at, EntityType.valueOf(w[1].toUpperCase()));
                System.out.println(e.isValid() ? "spawned " + describe(e) : "spawn cancelled");
            }
            case "mythic" -> System.out.println("spawned " + describe(MythicBukkit.inst().getMobManager()
                .spawnMob(w[1], EntityType.valueOf(w[2].toUpperCase()), world.getSpawnLocation().add(3, 0, 0)).getEntity()));
            case "mmoitem" -> {
                ItemStack item = new ItemStack(Material.valueOf(w[3].toUpperCase()));
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', line.split("\\s+", 5)[4]));
                item.setItemMeta(meta);
                MMOItems.plugin.getItems().define(MMOItems.plugin.getTypes().register(w[1]), w[2], item);
                steve.getInventory().addItem(item);
            }
            case "hold" -> steve.getInventory().setItemInMainHand(new ItemStack(Material.valueOf(w[1].toUpperCase()), w.length > 2 ? Integer.parseInt(w[2]) : 1));
            case "give" -> steve.getInventory().addItem(new ItemStack(Material.valueOf(w[1].toUpperCase()), Integer.parseInt(w[2])));
            case "use" -> steve.interact(entity(w[1]));
            case "sneak", "unsneak" -> steve.setSneaking(w[0].equals("sneak"));
            case "turn" -> steve.turn((float) num(w[1]), (float) num(w[2]));
            case "slot" -> steve.click(Integer.parseInt(w[1]));
            case "close" -> steve.closeInventory();
            case "chat" -> steve.chat(rest);
            case "hit" -> steve.attack(entity(w[1]), num(w[2]));
            case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "setblock" -> world.setBlockType((int) num(w[1]), (int) num(w[2]), (int) num(w[3]), Material.valueOf(w[4].toUpperCase()));
            case "papi" -> System.out.println(ChatColor.stripColor(PlaceholderAPI.setPlaceholders(steve, rest)));
            case "op" -> steve.setOp(w[1].equals("on"));
            case "look" -> look();
            default -> {
                if (!w[0].startsWith("/")) throw new IllegalArgumentException(w[0]);
                steve.performCommand(line);
            }
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private Entity entity(String number) {
        int id = Integer.parseInt(number);
        return server.getWorld().getEntities().stream().filter(e -> e.getEntityId() == id).findFirst().orElseThrow();
    }

    private static String describe(Entity e) {
        StringBuilder s = new StringBuilder("#" + e.getEntityId() + " " + e.getType());
        if (e.getCustomName() != null) s.append(" '").append(ChatColor.stripColor(e.getCustomName())).append("'");
        if (e instanceof Item item) s.append(" ").append(item.getItemStack());
        s.append(" at ").append(e.getLocation()).append(" vel ").append(e.getVelocity());
        if (!e.getPassengers().isEmpty()) s.append(" riders ").append(e.getPassengers().stream().map(p -> "#" + p.getEntityId()).toList());
        return s.toString();
    }

    private void look() {
        for (Entity e : steve.getNearbyEntities(32, 32, 32)) System.out.println(describe(e));
        System.out.println("Steve at " + steve.getLocation() + (steve.getVehicle() != null ? " riding #" + steve.getVehicle().getEntityId() : ""));
        System.out.print(slots("Steve's inventory", steve.getInventory()));
    }

    private static String slots(String title, Inventory inv) {
        StringBuilder s = new StringBuilder("== " + ChatColor.stripColor(title) + " ==\n");
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null) continue;
            s.append(String.format("  %2d: %s x%d", i, item.getType(), item.getAmount()));
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) s.append(" '").append(ChatColor.stripColor(meta.getDisplayName())).append("'");
            if (meta.hasLore()) meta.getLore().forEach(l -> s.append(" | ").append(ChatColor.stripColor(l)));
            s.append('\n');
        }
        return s.toString();
    }

    /** Prints new chat lines, and the open inventory when it opened or changed. */
    private void show() {
        List<String> messages = steve.getMessages();
        for (; shownMessages < messages.size(); shownMessages++) System.out.println("[chat] " + ChatColor.stripColor(messages.get(shownMessages)));
        InventoryView view = steve.getOpenInventory();
        String now = view.getTopInventory().getHolder() == steve ? "" : slots(view.getTitle(), view.getTopInventory());
        if (!now.equals(shownInventory)) System.out.print(now.isEmpty() ? "== inventory closed ==\n" : now);
        shownInventory = now;
    }
}
