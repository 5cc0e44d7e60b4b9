package de.selvano.advancedspawn.update;

import de.selvano.advancedspawn.AdvancedSpawn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Performs asynchronous update checks against the SpigotMC resource API and
 * notifies server staff about available plugin updates.
 * <p>
 * The network round-trip happens on an async scheduler task; result handling
 * (including {@code sender.sendMessage}) runs on the global region thread.
 * </p>
 */
public final class UpdateChecker {

    /** SpigotMC resource ID referenced by the download and API endpoints. */
    private static final int RESOURCE_ID = 127503;

    /**
     * The endpoint answers with a plain-text body whose first line is the latest version.
     */
    private static final String API_URL =
            "https://api.spigotmc.org/legacy/update.php?resource=" + RESOURCE_ID;

    private static final String DOWNLOAD_LINK =
            "https://www.spigotmc.org/resources/" + RESOURCE_ID + "/";

    /** Connect/read timeout for the HTTP request, in milliseconds. */
    private static final int TIMEOUT_MILLIS = 5_000;

    /** How long a fetched version stays fresh before joins trigger a re-fetch (6 hours). */
    private static final long CACHE_TTL_MILLIS = 6L * 60L * 60L * 1_000L;

    private final AdvancedSpawn plugin;

    /** Latest version reported by the API; written only from the global thread. */
    private volatile String cachedLatest;

    /** Timestamp of {@link #cachedLatest}, in epoch milliseconds. */
    private volatile long cachedAt;

    /** Whether a fetch is currently running, so bursts of events don't stack requests. */
    private volatile boolean fetchInFlight;

    /**
     * Creates a new UpdateChecker bound to the given plugin instance.
     *
     * @param plugin the running plugin instance; must not be null
     */
    public UpdateChecker(final AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /**
     * Performs a forced update check, bypassing the cache.
     * <p>
     * Results are sent to {@code sender} when it is not null and are always
     * logged to the console as well.
     *
     * @param sender the command sender to report back to, or null for console-only
     */
    public void check(final CommandSender sender) {
        if (!this.plugin.getConfigManager().isUpdateCheckEnabled()) {
            final String disabled = this.plugin.getMessages().prefixed(
                    "update-check-disabled", "&cUpdate checker is disabled in config.yml.");
            if (sender != null) {
                sender.sendMessage(disabled);
            } else {
                this.plugin.getLogger().info(disabled);
            }
            return;
        }
        fetch(sender, true);
    }

    /**
     * Notifies a single player about an available update (staff join hook).
     * <p>
     * Uses the cached result when it is still fresh. A stale cache triggers a
     * background re-fetch, which notifies the player once the result is in.
     *
     * @param player the player to notify
     */
    public void notifyIfUpdateAvailable(final Player player) {
        if (!this.plugin.getConfigManager().isUpdateCheckEnabled()) {
            return;
        }
        // Only a cached result younger than the TTL is reused; a newer-version check is repeated
        // against the current version each time, so no result is announced once the server runs
        // that version.
        if (isCacheFresh()) {
            if (isNewerThanCurrent(this.cachedLatest)) {
                announce(player, this.cachedLatest);
            }
            return;
        }
        // Cache is stale or missing: refresh in the background.
        fetch(player, false);
    }

    /**
     * Whether {@link #cachedLatest} exists and is younger than {@link #CACHE_TTL_MILLIS}.
     *
     * @return true when the cached result may be reused
     */
    private boolean isCacheFresh() {
        return this.cachedLatest != null
                && System.currentTimeMillis() - this.cachedAt < CACHE_TTL_MILLIS;
    }

    /**
     * Runs the version lookup on an async task and schedules the result
     * handling back onto the global region thread.
     *
     * @param sender  target for user-facing messages (may be null)
     * @param verbose whether progress, "up to date" and error feedback should be given
     */
    private void fetch(final CommandSender sender, final boolean verbose) {
        // The flag is checked and set without a lock; it is reset only inside the global-thread
        // callback. Only background refreshes are skipped while a fetch is running; a forced
        // check always runs, so its sender gets a reply.
        if (this.fetchInFlight && !verbose) {
            return;
        }
        this.fetchInFlight = true;
        if (verbose) {
            this.plugin.getLogger().info(this.plugin.getMessages().prefixed(
                    "update-check-log", "Checking for updates..."));
        }

        // The network call runs off the global thread so a slow or timed-out request of up to two
        // 5 s timeouts cannot stall the server.
        this.plugin.getScheduler().runAsync(() -> {
            String latest;
            IOException error = null;
            try {
                latest = fetchLatestVersion();
            } catch (final IOException ex) {
                latest = null;
                error = ex;
            }

            // Copies into effectively final locals so the nested lambda can capture them.
            final String resolved = latest;
            final IOException resolvedError = error;
            runOnMain(() -> {
                // Cleared before any early return, so every completed fetch, successful or not,
                // allows the next one.
                this.fetchInFlight = false;

                if (resolvedError != null) {
                    if (verbose) {
                        reportError(sender, resolvedError);
                    }
                    // On background refreshes the error is intentionally silent.
                    return;
                }

                // A null or blank body leaves the old cache untouched and gives no feedback, even
                // for a verbose check.
                if (resolved == null || resolved.isBlank()) {
                    return;
                }

                // Trimmed so that stray whitespace in the response cannot affect the version
                // comparison or the message.
                this.cachedLatest = resolved.trim();
                this.cachedAt = System.currentTimeMillis();
                report(sender, this.cachedLatest, verbose);
            });
        });
    }

    /**
     * Runs the given task on the global region thread, but only while the
     * plugin is still enabled; a check finishing after the plugin was
     * disabled is dropped.
     *
     * @param task the task to execute on the global region thread
     */
    private void runOnMain(final Runnable task) {
        // When the plugin is disabled the callback is dropped, so fetchInFlight stays true for
        // this instance.
        if (!this.plugin.isEnabled()) {
            return;
        }
        this.plugin.getScheduler().runGlobal(task);
    }

    /**
     * Fetches the latest version string from the SpigotMC resource API.
     * <p>
     * This call performs a network round-trip and must never run on the main
     * (global) thread.
     *
     * @return the latest version reported by the API, or null if the response is empty
     * @throws IOException if the HTTP request fails or times out
     */
    private String fetchLatestVersion() throws IOException {
        final URL url = URI.create(System.getProperty("advancedspawn.update-url", API_URL)).toURL();
        // A new connection is opened for each fetch; both timeouts keep a hanging server from
        // holding the async task forever.
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream()))) {
            // Only the first line is read; anything after it is ignored. End of stream gives null.
            return reader.readLine();
        }
    }

    /**
     * Compares the fetched latest version against the running version and
     * notifies the sender accordingly. Must be called on the global thread.
     *
     * @param sender        notification target (may be null)
     * @param latestVersion version string returned by the API
     * @param verbose       whether an "up to date" message should be sent
     */
    private void report(final CommandSender sender, final String latestVersion,
                        final boolean verbose) {
        if (!isNewerThanCurrent(latestVersion)) {
            if (verbose) {
                if (sender != null) {
                    sender.sendMessage(this.plugin.getMessages().prefixed(
                            "no-update-available", "&aAdvancedSpawn is up to date!"));
                }
                this.plugin.getLogger().info(this.plugin.getMessages().prefixed(
                        "no-update-available-log", "AdvancedSpawn is up to date."));
            }
            return;
        }

        // A null sender, such as a console check, still gets the log line below.
        if (sender != null) {
            announce(sender, latestVersion);
        }

        this.plugin.getLogger().info(this.plugin.getMessages().prefixed(
                "update-available-log",
                "New AdvancedSpawn version available: %latest_version% (current: %current_version%)",
                "%latest_version%", latestVersion,
                "%current_version%", currentVersion()));
    }

    /**
     * Sends the "update available" chat notification to one sender.
     *
     * @param sender        notification target
     * @param latestVersion version string returned by the API
     */
    private void announce(final CommandSender sender, final String latestVersion) {
        final String message = this.plugin.getMessages().get("update-available",
                "&aA new version of AdvancedSpawn is available: &e%latest_version%&a! "
                        + "You are running &e%current_version%&a. Download it here: &b%download_link%",
                "%latest_version%", latestVersion,
                "%current_version%", currentVersion(),
                "%download_link%", DOWNLOAD_LINK);
        sender.sendMessage(this.plugin.getMessages().prefixedRaw(message));
    }

    /**
     * Reports a network error back to the sender (only for verbose checks).
     *
     * @param sender notification target (may be null)
     * @param error  the network error that occurred
     */
    private void reportError(final CommandSender sender, final IOException error) {
        if (sender != null) {
            sender.sendMessage(this.plugin.getMessages().prefixed(
                    "update-check-error",
                    "&cAn error occurred while checking for updates. Check console for details."));
        }
        this.plugin.getLogger().severe(this.plugin.getMessages().prefixed(
                "update-check-error-log", "Error checking for updates: %error%",
                "%error%", String.valueOf(error.getMessage())));
    }

    /**
     * Returns the currently running version from the plugin description.
     *
     * @return the running plugin version
     */
    private String currentVersion() {
        return this.plugin.getDescription().getVersion();
    }

    /**
     * Returns whether the fetched version is strictly newer than the running one.
     *
     * @param latestVersion version string returned by the API (may be null)
     * @return true when an update is available
     */
    private boolean isNewerThanCurrent(final String latestVersion) {
        return latestVersion != null
                && compareVersions(latestVersion, currentVersion()) > 0;
    }

    /**
     * Compares two dotted version strings segment by segment (e.g. "1.10" &gt; "1.9").
     *
     * @param version1 the left version string
     * @param version2 the right version string
     * @return {@code -1} if version1 is older, {@code 0} if equal, {@code 1} if newer
     */
    private int compareVersions(final String version1, final String version2) {
        final String[] parts1 = version1.split("\\.");
        final String[] parts2 = version2.split("\\.");

        // The shorter version is padded with zero segments, so "1.2" equals "1.2.0" and "1.10"
        // beats "1.9" because 10 > 9.
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            final int v1 = parsePart(parts1, i);
            final int v2 = parsePart(parts2, i);

            if (v1 != v2) {
                return v1 < v2 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Parses the leading numeric portion of a version segment (e.g. "3-SNAPSHOT" -&gt; 3).
     *
     * @param parts     the split version segments
     * @param index     the segment index to parse
     * @return the segment's number, or 0 when absent or non-numeric
     */
    private int parsePart(final String[] parts, final int index) {
        if (index >= parts.length) {
            return 0;
        }
        final String part = parts[index].trim();
        int end = 0;
        // Only the leading digits are read, so suffixes are dropped: "3-SNAPSHOT" gives 3, while
        // "beta" or an empty segment gives 0. A digit run too large for int makes parseInt throw
        // NumberFormatException.
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
