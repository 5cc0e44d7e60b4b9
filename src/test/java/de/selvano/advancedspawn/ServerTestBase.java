package de.selvano.advancedspawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs each test on a fresh stand-in server in a temporary folder, with the plug-in loaded from
 * its plugin.yml as a server loads it, and the update check pointed at loopback.
 */
abstract class ServerTestBase {

    /** Nothing listens here, so an update check takes its error path. */
    static final String UNREACHABLE_API = "http://127.0.0.1:1/legacy/update.php?resource=127503";

    @TempDir
    File folder;

    StandInServer server;

    @BeforeEach
    void pointUpdateCheckAtLoopback() {
        System.setProperty("advancedspawn.update-url", UNREACHABLE_API);
    }

    @AfterEach
    void stopServer() throws InterruptedException {
        if (server != null) {
            server.stop();
        }
    }

    void start() {
        start("world");
    }

    /** Starts the server with exactly these worlds and enables the plug-in. */
    void start(String... worlds) {
        server = new StandInServer(folder, new PrintStream(OutputStream.nullOutputStream()), worlds);
        server.load(getClass().getClassLoader());
    }

    File dataFile(String name) {
        return new File(folder, "plugins/AdvancedSpawn/" + name);
    }

    YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(dataFile("config.yml"));
    }

    /** Writes path and value pairs to config.yml, then reloads it from the console. */
    void configure(Object... pathsAndValues) throws IOException {
        YamlConfiguration config = config();
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        config.save(dataFile("config.yml"));
        console("advancedspawn reload");
    }

    void console(String command) {
        server.command(server.getConsole(), command);
    }

    void as(String player, String command) {
        server.command(server.getPlayer(player), command);
    }

    List<String> messages(String player) {
        return server.getPlayer(player).getMessages();
    }

    static boolean anyContains(List<String> lines, String text) {
        synchronized (lines) {
            return lines.stream().anyMatch(line -> line.contains(text));
        }
    }

    static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }

    void assertAt(String player, double x, double y, double z) {
        Location at = server.getPlayer(player).getLocation();
        assertEquals(List.of(x, y, z), List.of(at.getX(), at.getY(), at.getZ()), player + " stands elsewhere");
    }

    /** Waits up to five seconds for async work, such as an update check, to show. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Condition not met within five seconds");
    }
}
