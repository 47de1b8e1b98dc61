/*
 * Checks plugin startup with and without ProtocolLib. With it, the plugin writes config.yml,
 * messages.yml and data.yml, starts tracking animals that already existed in the world and sends
 * an already-online admin the linked notice. Without it, the plugin logs a SEVERE error, disables
 * itself and leaves newly spawned animals unnamed.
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
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enable and disable. */
class EnableTest {
    @TempDir
    File dir;

    @Test
    void enablesWithProtocolLibAndTracksAnimalsAlreadyInTheWorld() throws Exception {
        // An empty plugin set lets a pig spawn without the plugin seeing it. Stopping the server
        // persists the world, so the next server in the same folder loads that pig.
        Server before = new Server(dir, Set.of());
        Animals old = (Animals) before.getWorld().spawnEntity(before.getWorld().getSpawnLocation(), EntityType.PIG);
        before.stop();

        Server server = new Server(dir, Server.STAND_IN_PLUGINS);
        // Steve joins before the plugin is loaded and enabled, yet he still gets the notice
        // checked at the end of this test.
        Player admin = server.join("Steve", true);
        EvnoRio plugin = (EvnoRio) server.loadPlugin(getClass().getClassLoader());
        server.enablePlugins();

        assertTrue(plugin.isEnabled());
        for (String file : List.of("config.yml", "messages.yml", "data.yml")) {
            assertTrue(new File(dir, "plugins/EvnoRio/" + file).isFile(), file);
        }
        Animals pig = (Animals) server.getEntity(old.getUniqueId());
        // The pre-existing pig got default data, with hunger 10, and a name tag during enable, not
        // through a spawn event.
        assertEquals(10, plugin.getAnimalData(pig.getUniqueId()).getHunger());
        assertTrue(pig.getCustomName().contains("Pig"));
        assertTrue(admin.getComponents().get(0).getClickEvent().getValue().contains("patreon.com"));
    }

    @Test
    void disablesItselfWithoutProtocolLib() throws Exception {
        List<LogRecord> severe = new ArrayList<>();
        // Collects only SEVERE records from the EvnoRio logger. It is detached in finally so later
        // tests in the same JVM do not keep feeding this list.
        Handler capture = new Handler() {
            @Override public void publish(LogRecord r) { if (r.getLevel() == Level.SEVERE) severe.add(r); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getLogger("EvnoRio").addHandler(capture);
        try {
            // The third argument keeps ProtocolLib out of the started server.
            TestServer t = TestServer.start(dir, Map.of(), "ProtocolLib");
            assertFalse(t.plugin.isEnabled());
            assertTrue(severe.get(0).getMessage().contains("ProtocolLib is not installed"));
            // A disabled plugin does not label newly spawned animals.
            assertNull(t.spawn(EntityType.COW).getCustomName());
        } finally {
            Logger.getLogger("EvnoRio").removeHandler(capture);
        }
    }
}
