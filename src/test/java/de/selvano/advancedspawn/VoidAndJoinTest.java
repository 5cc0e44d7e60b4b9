/*
 * Checks void protection, which sends a player who drops under a world's min-y back to spawn, with
 * a per-world min-y, the cases where it stands aside, and the join teleports.
 */
package de.selvano.advancedspawn;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VoidAndJoinTest extends ServerTestBase {

    @Test
    void fallBelowMinYOfItsWorldReturnsToSpawn() throws Exception {
        start("world", "nether");
        // Only the nether gets min-y 0; "world" keeps the default -64.
        configure("worlds.nether.min-y", 0);
        server.join("Alice", false);

        server.move("Alice", 5.5, 10, 5.5, null);
        // In "world", y -5 is still above -64, so Alice stays.
        server.move("Alice", 5.5, -5, 5.5, null);
        assertAt("Alice", 5.5, -5, 5.5);

        server.move("Alice", 5.5, -70, 5.5, null);
        assertAt("Alice", 0, 64, 0);
        assertTrue(last(messages("Alice")).contains("You fell too deep! Teleported back to spawn."));

        server.move("Alice", 5.5, 10, 5.5, "nether");
        // The same depth in the nether is under its min-y of 0, so she is sent to the spawn in
        // "world".
        server.move("Alice", 5.5, -5, 5.5, "nether");
        assertAt("Alice", 0, 64, 0);
    }

    @Test
    void fallIsLeftAloneWhenProtectionIsOffOrSpawnIsTooLow() throws Exception {
        start();
        server.join("Alice", false);
        configure("void-protection-enabled", false);
        server.move("Alice", 5.5, -70, 5.5, null);
        assertAt("Alice", 5.5, -70, 5.5);

        // A spawn at y -100 lies under min-y -64, so a teleport there would fall again; the
        // plug-in logs this and leaves her.
        configure("void-protection-enabled", true, "spawn.y", -100.0);
        server.move("Alice", 5.5, 64, 5.5, null);
        server.move("Alice", 5.5, -80, 5.5, null);
        assertAt("Alice", 5.5, -80, 5.5);
        assertTrue(anyContains(server.getLog(), "the spawn is below min-y! Teleporting would loop"));
    }

    @Test
    void fallWithoutSpawnGivesNoSpawnMessage() {
        // The server starts with no world and "world" is created afterwards, which leads the fall
        // to the no-spawn message instead of a teleport.
        start(new String[0]);
        server.createWorld("world");
        server.join("Alice", false);

        server.move("Alice", 5.5, -70, 5.5, null);

        assertAt("Alice", 5.5, -70, 5.5);
        assertTrue(last(messages("Alice")).contains("No spawn has been set yet!"));
    }

    @Test
    void joinTeleportsToSpawn() throws Exception {
        start();
        configure("spawn.teleport-on-join", true);

        server.join("Alice", false);

        assertAt("Alice", 0, 64, 0);
        assertTrue(last(messages("Alice")).contains("You have been teleported to spawn upon joining!"));
    }

    @Test
    void firstJoinOnlyTeleportsNewPlayers() throws Exception {
        start();
        configure("spawn.teleport-on-first-join", true);
        server.join("Alice", false);
        assertAt("Alice", 0, 64, 0);
        server.quit("Alice");

        server.join("Alice", false);

        // On the second join she stays on the world's own spawn at 0.5, 64, 0.5 and gets no
        // teleport message.
        assertAt("Alice", 0.5, 64, 0.5);
        assertFalse(anyContains(messages("Alice"), "teleported"));
    }
}
