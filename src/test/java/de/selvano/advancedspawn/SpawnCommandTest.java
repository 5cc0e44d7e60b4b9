/*
 * Tests /setspawn and /spawn: the saved place, the warning for a spawn under min-y, an immediate
 * teleport versus one delayed by a warmup, the warmup bypass for ops, and the events that cancel a
 * pending warmup.
 */
package de.selvano.advancedspawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SpawnCommandTest extends ServerTestBase {

    @Test
    void setSpawnStoresPlaceAndWarnsBelowMinY() throws Exception {
        start("world", "nether");
        // Yaw 45 and pitch 30 are preset so that overwriting them with Alice's 0, 0 view is
        // visible, and min-y 100 puts her height of 70 under it.
        configure("spawn.yaw", 45.0, "spawn.pitch", 30.0, "min-y", 100);
        server.join("Alice", true);
        server.move("Alice", 3.5, 70, -2.5, "nether");

        as("Alice", "setspawn");

        YamlConfiguration config = config();
        assertEquals(List.of("nether", 3.5, 70.0, -2.5, 0.0, 0.0), List.of(config.getString("spawn.world"),
                config.getDouble("spawn.x", 0), config.getDouble("spawn.y", 0), config.getDouble("spawn.z", 0),
                config.getDouble("spawn.yaw", 1), config.getDouble("spawn.pitch", 1)));
        assertTrue(anyContains(messages("Alice"), "Spawn has been set!"));
        // The below-min-y warning comes after the confirmation, so it is the last message.
        assertTrue(last(messages("Alice")).contains("this spawn is below min-y"));
    }

    @Test
    void spawnTeleportsAtOnceWithoutWarmupOrWithBypass() throws Exception {
        start();
        server.join("Bob", false);
        server.move("Bob", 5.5, 64, 5.5, null);
        as("Bob", "spawn");
        assertAt("Bob", 0, 64, 0);
        assertTrue(last(messages("Bob")).contains("You have been teleported to spawn!"));

        configure("spawn-command.warmup-seconds", 5);
        server.join("Alice", true);
        server.move("Alice", 5.5, 64, 5.5, null);
        // Alice is op and is moved at once despite the five-second warmup, while Bob needed no
        // warmup at all.
        as("Alice", "spawn");
        assertAt("Alice", 0, 64, 0);
    }

    @Test
    void warmupTeleportsLaterUnlessMovedAwayDamagedOrGone() throws Exception {
        start();
        configure("spawn-command.warmup-seconds", 1);
        // Five players each start a one-second warmup from the same spot, then each meets a
        // different event.
        for (String name : List.of("Alice", "Bob", "Carl", "Dave", "Eve")) {
            server.join(name, false);
            server.move(name, 5.5, 64, 5.5, null);
            as(name, "spawn");
        }
        // Eve's message list is kept before she quits, so it can still be checked after she has
        // left.
        List<String> eve = messages("Eve");
        assertTrue(last(messages("Alice")).contains("Teleporting in §e1 §7seconds"));

        server.move("Bob", 6.5, 64, 5.5, null);
        server.damage("Carl");
        // Dave's move stays inside block 5, 64, 5 and does not cancel, while Bob's one-block step
        // does.
        server.move("Dave", 5.9, 64.5, 5.1, null);
        server.quit("Eve");
        // At 10 of the 20 warmup ticks Alice has not moved yet; at 25 ticks she has.
        server.waitTicks(10);
        assertAt("Alice", 5.5, 64, 5.5);
        server.waitTicks(15);

        assertAt("Alice", 0, 64, 0);
        assertAt("Dave", 0, 64, 0);
        assertAt("Bob", 6.5, 64, 5.5);
        assertAt("Carl", 5.5, 64, 5.5);
        assertTrue(last(messages("Bob")).contains("Teleport cancelled."));
        assertTrue(last(messages("Carl")).contains("Teleport cancelled."));
        assertFalse(anyContains(eve, "teleported to spawn"));
    }

    @Test
    void warmupKeepsAnyMoveWhenCancelOnMoveIsOff() throws Exception {
        start();
        configure("spawn-command.warmup-seconds", 1, "spawn-command.cancel-on-move", false);
        server.join("Alice", false);
        server.move("Alice", 5.5, 64, 5.5, null);
        as("Alice", "spawn");

        // A move of four blocks, which cancels by default, is ignored here and the teleport still
        // runs.
        server.move("Alice", 9.5, 64, 9.5, null);
        server.waitTicks(25);

        assertAt("Alice", 0, 64, 0);
    }
}
