/*
 * Runs a local HTTP server that answers each resource with the version in a shared map, and points
 * the plug-in's update URL at it. Tests change that map to steer later checks, and they wait with
 * await because the check runs off the calling thread.
 */
package de.selvano.advancedspawn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.UpdateApiStandIn;

class UpdateCheckTest extends ServerTestBase {

    /**
     * The map is concurrent because the HTTP server's threads read it while the test thread writes
     * new versions.
     */
    private final Map<String, String> versions = new ConcurrentHashMap<>(Map.of("127503", "1.1.0"));
    private HttpServer api;

    @BeforeEach
    void startApi() throws Exception {
        // Port 0 lets the system pick a free port; the URL is then built from the actual one.
        api = UpdateApiStandIn.start(0, versions);
        // JUnit runs the base class's before-each method first, so this value replaces the
        // unreachable URL.
        System.setProperty("advancedspawn.update-url",
                "http://127.0.0.1:" + api.getAddress().getPort() + "/legacy/update.php?resource=127503");
    }

    @AfterEach
    void stopApi() {
        api.stop(0);
    }

    @Test
    void opGetsUpdateNoticeOnJoin() throws Exception {
        start();
        // The check on enable is asynchronous, so the log is polled before players join.
        await(() -> anyContains(server.getLog(), "New AdvancedSpawn version available: 1.1.0 (current: 1.0.0)"));

        server.join("Bob", true);
        server.join("Carl", false);

        assertTrue(last(messages("Bob")).contains("A new version of AdvancedSpawn is available: §e1.1.0"));
        assertTrue(messages("Carl").isEmpty());
    }

    @Test
    void checkUpdateAnnouncesComparesAndReportsErrors() throws Exception {
        start();
        List<String> console = server.getConsole().getMessages();
        await(() -> anyContains(server.getLog(), "New AdvancedSpawn version available"));

        console("advancedspawn checkupdate");
        await(() -> anyContains(console, "Download it here: §bhttps://www.spigotmc.org/resources/127503/"));

        // Both "1.0.0" and "1.0" count as up to date against the current 1.0.0.
        for (String same : List.of("1.0.0", "1.0")) {
            versions.put("127503", same);
            // Clearing the list keeps await from matching the reply to an earlier check.
            console.clear();
            console("advancedspawn checkupdate");
            await(() -> anyContains(console, "AdvancedSpawn is up to date!"));
        }

        // The URL property is read again on each check, so this switch takes the error path
        // without a restart.
        System.setProperty("advancedspawn.update-url", UNREACHABLE_API);
        console("advancedspawn checkupdate");
        await(() -> anyContains(console, "An error occurred while checking for updates."));
        assertTrue(anyContains(server.getLog(), "Error checking for updates:"));

        configure("update-check-enabled", false);
        console("advancedspawn checkupdate");
        // With the checker off the reply is immediate, so no await is needed.
        assertTrue(last(console).contains("Update checker is disabled in config.yml."));
    }
}
